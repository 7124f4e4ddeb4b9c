/*
 * Answers named method calls from a channel, with the mode given at construction choosing which
 * group of names an instance serves. Mode 1 checks and launches package installs, mode 2 asks the
 * placed widgets to redraw, and mode 0 reports the app's version code. Any other mode exports a
 * WAV file to Downloads or returns launch extras. Each branch replies through result.a with a
 * value, result.b with a code string and message, or result.c for a name it does not handle. The
 * handler keeps no state of its own beyond the activity, whose package manager, cache directory,
 * content resolver and intent it reads.
 */
package app.channel

import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.content.FileProvider

import com.you.stocks.stock_s.MainActivity
import com.you.stocks.stock_s.StocksWidgetProvider

import h3.o_2
import h3.p
import h3.q

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * mode is a val, so an instance answers only one group of names for its whole life; a name that
 * belongs to another group falls through to result.c.
 */
class AppCallHandler(
    val activity: MainActivity,
    val mode: Int,
) : p {

    @Throws(IOException::class)
    override fun onMethodCall(call: o_2, result: q) {
        when (mode) {
            MODE_UPDATER -> {
                when (call.a) {
                    "canRequestPackageInstalls" -> {
                        // Before API 26 there is no per-app permission to install packages, so the
                        // answer there is true; from API 26 on, the package manager decides.
                        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.packageManager.canRequestPackageInstalls()
                        } else {
                            true
                        }
                        result.a(allowed)
                    }
                    "openInstallSettings" -> {
                        // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26, so older
                        // devices get false instead of an intent that could not resolve.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            result.a(false)
                            return
                        }
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                // The package: URI opens the settings page for this app alone
                                // rather than the list of all apps.
                                data = Uri.parse("package:" + activity.packageName)
                            }
                            activity.startActivity(intent)
                            result.a(true)
                        } catch (e: Exception) {
                            result.b(null, "NO_SETTINGS", e.message)
                        }
                    }
                    "installApk" -> {
                        val path = call.a<String>("path")
                        // A missing path or one of only whitespace, such as "  ", stops here
                        // before any file is touched.
                        if (path.isNullOrBlank()) {
                            result.b(null, "INVALID_PATH", "No update file was supplied")
                            return
                        }
                        // The permission is checked again at install time because the user can
                        // revoke it after an earlier canRequestPackageInstalls answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !activity.packageManager.canRequestPackageInstalls()
                        ) {
                            result.b(
                                null,
                                "PERMISSION_REQUIRED",
                                "StockS may not install apps yet",
                            )
                            return
                        }

                        val file = try {
                            // canonicalFile resolves .. segments and symbolic links, so the prefix
                            // test below compares real locations; it throws IOException when the
                            // path cannot be resolved.
                            File(path).canonicalFile
                        } catch (e: IOException) {
                            result.b(null, "INVALID_PATH", e.message)
                            return
                        }
                        val cacheDir = activity.cacheDir.canonicalFile
                        // Example: with the cache at /data/user/0/pkg/cache, the file
                        // /data/user/0/pkg/cache/u.apk passes, while /data/user/0/pkg/cache2/u.apk
                        // fails because the separator is appended before startsWith;
                        // cache/../files/u.apk was already rewritten to a path outside the cache.
                        val inCache = file.path == cacheDir.path ||
                            file.path.startsWith(cacheDir.path + File.separator)
                        if (!inCache) {
                            result.b(null, "OUTSIDE_CACHE", "Only a downloaded update can be installed")
                            return
                        }
                        // Directories and zero-byte files are rejected, so an empty download is
                        // never handed to the installer.
                        if (!file.isFile || file.length() == 0L) {
                            result.b(null, "MISSING_FILE", "The downloaded update is gone")
                            return
                        }

                        val uri = try {
                            // The authority must match a FileProvider declared as the package name
                            // plus .fileprovider; getUriForFile throws IllegalArgumentException
                            // when the file lies outside the paths that provider shares.
                            FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider",
                                file,
                            )
                        } catch (e: IllegalArgumentException) {
                            result.b(null, "UNSHAREABLE_FILE", e.message)
                            return
                        }
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // The grant flag gives the receiving installer read access to this one
                            // content URI; without it, the installer could not open a file in the
                            // app's private cache.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        try {
                            activity.startActivity(intent)
                            result.a(true)
                        } catch (e: ActivityNotFoundException) {
                            // ActivityNotFoundException is caught before the general Exception, so
                            // a device with no handler for package archives gets its own code.
                            result.b(null, "NO_INSTALLER", e.message)
                        } catch (e: Exception) {
                            result.b(null, "INSTALL_FAILED", e.message)
                        }
                    }
                    else -> result.c()
                }
            }

            MODE_WIDGET -> {
                when (call.a) {
                    "refresh" -> {
                        try {
                            val mgr = AppWidgetManager.getInstance(activity)
                            // A null manager or an empty id list means no widget is placed; that
                            // case still replies true, since there is nothing to redraw.
                            if (mgr != null) {
                                val ids = mgr.getAppWidgetIds(
                                    ComponentName(activity, StocksWidgetProvider::class.java),
                                )
                                if (ids != null && ids.isNotEmpty()) {
                                    android.support.v4.media.session.a_2.Q(activity, mgr, ids)
                                }
                            }
                            result.a(true)
                        } catch (e: Exception) {
                            result.b(null, "WIDGET_REFRESH_FAILED", e.message)
                        }
                    }
                    else -> result.c()
                }
            }

            MODE_VERSION -> {
                when (call.a) {
                    "getVersionCode" -> {
                        try {
                            val pkg = activity.packageManager.getPackageInfo(activity.packageName, 0)
                            // From API 28, longVersionCode carries the full 64-bit code, including
                            // versionCodeMajor in the upper 32 bits; older releases have only the
                            // int versionCode, which is widened so the reply is a Long in both
                            // cases.
                            val code: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                pkg.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                pkg.versionCode.toLong()
                            }
                            result.a(code)
                        } catch (e: Exception) {
                            result.b(null, "VERSION_UNAVAILABLE", e.message)
                        }
                    }
                    else -> result.c()
                }
            }

            else -> {
                when (call.a) {
                    "exportWav" -> {
                        // A missing path becomes the empty string, which names no existing file
                        // and so ends in FILE_NOT_FOUND below.
                        val srcPath = call.a<String>("path") ?: ""
                        val fileName = call.a<String>("fileName") ?: "recording.wav"
                        try {
                            val src = File(srcPath)
                            if (!src.exists()) { result.b(null, "FILE_NOT_FOUND", "Source WAV not found"); return }
                            val uri: Uri?
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val cv = ContentValues()
                                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                                cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav")
                                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                            } else {
                                @Suppress("DEPRECATION")
                                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                // mkdirs returns false when the directory already exists, and that
                                // result is ignored.
                                dir.mkdirs()
                                uri = Uri.fromFile(File(dir, fileName))
                            }
                            if (uri == null) { result.b(null, "MEDIASTORE_FAILED", "Could not insert into MediaStore"); return }
                            // When openOutputStream returns null, nothing is copied and the reply
                            // below still follows.
                            activity.contentResolver.openOutputStream(uri)?.use { out ->
                                FileInputStream(src).use { input -> input.copyTo(out) }
                            }
                            // The reply path is built from fileName alone and not from uri.
                            result.a("/sdcard/Download/" + fileName)
                        } catch (e: Exception) {
                            // Unlike the other failures in this class, this one passes the full
                            // stack trace as the first argument to result.b.
                            result.b(e.stackTraceToString(), "EXPORT_ERROR", e.message)
                        }
                    }
                    "getArgs" -> {
                        // Each extra falls back when the launch intent lacks it: false, 6000 ms,
                        // false and the empty string; duration_ms is read as an Int, so a Long
                        // stored under that key also yields 6000.
                        val args = mapOf(
                            "autoTest" to activity.intent.getBooleanExtra("auto_test", false),
                            "durationMs" to activity.intent.getIntExtra("duration_ms", 6000),
                            "transcribe" to activity.intent.getBooleanExtra("transcribe", false),
                            "transcribeFile" to (activity.intent.getStringExtra("transcribe_file") ?: ""),
                        )
                        result.a(args)
                    }
                    else -> result.c()
                }
            }
        }
    }

    /**
     * These constants are private, so code outside this class passes the raw numbers 0, 1 and 2;
     * any other number selects the export and arguments group.
     */
    companion object {
        private const val MODE_VERSION = 0
        private const val MODE_UPDATER = 1
        private const val MODE_WIDGET = 2
    }
}
