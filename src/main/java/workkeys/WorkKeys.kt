/*
 * Keys tracked work by its id, so entries with equal ids share one slot.
 */
package workkeys

import workmodel.WorkEntry

object WorkKeys {
    /** The key that tracked work is kept under. */
    @JvmStatic
    fun keyOf(entry: WorkEntry): String = entry.id
}
