/*
 * Wraps one value, possibly null, that a ResumeTarget receives through deliverValue.
 */
package async

class PendingValue(val value: Any?)
