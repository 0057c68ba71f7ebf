/*
 * Serializable wrapper of RecoverMethod entries; a missing list decodes as empty, not null.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable
data class RecoverOptionsResp(val methods: List<RecoverMethod> = emptyList())
