package ru.talvalia.app.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Примитивы UI. Ничего переиспользуемого сверх дизайн-системы здесь нет —
 * это тонкие обёртки с цветом/типографикой из Theme.
 */

@Composable
fun T(text: String, type: TextStyle = Type.body, color: Color = dmr().tx, modifier: Modifier = Modifier, align: TextAlign? = null, maxLines: Int = Int.MAX_VALUE) {
    // Цвет и выравнивание накладываются поверх `type`; переполнение обрезается многоточием.
    BasicText(text = text, modifier = modifier, style = type.copy(color = color, textAlign = align ?: type.textAlign),
        overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

/**
 * Знак приложения: белая ломаная на квадрате цвета `logoBg` со скруглением 25%.
 * Координаты ломаной заданы в сетке 24×24 и масштабируются к размеру холста.
 */
@Composable
fun Logo(size: Dp = 40.dp) {
    val s = dmr()
    Canvas(Modifier.size(size)) {
        // `minDimension` keeps the mark square on a non-square canvas, drawn from the top-left
        // corner.
        val ir = this.size.minDimension
        drawRoundRect(color = s.logoBg, size = Size(ir, ir), cornerRadius = CornerRadius(ir * .25f))
        // Ломаная в сетке 24x24: M2 12 L5 12 L7 6 L11 20 L15 8 L17 12 L22 12
        val pts = listOf(2f to 12f, 5f to 12f, 7f to 6f, 11f to 20f, 15f to 8f, 17f to 12f, 22f to 12f)
        // Example: a 96px canvas gives k = 4, so the first point lands at (8, 48) px.
        val k = ir / 24f
        val path = Path().apply { pts.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x * k, y * k) else lineTo(x * k, y * k) } }
        // A stroke of 0.083 of the side is about 2 units of the 24-unit grid; on 96px that is
        // about 8px.
        drawPath(path, Color.White, style = Stroke(width = ir * 0.083f, join = StrokeJoin.Round, cap = StrokeCap.Round))
    }
}

