/*
 * An open clears pendingOpen and keeps the popup in overflowPopup once it is showing.
 */
package widget

import android.view.View

/** Opens the overflow popup of [menuView]. */
class OverflowPresenter(var menuView: View?) {
    var overflowPopup: PopupHelper? = null
    var pendingOpen: Runnable? = null
}
