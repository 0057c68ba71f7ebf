package ru.talvalia.app.protocol

/**
 * Fixed at 16 and visible only within this file.
 */
private const val SPEC_BANDS = 16
