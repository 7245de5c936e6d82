package online.telderia.floravivo

/** No content-type bucketing. */
val NullItemContentType: (Any) -> Nothing? = { null }
