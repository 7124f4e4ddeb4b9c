/*
 * Wraps one event value, possibly null, for ResumeTarget.deliverEvent.
 */
package asyncevents

class QueuedEvent(val value: Any?)
