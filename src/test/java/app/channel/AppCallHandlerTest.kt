/*
 * Drives the four app channels end to end under Robolectric. Each test builds a MainActivity,
 * invokes a method through its messenger as the engine would, and checks the reply's value or
 * error code. It also checks the side effects that the shadows expose: started activities,
 * package-manager flags, bound widget views and rows in the Downloads collection. The reply comes
 * back from invokeMethod itself, so assertions follow the call directly.
 */
package app.channel

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.widget.TextView

import com.you.stocks.stock_s.MainActivity
import com.you.stocks.stock_s.StocksWidgetProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppCallHandlerTest {
    /**
     * setup() takes the activity through create, start and resume, so the handlers registered in
     * onCreate exist before any call is made.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Adds the channel prefix, so tests pass only the last part of the name.
     */
    private fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
        messenger.invokeMethod("com.stocks.app/$channel", method, arguments)

    @Test
    fun getVersionCodeAnswersTheManifestVersionCode() {
        // The expected value is a Long, so an Int reply would fail even with the same number.
        assertEquals(7L, launch().call("version", "getVersionCode").value)
    }

    @Test
    fun canRequestPackageInstallsAnswersThePackageManager() {
        val activity = launch()
        // The answer follows the shadow's flag each time it is asked, not a value read once at
        // launch.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, activity.call("updater", "canRequestPackageInstalls").value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, activity.call("updater", "canRequestPackageInstalls").value)
    }

    @Test
    fun openInstallSettingsStartsTheUnknownSourcesScreen() {
        val activity = launch()
        // true means the screen was requested; the intent it started is then read back from the
        // shadow's queue.
        assertEquals(true, activity.call("updater", "openInstallSettings").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals(Uri.parse("package:com.you.stocks.stock_s"), started.data)
    }

    @Test
    fun installApkStartsTheInstallerWithAContentUri() {
        val activity = launch()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The file lies inside cacheDir and is not empty, since an empty file is refused in the
        // next test.
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals(true, activity.call("updater", "installApk", mapOf("path" to apk.path)).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The installer receives a content URI through the app's file provider rather than a file
        // path, and read permission is granted on it.
        assertEquals("content", started.data!!.scheme)
        assertEquals("com.you.stocks.stock_s.fileprovider", started.data!!.authority)
        assertEquals("application/vnd.android.package-archive", started.type)
        // Masks the flags so that other flags set on the intent do not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun installApkRefusesWhatItCannotInstall() {
        val activity = launch()
        // Sends path even when it is null, and returns only the error code.
        fun install(path: String?) = activity.call("updater", "installApk", mapOf("path" to path)).errorCode
        // A blank path is refused as INVALID_PATH.
        assertEquals("INVALID_PATH", install(" "))
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1)) }
        // The file would otherwise be accepted, so this refusal comes from the permission alone.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("PERMISSION_REQUIRED", install(apk.path))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Its path starts with the cache path's text yet lies in a sibling folder, so it is
        // expected to be refused as outside the cache.
        val sibling = File(activity.cacheDir.path + "X", "update.apk")
        sibling.parentFile!!.mkdirs()
        sibling.writeBytes(byteArrayOf(1))
        assertEquals("OUTSIDE_CACHE", install(sibling.path))
        // A missing file and a zero-byte file both give MISSING_FILE.
        assertEquals("MISSING_FILE", install(File(activity.cacheDir, "gone.apk").path))
        assertEquals("MISSING_FILE", install(File(activity.cacheDir, "empty.apk").apply { writeBytes(ByteArray(0)) }.path))
        // None of the refused calls may have started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun refreshUpdatesEachPlacedWidget() {
        val activity = launch()
        val widgets = AppWidgetManager.getInstance(activity)
        // With no widget placed, refresh still answers true.
        assertEquals(true, activity.call("widget", "refresh").value)
        shadowOf(widgets).bindAppWidgetId(41, ComponentName(activity, StocksWidgetProvider::class.java))
        shadowOf(widgets).bindAppWidgetId(42, ComponentName(activity, StocksWidgetProvider::class.java))
        // Binding an id alone gives it no views; only the refresh call fills them.
        assertNull(shadowOf(widgets).getViewFor(41))
        assertEquals(true, activity.call("widget", "refresh").value)
        // After one refresh, both ids show the layout's text, read through a TextView.
        for (id in listOf(41, 42)) assertEquals("StockS", (shadowOf(widgets).getViewFor(id) as TextView).text)
    }

    @Test
    fun providerUpdateAsAndroidSendsIt() {
        val activity = launch()
        val widgets = AppWidgetManager.getInstance(activity)
        shadowOf(widgets).bindAppWidgetId(7, ComponentName(activity, StocksWidgetProvider::class.java))
        // Goes the way the system does: an update broadcast aimed at the provider, with the ids as
        // an extra.
        activity.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(activity, StocksWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)),
        )
        // Broadcasts are delivered on the main looper, so it is idled before the view is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("StockS", (shadowOf(widgets).getViewFor(7) as TextView).text)
    }

    @Test
    fun exportWavCopiesTheFileIntoDownloads() {
        val activity = launch()
        val wav = File(activity.filesDir, "take.wav").apply { writeBytes(byteArrayOf(82, 73, 70, 70, 9, 8)) }
        val reply = activity.call("main", "exportWav", mapOf("path" to wav.path, "fileName" to "take1.wav"))
        // The reply is the Downloads path built from fileName, not from the source file's own
        // name.
        assertEquals("/sdcard/Download/take1.wav", reply.value)
        val resolver = activity.contentResolver
        // Looks the copy up by its display name; exactly one row must exist, and its content must
        // equal the source bytes.
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            MediaStore.MediaColumns.DISPLAY_NAME + " = ?", arrayOf("take1.wav"), null,
        )!!.use { rows ->
            assertEquals(1, rows.count)
            rows.moveToFirst()
            val row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0).toString())
            assertArrayEquals(wav.readBytes(), resolver.openInputStream(row)!!.use { it.readBytes() })
        }
        // A source path that does not exist answers FILE_NOT_FOUND, with fileName left out.
        assertEquals("FILE_NOT_FOUND", activity.call("main", "exportWav", mapOf("path" to wav.path + ".gone")).errorCode)
    }

    @Test
    fun getArgsAnswersTheLaunchExtrasOrTheirDefaults() {
        // Each launch extra maps to a camelCase key in the reply.
        val extras = Intent(Intent.ACTION_MAIN).putExtra("auto_test", true).putExtra("duration_ms", 1500)
            .putExtra("transcribe", true).putExtra("transcribe_file", "/data/a.wav")
        assertEquals(
            mapOf("autoTest" to true, "durationMs" to 1500, "transcribe" to true, "transcribeFile" to "/data/a.wav"),
            launch(extras).call("main", "getArgs").value,
        )
        // Without extras, every key is still present and filled with its default.
        assertEquals(
            mapOf("autoTest" to false, "durationMs" to 6000, "transcribe" to false, "transcribeFile" to ""),
            launch().call("main", "getArgs").value,
        )
    }
}
