/*
 * Callback through which the amplitude meter hands over each level it reads.
 */
package amplitude

fun interface AmplitudeSink {
    /** [level] is the peak of the latest buffer, from 0.0 to 1.0. */
    fun onAmplitude(level: Double)
}