/** Текстовый логотип: «DMR» основным цветом текста, «hub» — вторым акцентом. */
@Composable
fun Wordmark(style: TextStyle = Type.wordmark) {
    val s = dmr()
    Row(
        Modifier.semantics(mergeDescendants = true) { contentDescription = "TalvaLia" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both parts share one style, so only the colour differs between "DMR" and "hub".
        T("DMR", style, s.tx)
        T("hub", style, s.accent2)
    }
}

private const val AVATAR_BASE = "https://api.radio.example/avatars/"
private const val TG_LOGO_BASE = "https://api.radio.example/tglogos/"
/** Номер TG → метка версии логотипа (её хэш идёт в URL для сброса кэша). */
val tgLogos: SnapshotStateMap<Int, String> = mutableStateMapOf()

/**
 * Семантика для «кастомных» кнопок (clickable на Box и т.п.): одним модификатором
 * объединяем контейнер целиком. [a11yRow] помечает строку-кнопку,
 * [a11yButton] задаёт подпись и роль.
 */
fun Modifier.a11yRow() = semantics(mergeDescendants = true) { }
/**
 * `mergeDescendants` makes TalkBack read the whole container as one button. The given label
 * replaces the children's merged text.
 */
fun Modifier.a11yButton(label: String, role: Role = Role.Button) = semantics(mergeDescendants = true) { contentDescription = label; this.role = role }

/**
 * URL аватарки пользователя; параметр `v` — хэш [updated] для сброса кэша.
 * Без положительного id или отметки обновления — null.
 */
fun avatarUrl(userId: Int?, updated: String?): String? =
    if (userId != null && userId > 0 && !updated.isNullOrBlank()) "$AVATAR_BASE$userId.jpg?v=${updated.hashCode()}" else null

/** URL логотипа TG, если он есть в [tgLogos]; иначе null. */
fun tgLogoUrl(tg: Int?): String? =
    tg?.let { kTg -> tgLogos[kTg]?.let { "$TG_LOGO_BASE$kTg.jpg?v=${it.hashCode()}" } }

/** Круглая аватарка: силуэт-заглушка на подложке цвета [color], сверху — асинхронно загружаемое фото. */
@Composable
fun AvatarImg(url: String?, color: Color, size: Dp = 44.dp, kind: AvatarKind = AvatarKind.USER) {
    Box(
        Modifier.size(size).clip(CircleShape).background(color.copy(alpha = .13f)).border(1.dp, dmr().line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Silhouette(color, kind, Modifier.size(size * 0.56f))
        if (url != null) {
            // The photo is drawn over the silhouette, so the silhouette shows through while
            // loading or when the load fails. A null description keeps the image out of TalkBack.
            AsyncImage(url, null, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
        }
    }
}

/** Силуэт-заглушка: один человек (голова и плечи) или группа (две головы и общие плечи). */
@Composable
private fun Silhouette(color: Color, kind: AvatarKind, modifier: Modifier) {
    Canvas(modifier) {
        // Рисуем в сетке 24×24, масштабированной к размеру холста.
        val k = size.minDimension / 24f
        if (kind == AvatarKind.USER) {
            val cx = k * 12f
            drawCircle(color, k * 3.6f, Offset(cx, 8f * k))
            // Плечи — верхняя половина круга, замкнутая хордой.
            val r = 7.4f * k
            val cy = k * 20f
            val body = Path().apply {
                // Compose angles run clockwise from 3 o'clock, so 180°→360° sweeps across the top.
                // `close()` joins the ends with the horizontal chord. For a user, the shoulders
                // span y 12.6..20 and the head ends at 11.6, leaving a one-unit neck gap.
                arcTo(Rect(cx - r, cy - r, cx + r, cy + r), 180f, 180f, true)
                close()
            }
            drawPath(body, color)
        } else {
            // The larger head sits at (9, 9) and the smaller at (16.5, 9.7). The shared shoulders
            // span x 6..16 and start at y 14.
            val c = 9f * k
            drawCircle(color, k * 2.6f, Offset(c, c))
            drawCircle(color, k * 2.1f, Offset(16.5f * k, 9.7f * k))
            val r = 5f * k
            val cx = 11f * k
            val cy = k * 19f
            val body = Path().apply {
                arcTo(Rect(cx - r, cy - r, cx + r, cy + r), 180f, 180f, true)
                close()
            }
            drawPath(body, color)
        }
    }
}

@Composable
fun Dot(color: androidx.compose.ui.graphics.Color, size: Dp = 9.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/**
 * Отступ снизу под плавающую навигацию: высота системной навигации (24dp, если она
 * меньше 12dp) плюс 68dp.
 */
@Composable
fun bottomNavClearance(): Dp {
    val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Example: with no navigation bar inset (0dp) the result is 24 + 68 = 92dp. A 48dp bar gives
    // 48 + 68 = 116dp.
    return (if (nav < 12.dp) 24.dp else nav) + 68.dp
}

// ---- Примитивы формы ----

@Composable
fun Label(text: String) {
    T(text, Type.label, dmr().tx2,
        // Семантический заголовок для TalkBack
        modifier = Modifier.semantics { heading() })
}

/**
 * Однострочное поле ввода с рамкой и плейсхолдером. Непустой [placeholder] озвучивается
 * как contentDescription поля.
 */
@Composable
fun Field(
    value: String, onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier, placeholder: String = "",
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val s = dmr()
    Box(
        modifier.fillMaxWidth().heightIn(min = 50.dp)
            .clip(RoundedCornerShape(10.dp)).background(s.field).border(1.dp, s.line2, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 13.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth().semantics { if (placeholder.isNotBlank()) contentDescription = placeholder },
            textStyle = Type.body.copy(color = s.tx), keyboardOptions = keyboard, singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(s.accent),
            decorationBox = { inner ->
                // Плейсхолдер виден, только пока поле пустое.
                if (value.isEmpty()) T(placeholder, Type.body, s.tx3, maxLines = 1)
                inner()
            },
        )
    }
}

/**
 * Первичная кнопка: высота от 48, скругление 10. При нажатии фон становится
 * полупрозрачнее, выключенная кнопка — цвета `line2`.
 */
@Composable
fun BtnPrimary(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, color: Color = dmr().accent) {
    val s = dmr()
    // The same source feeds `pressed` and `clickable`. With the indication off, the darker
    // background is the only press feedback.
    val src = rememberInteractionSource()
    val pressed by src.collectIsPressedAsState()
    // С клавиатуры (P50) кнопка в фокусе видна по рамке.
    val focused by src.collectIsFocusedAsState()
    // Disabled is checked first, so a press on a disabled button never changes its colour.
    val bg = when {
        !enabled -> s.line2
        pressed -> color.copy(alpha = 0.82f)
        else -> color
    }
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp)).background(bg).border(2.dp, if (focused) s.tx else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .heightIn(min = 48.dp).padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, Type.bodyStrong, if (enabled) Color.White else s.tx3) }
}

/** Вторичная кнопка: подложка `s.surface`, рамка `s.line2`, текст под [color]. */
@Composable
fun BtnSecondary(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = dmr().tx) {
    val s = dmr()
    val src = rememberInteractionSource()
    val focused by src.collectIsFocusedAsState()
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp)).background(s.surface)
            .border(if (focused) 2.dp else 1.dp, if (focused) s.accent else s.line2, RoundedCornerShape(10.dp))
            .clickable(src, LocalIndication.current, onClick = onClick)
            .heightIn(min = 48.dp).padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, Type.bodyStrong, color) }
}

