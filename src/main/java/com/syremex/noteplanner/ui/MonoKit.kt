/*
 * The small widget kit every screen is built from: text, buttons, chips, a text field and the
 * settings rows. Foundation only; colours from mono(), text sizes from MonoFont.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 기본 글자. [color]가 없으면 본문 색. */
@Composable
fun MonoText(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 13,
    color: Color? = null,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Text longer than maxLines ends in an ellipsis, while the default Int.MAX_VALUE lets it wrap
    // freely. A null color falls back to the theme's text colour, read from mono() at composition
    // time.
    BasicText(
        text, modifier, style = MonoFont.body(size, weight).copy(color = color ?: mono().text),
        maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** 버튼. primary 는 액센트로 채우고, 꺼지면 흐리게 보인다. */
@Composable
fun MonoButton(
    label: String,
    primary: Boolean = false,
    compact: Boolean = false,
    wide: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val t = mono()
    val shape = RoundedCornerShape(6.dp)
    // Disabled is checked before primary, so a disabled primary button shows the hover background
    // and a muted label rather than the accent.
    val bg = when {
        !enabled -> t.hover
        primary -> t.accent
        else -> t.bg
    }
    // The label colour follows the same order. A primary button's label uses the background colour
    // so it reads against the accent fill.
    val fg = when {
        !enabled -> t.muted
        primary -> t.bg
        else -> t.text
    }
    // The border is the accent only for an enabled primary button and the line colour otherwise.
    // Because clickable comes before padding, the padded area is clickable too, and enabled =
    // false makes it ignore clicks.
    Box(
        Modifier
            .then(if (wide) Modifier.fillMaxWidth() else Modifier)
            .background(bg, shape)
            .border(1.dp, if (primary && enabled) t.accent else t.line, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 14.dp, vertical = if (compact) 3.dp else 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Compact buttons use size 11 text and 8×3 dp padding instead of size 13 and 14×7 dp.
        // Primary labels are semibold.
        MonoText(label, size = if (compact) 11 else 13, color = fg, weight = if (primary) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** 선택 칩. 선택되면 액센트 바탕. */
@Composable
fun MonoChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = mono()
    // RoundedCornerShape(50) means 50 percent corners, so the chip is a pill at any size.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .background(if (selected) t.accentSoft else t.bg, shape)
            .border(1.dp, if (selected) t.accent else t.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // A selected chip shows accent-coloured, semibold text over the accentSoft background,
        // with an accent border.
        MonoText(label, size = 12, color = if (selected) t.accent else t.text,
            weight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** 한 줄(또는 여러 줄) 입력칸. [onEnter]가 있으면 Enter 가 그것을 부른다. */
@Composable
fun MonoField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    password: Boolean = false,
    onEnter: (() -> Unit)? = null,
) {
    // The field is drawn through decorationBox, which wraps the bare text in the kit's background,
    // border and padding.
    val t = mono()
    val shape = RoundedCornerShape(6.dp)
    // onPreviewKeyEvent sees keys before the text field does. With onEnter set, Enter or keypad
    // Enter is consumed on key-down, so no newline is inserted even when singleLine is false.
    // Without onEnter every key passes through.
    BasicTextField(
        value, onChange,
        modifier
            .onPreviewKeyEvent { e ->
                if (onEnter != null && e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                    // Returning true marks the key as handled, so the text field never receives
                    // it.
                    onEnter(); true
                } else false
            },
        singleLine = singleLine,
        textStyle = MonoFont.body().copy(color = t.text),
        cursorBrush = SolidColor(t.accent),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box(
                Modifier.background(t.bg, shape).border(1.dp, t.line, shape).padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                // The placeholder sits in the same Box under the inner field and shows only while
                // value is empty. maxLines = 1 stops a long placeholder from making the field
                // taller.
                if (value.isEmpty()) MonoText(placeholder, color = t.muted, maxLines = 1)
                // BasicTextField's decorationBox has to call the inner field exactly once, or the
                // text and cursor are not drawn.
                inner()
            }
        },
    )
}

/** 설정 묶음: 제목 아래에 행들을 쌓는다. */
@Composable
fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    val t = mono()
    // The outer column puts 6 dp between the title and the panel, and the 18 dp bottom padding
    // separates one group from the next.
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MonoText(title, size = 12, color = t.muted, weight = FontWeight.SemiBold)
        // The rows sit on a full-width panel in the side colour with a 1 dp border, spaced 12 dp
        // apart.
        Column(
            Modifier.fillMaxWidth().background(t.side, RoundedCornerShape(8.dp))
                .border(1.dp, t.line, RoundedCornerShape(8.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** 설정 한 줄: 제목과 설명, 오른쪽에 조작부. */
@Composable
fun SettingRow(title: String, subtitle: String, control: @Composable () -> Unit) {
    val t = mono()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the control leaves. The control keeps its
        // natural size at the right edge, and long titles wrap instead of pushing it out.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            MonoText(title, weight = FontWeight.Medium)
            // An empty subtitle adds no second line, so the row shrinks to the title alone.
            if (subtitle.isNotEmpty()) MonoText(subtitle, size = 11, color = t.muted)
        }
        control()
    }
}

/** 켜고 끄는 스위치. */
@Composable
fun SettingsToggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    val t = mono()
    // The toggle keeps no state of its own. A click only reports !checked, and the knob moves
    // (contentAlignment end vs start) once the caller passes the new value back.
    Box(
        Modifier.width(40.dp).background(if (checked) t.accent else t.line, RoundedCornerShape(50))
            .clickable { onChange(!checked) }.padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The track is 40 dp wide with 3 dp padding, leaving 34 dp inside. The 16 dp knob
        // therefore travels 18 dp between off and on.
        Box(Modifier.size(16.dp).background(t.bg, CircleShape))
    }
}

/** 설정 아래 덧붙이는 안내 글. */
@Composable
fun SettingsNote(text: String) {
    // Shorthand for small muted text in the settings layout.
    MonoText(text, size = 11, color = mono().muted)
}

/** 사용자에게 보일 오류 문구: 메시지가 있으면 그것, 없으면 예외 이름. */
fun errorText(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName ?: "오류"

/**
 * errorText returns the message unless it is null or blank, then the class's simple name (null for
 * anonymous classes), then a fixed word. The extension and the top-level function would both
 * compile to a static errorText(Throwable) in this file's class, so JvmName gives the extension a
 * different JVM name.
 */
@JvmName("errorTextOf")
fun Throwable.errorText(): String = errorText(this)
