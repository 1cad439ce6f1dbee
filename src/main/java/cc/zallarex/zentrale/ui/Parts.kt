/*
 * Provides the shared Compose building blocks for the screens: tappable chips and buttons, a text
 * field with a hint, a done-circle, a card for one item, area tiles and date picking. Every piece
 * takes its colors from the theme values moss, paper, ink, line, muted and brass, and reports taps
 * only through callbacks. Apart from the date picker's state, none of them keeps state of its own,
 * so the caller must pass changed values back in. Due dates travel as strings: DueDialog and
 * quickDue produce ISO dates such as yyyy-MM-dd, the empty string means no date, and ItemCard
 * displays them through Dates.
 */
package cc.zallarex.zentrale.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.zallarex.zentrale.data.Dates
import cc.zallarex.zentrale.data.Item
import cc.zallarex.zentrale.data.PRIOS
import cc.zallarex.zentrale.data.Tile
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// ---- Bausteine zum Antippen ----

/** Auswählbare Marke in Pillenform. */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    color: Color = moss,
    onClick: () -> Unit
) {
    // The shape is passed to border as well as to clip, because border does not follow the clip.
    // Clipping before clickable keeps the ripple inside the pill, and padding comes last so the
    // padded area is also part of the tap target. RoundedCornerShape(50) means 50 percent, which
    // gives fully round ends.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) color else paper)
            .border(1.dp, if (selected) color else line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // A selected chip inverts its colors, with paper text on the fill color. maxLines = 1
        // keeps every chip in a row the same height.
        Text(
            text, color = if (selected) paper else ink,
            fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

@Composable
fun BigButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = moss,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, so any size or weight it sets applies to the outer shape
    // and not to the inner padded area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = paper, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = ink,
    onClick: () -> Unit
) {
    // Only an outline is drawn, with no background. The color parameter tints the text alone, and
    // the border always uses line.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = 16.sp)
    }
}

@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 19,
    serif: Boolean = false,
    minLines: Int = 1,
    bold: Boolean = false,
    single: Boolean = false,
    maxLines: Int = if (single) 1 else Int.MAX_VALUE,
    password: Boolean = false
) {
    // The line height scales with the size, so the default 19 gives 19 × 1.4 = 26.6 sp. The
    // qualified name is needed because the Boolean parameter serif shadows the top-level font of
    // the same name.
    val style = TextStyle(
        color = ink, fontSize = fontSize.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = if (serif) cc.zallarex.zentrale.ui.serif else null,
        lineHeight = (fontSize * 1.4).sp
    )
    // BasicTextField has no built-in placeholder, so the decorationBox stacks the hint and the
    // actual text field in one Box.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        textStyle = style,
        singleLine = single,
        minLines = minLines,
        maxLines = maxLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(moss),
        decorationBox = { inner ->
            Box {
                // The hint disappears as soon as the first character is typed. Whitespace alone
                // also hides it, since only a truly empty value counts.
                if (value.isEmpty()) {
                    // The hint reuses the same style, so its size, font and line height match the
                    // typed text. It is only dimmed and never bold.
                    Text(
                        hint, style = style.copy(color = muted.copy(alpha = 0.7f), fontWeight = FontWeight.Normal)
                    )
                }
                // inner() must be called exactly once, or the field is neither shown nor editable.
                // It is drawn after the hint so the cursor sits on top of it.
                inner()
            }
        }
    )
}

// ---- Der Erledigt-Kreis ----