/**
 * A new source is created per call site and kept across recompositions.
 */
@Composable
private fun rememberInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }

/**
 * Строка-переключатель: заголовок и подпись, справа анимированный тумблер.
 * Кликабельна вся строка; для TalkBack она — переключатель с состоянием.
 */
@Composable
fun ToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val s = dmr()
    // The knob is 17dp wide, so it spans 3..20dp when off and 17..34dp when on, inside the 40dp
    // track.
    val knob by animateDpAsState(if (checked) 17.dp else 3.dp, label = "knob")
    val track by animateColorAsState(if (checked) s.accent else s.line2, label = "track")
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(s.surface).border(1.dp, s.line, RoundedCornerShape(12.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onChange(!checked) }
            .semantics(mergeDescendants = true) {
                role = Role.Switch; toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                stateDescription = if (checked) "включено" else "выключено"
            }
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            T(title, Type.bodyStrong, s.tx)
            Spacer(Modifier.height(3.dp))
            T(subtitle, Type.small, s.tx3)
        }
        Box(
            Modifier.size(width = 40.dp, height = 23.dp).clip(RoundedCornerShape(12.dp)).background(track),
            contentAlignment = Alignment.TopStart,
        ) {
            // The start padding moves the knob horizontally. CenterStart centres it vertically in
            // the 23dp track, leaving 3dp above and below.
            Box(Modifier.padding(start = knob).align(Alignment.CenterStart).size(17.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color.White))
        }
    }
}

/** Сегментированные вкладки; выбранная подсвечена акцентом. */
@Composable
fun SegTabs(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val s = dmr()
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(s.fill).border(1.dp, s.line, RoundedCornerShape(10.dp)).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (on) s.accent else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onSelect(i) }
                    // Для TalkBack: роль вкладки и признак выбора.
                    .semantics(mergeDescendants = false) {
                        role = Role.Tab
                        this.selected = on
                    }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) { T(label, Type.bodyStrong, if (on) s.onAccent else s.tx2) }
        }
    }
}

/**
 * Индикатор уровня: по полосе на каждый элемент [levels], высота анимируется.
 * Пока все уровни не выше 0.02, полосы стоят ровно на 0.12 и красятся в `surface2`.
 */
@Composable
fun Spectrum(levels: FloatArray, modifier: Modifier = Modifier, color: Color = dmr().accent) {
    val s = dmr()
    // One level above 0.02 switches every bar to the active colour and height formula. An empty
    // array is never active and draws no bars.
    val active = levels.any { it > 0.02f }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        for (i in levels.indices) {
            val base = levels[i]
            // Each bar keeps its own animation state and reaches its new height in 90 ms.
            // Examples: a level of 0.5 gives a height of 0.06 + 0.47 = 0.53. A level of 0 while
            // another bar is active gives 0.06. A level of 2 clamps to 1, and a negative level
            // clamps to 0.06.
            val h by animateFloatAsState(
                if (active) (0.06f + base * 0.94f).coerceIn(0.06f, 1f) else 0.12f,
                animationSpec = tween(90), label = "s$i",
            )
            Box(
                Modifier.weight(1f).fillMaxHeight(h).clip(RoundedCornerShape(2.dp))
                    .background(if (active) color else s.surface2),
            )
        }
    }
}

/**
 * Кнопка передачи (PTT): удержание — передача. Для TalkBack это одна кнопка
 * с действием «начать/закончить передачу».
 */
