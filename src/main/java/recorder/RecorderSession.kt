/*
 * The meter stops once stopRequested is set; handler schedules its next reading.
 */
package recorder

import android.os.Handler

/** The recording state that the amplitude meter reads. */
interface RecorderSession {
    val stopRequested: Boolean
    val recording: Boolean
    val buffer: ByteArray
    val handler: Handler?
}