@Composable
fun CheckCircle(checked: Boolean, color: Color, onClick: () -> Unit) {
    // außen ein großzügiger Tippbereich, innen der sichtbare Kreis
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A 30 dp visible circle sits inside a 40 dp tap area. When unchecked, only a 2 dp ring in
        // the accent color is drawn.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(if (checked) color else Color.Transparent)
                .border(2.dp, color, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (checked) Text("✓", color = paper, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ---- Eine Karte: Kreis = erledigt, antippen = öffnen ----

@Composable
fun ItemCard(item: Item, onToggle: () -> Unit, onOpen: () -> Unit) {
    // The accent built from item.color colors both the check circle and the small dot in front of
    // the tag.
    val accent = Color(item.color)
    // Padding before clip leaves 5 dp of space outside the border between stacked cards. The
    // minimum height of 76 dp is applied before the inner padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(paper)
            .border(1.dp, line, RoundedCornerShape(22.dp))
            .clickable(onClick = onOpen)
            .heightIn(min = 76.dp)
            .padding(start = 8.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle has its own clickable, which takes the tap, so tapping it calls onToggle and
        // not the card's onOpen.
        CheckCircle(item.done, accent, onToggle)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the remaining width, so long titles break or end in an
        // ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                (if (item.idea) "💡 " else "") + item.title,
                color = if (item.done) muted else ink,
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // A subtitle that is blank or contains only whitespace is left out entirely.
            if (item.sub.isNotBlank()) {
                Text(
                    item.sub, color = muted, fontSize = 15.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(accent))
                Text(item.tag, color = muted, fontSize = 13.sp)
                val date = Dates.label(item.due)
                // The due date is hidden for finished items and whenever Dates.label returns a
                // blank label.
                if (date.isNotBlank() && !item.done) {
                    // Datum nur dazusetzen, wenn Heute/Morgen nicht ohnehin alles erzählt
                    val extra = if (date == "Heute" || date == "Morgen") "" else " · ${Dates.short(item.due)}"
                    // For example, "Heute" is shown alone, while any other label gets " · " plus
                    // the Dates.short text. Only the label "Neu planen" is shown in brass.
                    Text(date + extra, color = if (date == "Neu planen") brass else moss, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                if (item.important && !item.done) {
                    Text("★ Wichtig", color = brass, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // The pin is hidden when the item is done and also when item.cc is set.
                if (item.pinned && !item.cc && !item.done) Text("📌", fontSize = 12.sp)
            }
        }
    }
}

// ---- Der Kalender: Datum wählen ----

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DueDialog(current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Material's DatePicker works in UTC milliseconds at midnight, so the stored date is converted
    // that way. If Dates.parse returns null, for example for an empty string, nothing is
    // preselected.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = Dates.parse(current)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val ms = state.selectedDateMillis
                if (ms != null) {
                    // The value is converted back in UTC as well, not in the device zone, so the
                    // chosen day cannot shift by one in zones west of UTC.
                    val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    // If no day is selected, onPick is not called and the dialog just closes. The
                    // "Kein Datum" button instead passes "", which clears the date.
                    onPick(d.toString())
                }
                onDismiss()
            }) { Text("Setzen", fontSize = 17.sp) }
        },
        dismissButton = {
            TextButton(onClick = { onPick(""); onDismiss() }) { Text("Kein Datum", fontSize = 17.sp) }
        }
    ) { DatePicker(state) }
}

/** Schnelle Datumswahl ohne Kalender. */
fun quickDue(which: String): String = when (which) {
    "heute" -> LocalDate.now().toString()
    "morgen" -> LocalDate.now().plusDays(1).toString()
    "woche" -> {
        // kommender Montag (oder nächste Woche, wenn heute schon Montag ist)
        val diff = (8 - LocalDate.now().dayOfWeek.value) % 7
        // The formula gives the next Monday. On a Wednesday (3), (8 − 3) % 7 = 5 days ahead. On a
        // Sunday (7) it gives 1. On a Monday it gives 0, which is replaced by 7. Any unknown key
        // returns "", and "today" follows the device's default time zone.
        LocalDate.now().plusDays(if (diff == 0) 7 else diff.toLong()).toString()
    }
    else -> ""
}

// ---- Eine Kachel pro Bereich ----

@Composable
fun TileCard(tile: Tile, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val accent = Color(tile.color)
    // The tile sets no size of its own, so the caller's modifier must give it a height. The
    // weighted spacer below then pushes the name to the bottom.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(accent)
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The first character of the name is uppercased to serve as a monogram, and an empty
            // name shows nothing.
            Text(
                tile.name.take(1).uppercase(), color = paper, fontSize = 28.sp,
                fontWeight = FontWeight.Bold, fontFamily = serif
            )
            Spacer(Modifier.weight(1f))
            // The urgent badge appears only for counts above zero, with accent-colored text on
            // paper.
            if (tile.urgent > 0) {
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(paper)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) { Text("${tile.urgent} dringend", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.weight(1f))
        Text(tile.name, color = paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When the open count is 0, the line reads "alles erledigt" instead of "0 offen".
        Text(
            if (tile.open == 0) "alles erledigt" else "${tile.open} offen",
            color = paper.copy(alpha = 0.8f), fontSize = 13.sp
        )
    }
}

// ---- Kachel zum Hinzufügen ----

@Composable
fun PlusTile(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .border(2.dp, line, RoundedCornerShape(24.dp))
            .background(paper)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("+", color = moss, fontSize = 40.sp, fontWeight = FontWeight.Light)
        Text(label, color = muted, fontSize = 14.sp, maxLines = 2)
    }
}

// ---- Wichtigkeit wählen ----

/** Die Wichtigkeit als Auswahl von Stufen. */
@Composable
fun PrioChips(prio: String, color: Color = brass, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each PRIOS entry is split into key and label. Selection is worked out purely from prio,
        // so a chip only changes after the caller passes back the value it received through
        // onPick.
        PRIOS.forEach { (key, label) ->
            Chip(
                text = if (key == "hoch") "★ $label" else label,
                selected = prio == key,
                color = color,
                // erneutes Tippen auf die gewählte Stufe nimmt die Wahl zurück
                onClick = { onPick(if (prio == key) "" else key) }
            )
        }
    }
}

// ---- Einstellungen ----

/** Beschriftung über ihrem Bedienelement. */
@Composable
fun Labeled(label: String, content: @Composable () -> Unit) {
    Column {
        Text(label, color = muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** Chip, der an/aus zeigt und den umgedrehten Wert weitergibt. */
@Composable
fun ToggleChip(checked: Boolean, label: String, onChange: (Boolean) -> Unit) =
    Chip(if (checked) "✓ $label" else label, checked) { onChange(!checked) }
