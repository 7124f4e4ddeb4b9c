/*
 * Callback handed the FirebaseAuth instance itself when an auth event is delivered.
 */
package authevents

import com.google.firebase.auth.FirebaseAuth

fun interface AuthEventHandler {
    fun handle(auth: FirebaseAuth)
}
