// Stand-in for the storage service's client types (the storage server is not rebuilt): an upload
// or download task G_2 with its token sources, its reference K_2 and that reference's storage C_2.
package com.google.firebase.storage

import platform.AppHandle

import java.util.concurrent.Callable

class C_2(@JvmField val a: AppHandle)

class K_2(@JvmField val b: C_2)

class G_2(
    /** The auth-token source; null when there is none. */
    @JvmField val q: Callable<String?>?,
    /** The app-check-token source; null when there is none. */
    @JvmField val r: Callable<String?>?,
    @JvmField val l: K_2,
)
