/*
 * Callback handed a loaded typeface through a FontCallbackHolder's receiver.
 */
package widget

import android.graphics.Typeface

fun interface TypefaceReceiver {
    fun onTypeface(typeface: Typeface)
}
