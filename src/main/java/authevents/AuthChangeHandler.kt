/*
 * Callback handed the FirebaseAuth instance itself when an auth change is delivered.
 */
package authevents

import com.google.firebase.auth.FirebaseAuth

fun interface AuthChangeHandler {
    fun handle(auth: FirebaseAuth)
}
