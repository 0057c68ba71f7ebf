package ru.talvalia.app.ui

/** Тип содержимого строки списка по умолчанию: всегда null. */
internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
