package com.exercise.setlog.ui.screens

/* Lambda key для items: по индексу возвращает ключ элемента. */
class WorkoutDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
