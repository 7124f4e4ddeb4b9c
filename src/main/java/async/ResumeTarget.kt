/*
 * A receiver that is resumed either with a wrapped value or with a queued event.
 */
package async

import asyncevents.QueuedEvent

interface ResumeTarget {
    fun deliverValue(value: PendingValue)

    fun deliverEvent(event: QueuedEvent)
}
