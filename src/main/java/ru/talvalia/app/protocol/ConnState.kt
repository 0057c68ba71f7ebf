/*
 * Sealed set of connection states; only Error carries data, a message string.
 */
package ru.talvalia.app.protocol

sealed class ConnState {
    data object Idle : ConnState()
    data object Connecting : ConnState()
    data object Authenticating : ConnState()
    data object Connected : ConnState()
    data class Error(val message: String) : ConnState()
}
