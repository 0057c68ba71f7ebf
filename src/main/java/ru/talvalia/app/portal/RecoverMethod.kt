/*
 * Serializable pair of strings; either field missing from the input decodes as empty.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class RecoverMethod(val method: String = "", val hint: String = "")
