/*
 * An anchored popup; isShowing lets callers skip a second showPopup.
 */
package widget

import android.view.View

interface PopupHelper {
    val anchor: View?

    fun isShowing(): Boolean

    fun showPopup(x: Int, y: Int, useOffsets: Boolean, showTitle: Boolean)
}
