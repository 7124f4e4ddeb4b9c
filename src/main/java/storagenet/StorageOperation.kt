/*
 * Either token may be null when its source is absent or has failed.
 */
package storagenet

import android.content.Context

/** A network request to the storage server, sent with the app's tokens. */
fun interface StorageOperation {
    fun perform(context: Context, authToken: String?, appCheckToken: String?)
}
