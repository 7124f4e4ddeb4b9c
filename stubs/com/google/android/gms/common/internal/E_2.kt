// Stand-in for the Google services' argument checks (the services themselves are not rebuilt).
package com.google.android.gms.common.internal

object E_2 {
    /** Returns [s]; throws IllegalArgumentException when it is null or empty. */
    @JvmStatic
    fun d(s: String?): String {
        require(!s.isNullOrEmpty()) { "Given String is empty or null" }
        return s
    }
}
