package ru.talvalia.app.ui

/** без типов контента — для всех строк тип null. */
private object NoContentType : (Any) -> Any? {
    /**
     * All rows share one null content type, so none are told apart by type.
     */
    override fun invoke(item: Any): Any? = null
}
