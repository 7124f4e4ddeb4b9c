/*
 * Keeps one instance per name in a lock-guarded map: initialize refuses a name already taken,
 * named resolves null to the default, and delete marks the instance dead and frees its name for
 * reuse.
 */
package platform

import android.content.Context

/** A named app instance whose services (auth, storage) are looked up by that name. */
class AppHandle private constructor(val name: String, val context: Context) {
    /**
     * Volatile so a delete on one thread is seen by checkAlive on another without taking the lock.
     */
    @Volatile
    private var deleted = false

    /** Throws once the app is deleted. */
    fun checkAlive() {
        check(!deleted) { "App $name was deleted" }
    }

    fun delete() {
        deleted = true
        synchronized(apps) { apps.remove(name) }
    }

    companion object {
        const val DEFAULT_NAME = "[DEFAULT]"
        private val apps = HashMap<String, AppHandle>()

        @JvmStatic
        fun initialize(context: Context, name: String = DEFAULT_NAME): AppHandle = synchronized(apps) {
            check(name !in apps) { "App $name already exists" }
            // Keeps the application context rather than whatever context the caller passed.
            AppHandle(name, context.applicationContext).also { apps[name] = it }
        }

        /** The created app of [name], or the default app when [name] is null. */
        @JvmStatic
        fun named(name: String?): AppHandle = synchronized(apps) {
            apps[name ?: DEFAULT_NAME] ?: throw IllegalStateException("App ${name ?: DEFAULT_NAME} was not created")
        }
    }
}
