/*
 * Work identified by id, with no constraints unless some are given.
 */
package workmodel

import workbase.WorkConstraints

class WorkEntry(val id: String, val constraints: WorkConstraints = WorkConstraints.EMPTY)
