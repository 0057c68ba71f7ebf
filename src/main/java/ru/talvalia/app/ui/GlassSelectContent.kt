/*
 * Returns composable content that draws the label as body text in colors.tx.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.Composable

internal fun glassSelectContent(
    label: String,
    colors: DmrColors,
): @Composable () -> Unit = { T(label, Type.body, colors.tx) }
