package online.telderia.floravivo.phonedata

import kotlin.ranges.IntRange

/**
 * Orders integer ranges by their first value alone, ignoring where each ends.
 */
class IntRangeFirstComparator : Comparator<IntRange> {
    override fun compare(a: IntRange, b: IntRange) = compareValues(a.first, b.first)
}
