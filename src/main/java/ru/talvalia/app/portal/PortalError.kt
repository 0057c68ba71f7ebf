/*
 * Exception that carries a message and a pending flag, which stays false unless the thrower sets
 * it.
 */
package ru.talvalia.app.portal

class PortalError(message: String, val pending: Boolean = false) : Exception(message)
