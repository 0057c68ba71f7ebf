/*
 * Lists the app's icons, each tied to a drawable resource id and optionally to an SVG path in a
 * 24×24 viewBox. DIcon takes an entry and checks brandPath first: if it is set, the path is drawn
 * on a canvas; otherwise the drawable res is painted.
 */
package ru.talvalia.app.ui

import ru.talvalia.app.R

/** Набор иконок. */
enum class Ic(
    val res: Int,
    /** Брендовый SVG-путь вместо drawable-ресурса, если не null. */
    val brandPath: String? = null,
) {
    /**
     * Entries given only a resource id keep brandPath null, so DIcon paints them from the
     * drawable.
     */
    AIR(R.drawable.lu_radio),
    CHANNELS(R.drawable.lu_hash),
    SEND(R.drawable.lu_send),
    MAIL(R.drawable.lu_mail),
    PLAY(R.drawable.lu_play),
    PAUSE(R.drawable.lu_pause),
    TEXT(R.drawable.lu_align_left),
    CONTACTS(R.drawable.lu_users),
    PROFILE(R.drawable.lu_user),
    MIC(R.drawable.lu_mic),
    GROUPS(R.drawable.lu_messages_square),
    MAP(R.drawable.lu_map),
    PIN(R.drawable.lu_map_pin),
    HOTSPOT(R.drawable.lu_router),
    BACK(R.drawable.lu_chevron_left),
    UPDATE(R.drawable.lu_refresh_cw),
    LOGOUT(R.drawable.lu_log_out),
    CHECK(R.drawable.lu_check),
    SHIELD(R.drawable.lu_shield_check),
    EYE(R.drawable.lu_eye),
    CHEVRON(R.drawable.lu_chevron_down),
    KEBAB(R.drawable.lu_ellipsis_vertical),
    GEAR(R.drawable.lu_settings),
    INFO(R.drawable.lu_info),
    HISTORY(R.drawable.lu_history),
    SCAN(R.drawable.lu_audio_lines),
    CLOSE(R.drawable.lu_x),
    WARN(R.drawable.lu_triangle_alert),
    VOLUME(R.drawable.lu_volume_2),
    SUN(R.drawable.lu_sun),
    MOON(R.drawable.lu_moon),
    TOWER(R.drawable.lu_radio_tower),
    TRASH(R.drawable.lu_trash_2),
    SEARCH(R.drawable.lu_search),
    CLOCK(R.drawable.lu_clock),
    /**
     * res = 0 is not a real drawable id, and DIcon reads res only when brandPath is null, so this
     * entry is always drawn from its path.
     */
    TELEGRAM(
        res = 0,
        // Логотип Telegram.
        brandPath = "M21.9 4.3 2.9 11.6c-1 .4-1 1.8.1 2.1l4.8 1.5 1.8 5.6c.3.9 1.4 1.1 2 .4l2.6-2.6 4.7 3.5c.7.5 1.8.1 2-.8L23.9 5.6c.3-1.1-.8-2-1.9-1.3z",
    ),
}
