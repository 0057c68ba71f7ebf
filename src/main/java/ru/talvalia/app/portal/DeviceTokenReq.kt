/*
 * Serializable request body that carries one device code, encoded under the key device_code.
 */
package ru.talvalia.app.portal

import kotlinx.serialization.Serializable

@Serializable internal data class DeviceTokenReq(val device_code: String)
