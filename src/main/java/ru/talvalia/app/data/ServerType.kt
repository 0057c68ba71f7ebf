/*
 * Lists the server kinds, serialized by kotlinx.serialization under their constant names.
 */
package ru.talvalia.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class ServerType {
    XLX,
    HBLINK,
    BRANDMEISTER,
}
