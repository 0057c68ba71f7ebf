/*
 * Creates an AlertGeo by passing the given context to AlertGeo.load.
 */
package ru.talvalia.app.ui

import android.content.Context

fun loadAlertGeo(ctx: Context) = AlertGeo.load(ctx)
