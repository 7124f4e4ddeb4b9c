/*
 * Connectivity types used by dispatch tasks: the watcher exposes the system ConnectivityManager,
 * and the callback and receiver subclasses are what kinds 0 and 1 of DispatchRunnable unregister.
 */
package app.dispatch

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager

/** Where network callbacks and connectivity receivers are registered, and so unregistered. */
class ConnectivityWatcher(val context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

open class ConnectivityCallback : ConnectivityManager.NetworkCallback()

abstract class ConnectivityReceiver : BroadcastReceiver()
