/*
 * Serializable request body that carries one device identifier, encoded under the key device_id.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable internal data class DeviceIdReq(val device_id: String)
