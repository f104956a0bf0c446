/*
 * Provides a single-line input built on BasicTextField with its own rounded, filled look instead
 * of a Material text field. The caller holds the text: value comes in, every edit goes out through
 * onValueChange, and the field shows only what the caller passes back. The label acts as a
 * placeholder while value is empty. isPassword masks the characters.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/**
 * Gefülltes, abgerundetes Eingabefeld; [label] steht als Platzhalter im leeren Feld.
 * [onDone] läuft bei der Done-Taste der Tastatur.
 */
@Composable
fun KidoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    onDone: () -> Unit = {},
) {
    val p = Kido.palette
    // Only the Done key is wired to onDone. The imeAction passed in decides which action key the
    // keyboard offers, so callers relying on onDone pass ImeAction.Done.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = p.primaryText),
        cursorBrush = SolidColor(p.accent),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(p.fieldFill)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn before inner(), so the editable text and cursor lie on
                // top of it in the same box. The placeholder disappears as soon as value holds any
                // character, including a space.
                if (value.isEmpty()) {
                    Text(label, color = p.tertiaryText, style = MaterialTheme.typography.bodyLarge)
                }
                // inner is the actual editable text and must be called exactly once inside the
                // decoration box.
                inner()
            }
        },
    )
}
