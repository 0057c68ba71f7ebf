/*
 * Immutable connection settings: callsign, DMR ID, host, port and password are required, while
 * colour code, slot, options, essid, autoUnlink and freq have defaults.
 */
package ru.talvalia.app.protocol

data class ConnParams(
    val callsign: String,
    val dmrId: Int,
    val host: String,
    val port: Int,
    val password: String,
    val colorCode: Int = 1,
    val slot: Int = 2,
    val options: String = "",
    val essid: Int = -1,
    val autoUnlink: Boolean = false,
    val freq: String = "000000000",
)
