package ru.talvalia.app.ui

/** Ключ строки списка по её индексу: ключ берётся у элемента на этой позиции. */
internal class ScanPickerItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of returning a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
