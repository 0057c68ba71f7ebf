/*
 * Enumerates ten screen identifiers, from HOME to EXIT.
 */
package ru.talvalia.app.ui

enum class P50Screen { HOME, MENU, GROUPS, CONTACTS, MESSAGES, JOURNAL, SETTINGS, UPDATE, ABOUT, EXIT }
