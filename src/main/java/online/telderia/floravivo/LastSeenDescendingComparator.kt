/*
 * Orders people so the most recently seen one comes first.
 */
package online.telderia.floravivo

import kotlin.comparisons.compareValues

import online.telderia.floravivo.memory.Person

class LastSeenDescendingComparator : java.util.Comparator<Person> {
    override fun compare(o1: Person, o2: Person): Int {
        // Swapping the arguments reverses the order, so a later lastSeen sorts first: 20 comes
        // before 10.
        return compareValues(o2.lastSeen, o1.lastSeen)
    }
}
