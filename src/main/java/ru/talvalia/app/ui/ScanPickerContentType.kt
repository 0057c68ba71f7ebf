package ru.talvalia.app.ui

/** Тип содержимого строки списка по её индексу: берётся у элемента на этой позиции. */
internal class ScanPickerContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
