// Stand-in for the sign-in service's client: one per app; no sign-in service is reachable here,
// so a token refresh always fails.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import platform.AppHandle
import platform.PlatformException

class FirebaseAuth private constructor() {
    /** The signed-in user; null when signed out. */
    @JvmField
    var f: Any? = null

    /** Refreshes [user]'s token. */
    @Suppress("UNUSED_PARAMETER")
    fun i(user: Any, forceRefresh: Boolean): Task<String> =
        Tasks.forException(PlatformException("No sign-in service is available to refresh the token"))

    companion object {
        private val instances = HashMap<AppHandle, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppHandle): FirebaseAuth =
            synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
