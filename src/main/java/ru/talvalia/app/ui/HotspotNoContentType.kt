/*
 * Content-type function that returns null for any item.
 */
package ru.talvalia.app.ui

@Suppress("PrivatePropertyName")
internal val HotspotNoContentType: (Any?) -> Nothing? = { null }
