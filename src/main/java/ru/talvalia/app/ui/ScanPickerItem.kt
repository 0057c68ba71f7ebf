/*
 * Shows a modal card centered on the screen that lists talkgroups as a radio list, with a cancel
 * action at the bottom. A tap on a row passes that group's number to onPick, and a tap on the
 * cancel strip calls onDismiss. Picking a row does not call onDismiss, so the caller decides
 * whether the dialog goes away. Every label comes through t, which receives the Russian and the
 * English text.
 */
package ru.talvalia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.talvalia.app.portal.Talkgroup

/**
 * Диалог выбора из списка по центру экрана: радио-список и кнопка отмены
 * внизу карточки.
 */
@Composable
internal fun ScanPickerDialog(
    title: String,
    items: List<Talkgroup>,
    currentTg: Int,
    c: DmrColors,
    t: (ru: String, en: String) -> String,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest is the same callback as the cancel strip, so the dialog's own dismiss
    // requests and an explicit cancel both reach the caller in one way.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, // на весь экран, потом ограничим ниже
            decorFitsSystemWindows = false,
        ), // тап по подложке = отмена
    ) {
        // The box fills the whole dialog window, which is allowed because the platform default
        // width is off, and places the card in its center.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The card width is a fraction of the full window width, for example 0.92 × 400 dp =
            // 368 dp.
            Card(
                modifier = Modifier.fillMaxWidth(0.92f),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = c.panel),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
            ) {
                // Only vertical padding is set here; each child adds its own horizontal padding,
                // so clickable rows and the cancel strip span the full card width.
                Column(Modifier.padding(vertical = 18.dp)) {
                    // Заголовок — по центру
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The title is centered twice, by the surrounding box and by the text
                        // alignment, so long titles that wrap stay centered line by line.
                        T(
                            title,
                            Type.h2.copy(fontWeight = FontWeight.SemiBold),
                            c.tx,
                            align = TextAlign.Center
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Прокручиваемый список вариантов
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp),
                        contentPadding = PaddingValues(vertical = 4.dp),
                    ) {
                        // Each element is a Talkgroup; the row reports tg.number, never the
                        // position in the list.
                        items(items) { tg ->
                            // Пустое имя заменяется номером группы
                            val nm = tg.name.ifBlank { "TG ${tg.number}" }
                            // clickable comes before padding, so the touch area includes the
                            // padding around the content.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(tg.number) } // номер, не индекс
                                    .padding(horizontal = 18.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A row is marked when its number equals currentTg; if no number
                                // matches, no row is marked, and if several groups share the
                                // number, each of them is marked.
                                RadioMark(tg.number == currentTg)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    T(
                                        nm,
                                        Type.bodyStrong,
                                        c.tx
                                    )
                                    // The number is always shown on the second line, so a group
                                    // with a blank name reads "TG n" on both lines.
                                    T(
                                        "TG ${tg.number}", Type.small, c.tx2
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Действие — внизу, по центру
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onDismiss)
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The cancel label uses the accent color and the stronger caption style,
                        // which sets it apart from the list rows.
                        T(
                            t("ОТМЕНА", "CANCEL"), Type.captionStrong, c.accent, align = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