@Composable
fun PttBar(
    enabled: Boolean, active: Boolean, hintIdle: String, hintHold: String, hintDisabled: String,
    onDown: () -> Unit, onUp: () -> Unit,
) {
    val s = dmr()
    // The host view is used only to play the press and release haptics.
    val view = androidx.compose.ui.platform.LocalView.current
    Box(
        Modifier.fillMaxWidth().height(74.dp).clip(RoundedCornerShape(18.dp))
            .background(if (active) s.accent else s.surface)
            .border(1.dp, if (active) s.accent else s.line2, RoundedCornerShape(18.dp))
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = "Передача"
                stateDescription = when {
                    active -> "идёт передача"
                    enabled -> "можно говорить"
                    else -> hintDisabled
                }
                onClick(label = if (active) "закончить передачу" else "начать передачу") {
                    // Ending a transmission is still allowed while disabled, so a press that began
                    // before `enabled` turned false can be stopped. Only starting is refused, and
                    // it returns false, which reports the action as not handled.
                    if (!enabled && !active) return@onClick false
                    if (active) onUp() else onDown()
                    true
                }
            }
            .pointerInput(enabled) {
                // The key is `enabled`, so the gesture block restarts whenever it flips, and a
                // press in progress then ends with `onUp`. While disabled, no press handler is
                // installed and touches do nothing.
                if (!enabled) return@pointerInput
                // Нажатие начинает передачу, отпускание или отмена жеста — завершает.
                detectTapGestures(onPress = {
                    onDown()
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    val gotRelease = try { tryAwaitRelease() } catch (e: kotlinx.coroutines.CancellationException) { onUp(); throw e }
                    if (gotRelease) {
                        // Two VIRTUAL_KEY pulses mark a clean release. A cancelled gesture gets no
                        // release haptic, but `onUp` still runs below.
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                    onUp()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colour priority matches the hint text: active, then enabled, then disabled.
            DIcon(Ic.MIC, if (active) Color.White else if (enabled) s.tx2 else s.tx3, 26.dp)
            T(
                when {
                    active -> hintHold
                    enabled -> hintIdle
                    else -> hintDisabled
                },
                Type.title,
                color = if (active) s.onAccent else if (enabled) s.tx else s.tx3,
            )
        }
    }
}

/** Верхняя панель: логотип, текстовый логотип и плашка позывного с индикатором связи. */
@Composable
fun TopBar(callsign: String, online: Boolean) {
    val s = dmr()
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 52.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Logo(26.dp); Spacer(Modifier.width(9.dp)); Wordmark(Type.h2)
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.semantics(mergeDescendants = true) {
                // The chip is announced as the callsign followed by its connection state, instead
                // of reading the dot and text separately.
                contentDescription = "$callsign, " + if (online) "на связи" else "нет связи"
            }
                .clip(RoundedCornerShape(20.dp))
                .background(s.surface).border(1.dp, s.line, RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot uses `ok` when online and `tx3` otherwise, matching the announced state.
            Dot(if (online) s.ok else s.tx3, 8.dp); Spacer(Modifier.width(7.dp))
            T(callsign, Type.label.copy(fontWeight = FontWeight.SemiBold), s.tx)
        }
    }
}

/**
 * Строка списка: ведущий элемент, заголовок и необязательная подпись в одну строку,
 * необязательный элемент справа.
 */
@Composable
fun ListRow(
    title: String, sub: String?, leading: @Composable () -> Unit, trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val s = dmr()
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).a11yRow().padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading(); Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            T(title, Type.bodyStrong, s.tx, maxLines = 1)
            // A null `sub` removes the 2dp gap too, keeping single-line rows vertically centred.
            if (sub != null) { Spacer(Modifier.height(2.dp)); T(sub, Type.small, s.tx2, maxLines = 1) }
        }
        // The 10dp gap is added only together with a trailing element.
        if (trailing != null) { Spacer(Modifier.width(10.dp)); trailing() }
    }
}

/** Тонкая линия-разделитель строк списка. */
@Composable
fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(dmr().line))
}

/** Метка радио-выбора: кольцо, у выбранного — акцентное с точкой внутри. */
@Composable
fun RadioMark(on: Boolean) {
    val s = dmr()
    Box(
        Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (on) s.accent else s.line2, CircleShape),
        contentAlignment = Alignment.Center,
    ) { if (on) Dot(s.accent, 10.dp) }
}

/** Круглая кнопка-иконка действия в строке контакта; [label] — подпись для TalkBack. */
@Composable
fun ContactAction(ic: Ic, color: Color, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClick).a11yButton(label),
        contentAlignment = Alignment.Center,
    ) { DIcon(ic, color, 20.dp) }
}

/** Цвет из строки «#RRGGBB»; пустая или неверная строка — [fallback]. */
fun parseColor(hex: String?, fallback: Color): Color =
    hex?.takeIf { it.isNotBlank() }?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: fallback

/**
 * Семантика строки с нажатием и долгим нажатием: подпись [text]; признак выбора
 * озвучивается, только пока выбор [visible].
 */
internal fun clickableRowSemantics(selected: Boolean, visible: Boolean, text: String, onTap: () -> Unit, onLong: () -> Unit, s: SemanticsPropertyReceiver) {
    s.contentDescription = text
    if (visible) s.selected = selected
    s.onClick { onTap(); true }
    s.onLongClick { onLong(); true }
}
