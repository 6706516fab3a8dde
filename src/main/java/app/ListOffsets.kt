package app

/**
 * A copy of [values] with [amount] added to the element at [index].
 */
internal fun addOffsetFrom(values: List<Long>, index: Int, amount: Long): List<Long> =
    values.mapIndexed { i, value -> if (i == index) value + amount else value }
