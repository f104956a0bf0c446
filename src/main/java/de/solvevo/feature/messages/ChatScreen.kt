/*
 * Renders the co-parent chat screen. ChatScreen collects the view model's state and shows one of
 * three things: a spinner, a no-partner notice or the message list. Below that come an optional
 * error line and the composer bar. The draft text lives only in ChatScreen. MessageComposer
 * reports edits and send taps back up, and ChatScreen then passes the text to vm.send and clears
 * it. MessageRow aligns and colors each bubble by comparing its sender id with the current user
 * id.
 */
package de.solvevo.feature.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.model.ParentMessage
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.theme.Kido

/**
 * Chat mit dem Co-Elternteil.
 *  - Sprechblasen mit abgerundeten Ecken
 *  - Farbcodierung: eigene Nachrichten in Akzentfarbe,
 *    eingehende in eigener Blasenfarbe
 *  - Komposer-Leiste unten mit Pill-Eingabefeld und Kreis-Sendebutton
 */
@Composable
fun ChatScreen(vm: MessagesViewModel = viewModel()) {
    val palette = Kido.palette
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen shows the latest state once it is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps the draft across recompositions but not across a configuration change, so a
    // rotation loses unsent text.
    var input by remember { mutableStateOf("") }
    // The list state is shared with the scroll effect and the LazyColumn so the effect can move
    // the same list.
    val listState = rememberLazyListState()

    // Automatisch zur neuesten Nachricht scrollen
    LaunchedEffect(state.messages.size) {
        // The effect is keyed on the message count, so it reruns only when messages are added or
        // removed, not when existing ones change. The guard avoids scrolling to index -1. With 3
        // messages it scrolls to index 2.
        if (state.messages.isNotEmpty()) {
            listState.animateScrollToItem(state.messages.size - 1)
        }
    }

    // The list Box below has weight(1f), so it takes whatever height is left after the title bar,
    // hairlines, error line and composer.
    Column(Modifier.fillMaxSize().background(palette.screenBackground)) {
        KidoLargeTitleBar("Nachrichten")
        Hairline()

        // ── Message list ─────────────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: loading hides everything else, and the notice shows only when
            // not loading. The list shows only when neither flag is set.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = palette.accent, strokeWidth = 2.5.dp)
                }
                state.noPartner -> Text(
                    "Noch kein Co-Elternteil verbunden.\nVerbinde dich zuerst über einen Einladungscode.",
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    color = palette.secondaryText,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                else -> {
                    val msgs = state.messages
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                        contentPadding = PaddingValues(vertical = 12.dp)
                    ) {
                        // Keying items by id keeps each row's identity when messages are inserted.
                        // LazyColumn requires the keys to be unique, so duplicate ids would fail.
                        itemsIndexed(msgs, key = { _, m -> m.id }) { idx, msg ->
                            MessageRow(
                                msg = msg,
                                isOwn = msg.senderId == state.currentUserId,
                                topGap = 0.dp
                            )
                        }
                    }
                }
            }
        }

        // ── Error ────────────────────────────────────────────────────────────
        state.error?.let {
            // The error line is shown under any of the three branches and sits between the list
            // and the composer.
            Text(it, color = palette.danger, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
        }

        // ── Composer ─────────────────────────────────────────────────────────
        MessageComposer(
            value = input,
            onValueChange = { input = it },
            onSend = { if (input.isNotBlank()) { vm.send(input); input = "" } }
        )
    }
}

// ── Message bubble ────────────────────────────────────────────────────────────

@Composable
private fun MessageRow(msg: ParentMessage, isOwn: Boolean, topGap: Dp) {
    val palette = Kido.palette
    val bubbleShape = RoundedCornerShape(18.dp)
    // Own messages use the accent pair and incoming ones use the bubble pair, so text and
    // background always come from the same pair.
    val bg = if (isOwn) palette.accent else palette.incomingBubble
    val fg = if (isOwn) palette.onAccent else palette.onIncomingBubble

    // The Row fills the width, and the arrangement pushes own bubbles to the right edge and others
    // to the left.
    Row(
        Modifier.fillMaxWidth().padding(top = topGap),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start) {
            // clip comes before background so the fill follows the rounded shape. The padding
            // after it spaces the text inside the bubble, and widthIn caps long messages at 300 dp
            // so they wrap.
            Text(
                text = msg.content,
                color = fg,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(bubbleShape)
                    .background(bg)
                    .padding(horizontal = 13.dp, vertical = 8.dp)
            )
            // The time label sits under the bubble on the same side, because the Column's
            // horizontal alignment matches the Row's arrangement.
            Text(msg.timeLabel, color = palette.tertiaryText, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
        }
    }
}

// ── Composer (elevated bar, pill field, circle send button) ───────────────────

@Composable
private fun MessageComposer(value: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    val palette = Kido.palette
    // The hairline and the Row are emitted as two siblings into the caller's Column, so the
    // separator sits directly above the bar.
    Hairline()
    // Bottom alignment keeps the send button level with the last line as the field grows to up to
    // five lines.
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.elevatedBar)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Pill field
        Box(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .background(palette.fieldFill)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder is drawn only when the value is empty. A whitespace-only draft hides
            // it, yet sending stays disabled because canSend checks for blank text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = palette.primaryText),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                maxLines = 5,
                cursorBrush = SolidColor(palette.accent),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text("Nachricht …",
                        color = palette.tertiaryText, style = MaterialTheme.typography.bodyLarge)
                    inner()
                }
            )
        }

        // Circle send button
        val canSend = value.isNotBlank()
        // RoundedCornerShape(50) means 50 percent corners, which makes the 36 dp box a circle.
        // When the text is blank the click is disabled and the circle turns the field color.
        // ChatScreen's onSend also checks for blank text.
        Box(
            Modifier
                .padding(start = 8.dp)
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .background(if (canSend) palette.accent else palette.fieldFill)
                .clickable(enabled = canSend, onClick = onSend),
            contentAlignment = Alignment.Center
        ) {
            // The icon tint follows canSend, so a disabled button shows a muted arrow on the
            // field-colored circle.
            Icon(
                Icons.Rounded.ArrowUpward,
                contentDescription = "Senden",
                modifier = Modifier.size(20.dp),
                tint = if (canSend) palette.onAccent else palette.tertiaryText
            )
        }
    }
}

/**
 * Draws a full-width 0.5 dp line in the hairline color, used under the title bar and above the
 * composer.
 */
@Composable
private fun Hairline() {
    val palette = Kido.palette
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(palette.hairline))
}
