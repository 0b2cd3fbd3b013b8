/*
 * Renders a verification-code entry as a row of digit boxes fed by one tiny, invisible text field,
 * and plays a success animation once the code is accepted. CodeBoxes owns all the state: the typed
 * code comes in from the caller, and digits go back out through onCodeChange. Two Animatables, one
 * for the shake and one for the success timeline, are advanced by LaunchedEffects keyed on
 * shakeKey and success. Each frame reads those values and turns them into offsets, scales, arc
 * sweeps and path trims. CodeBoxContent draws one box at a time from its index, the code, and the
 * error or active flags, and keeps no state of its own except its digit pop animation.
 */
package com.raldavia.malyaar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldavia.malyaar.util.CodeBoxesMath
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private const val BOX_WIDTH_DP = 40
private const val BOX_HEIGHT_DP = 56
private const val BOX_GAP_DP = 6
/**
 * Passed to CodeBoxesMath.shakeOffset as dp, so the shake's peak displacement depends on that
 * helper's curve.
 */
private const val SHAKE_AMPLITUDE_DP = 12f
private const val SHAKE_DURATION_MS = 500
/**
 * Adding SUCCESS_HOLD_MS gives roughly 1550ms from success turning true to onSuccessDone; with
 * reduced motion it is only the 350ms hold.
 */
private const val SUCCESS_DURATION_MS = 1200
private const val SUCCESS_HOLD_MS = 350

/**
 * Internal aliases of the shared entry palette, so the code-box colours can be retargeted in one
 * place.
 */
internal val CodeInk: Color = EntryInk
internal val CodePrimary: Color = EntryPrimary
private val CodeIdle: Color = EntryBorder

/**
 * Six digit boxes driven by ONE hidden [BasicTextField] with `KeyboardType.Number`: the field
 * value is the source of truth and only its digits (at most six) reach [onCodeChange].
 *
 * [shakeKey] increments on invalid input → an X shake of ±12dp over 500ms.
 * [success] plays the scatter → square → ring-draw → checkmark sequence (CodeBoxesMath), then
 * calls [onSuccessDone] [SUCCESS_HOLD_MS]ms after completion. [autoFocus] requests focus once
 * composed (after a 200ms delay).
 */
@Composable
fun CodeBoxes(
    code: String,
    onCodeChange: ((String) -> Unit)? = null,
    masked: Boolean = false,
    enabled: Boolean = true,
    error: Boolean = false,
    shakeKey: Int = 0,
    success: Boolean = false,
    onSuccessDone: () -> Unit = {},
    autoFocus: Boolean = false,
    dark: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val focusRequester = remember { FocusRequester() }
    // Read inside both effects but not used as a key, so a change while an animation runs does not
    // restart it; only the next shakeKey or success change sees the new value.
    val reducedMotion = rememberReducedMotion()

    // Shake: one pass right after any invalid attempt (shakeKey bump); never plays if reduced
    // motion is preferred.
    val shake = remember { Animatable(0f) }
    // Keyed on shakeKey, so each bump cancels any shake in progress and starts a fresh one; the
    // initial value 0 (or any non-positive value) never shakes.
    LaunchedEffect(shakeKey) {
        if (shakeKey <= 0 || reducedMotion) return@LaunchedEffect
        shake.snapTo(0f)
        shake.animateTo(1f, tween(SHAKE_DURATION_MS))
        // Snapping back to 0 after the pass leaves the row at its resting position rather than
        // wherever the last frame left it.
        shake.snapTo(0f)
    }
    val shakeX = with(density) {
        CodeBoxesMath.shakeOffset(shake.value, SHAKE_AMPLITUDE_DP).dp.toPx()
    }

    // Success: ONE 1200ms timeline; every phase below is a pure CodeBoxesMath.segment of it.
    val success01 = remember { Animatable(0f) }
    // If success turns false before the delay ends, the effect is cancelled and onSuccessDone
    // never fires. success01 is not reset, but the when below switches back to the row because it
    // branches on success, not on s.
    LaunchedEffect(success) {
        if (!success) return@LaunchedEffect
        if (reducedMotion) {
            success01.snapTo(1f) // jump straight to the final state
        } else {
            success01.snapTo(0f)
            success01.animateTo(1f, tween(SUCCESS_DURATION_MS))
        }
        delay(SUCCESS_HOLD_MS.toLong())
        onSuccessDone()
    }
    // Reading success01.value here makes the whole composable recompose on each frame of the
    // success tween.
    val s = success01.value
    // Phases overlap on purpose: checkTrim starts at 0.75 while the ring is still sweeping until
    // 0.8, and squareProgress shares collapseOut's window, so the square grows while the scattered
    // boxes shrink.
    val scatterIn = CodeBoxesMath.segment(s, 0f, 0.35f)
    val collapseOut = CodeBoxesMath.segment(s, 0.35f, 0.55f)
    val squareProgress = CodeBoxesMath.segment(s, 0.35f, 0.55f)
    // The segment result is scaled to degrees, so a phase value of 0.5 gives a 180° arc.
    val ringSweep = CodeBoxesMath.segment(s, 0.55f, 0.8f) * 360f
    val checkTrim = CodeBoxesMath.segment(s, 0.75f, 0.95f)
    val successText = CodeBoxesMath.segment(s, 0.85f, 1f)

    // The container grows from 64dp to 190dp over 300ms so the ring, check and label have room; it
    // shrinks back when success clears.
    val boxHeight by animateDpAsState(
        targetValue = if (success) 190.dp else 64.dp,
        animationSpec = tween(300),
        label = "codeBoxesHeight",
    )

    // In the row the caret is always fully opaque; the scattered boxes pass 0 instead.
    val caretAlpha = 1f
    // Without onCodeChange, the component is display-only: there is no text field, nothing to
    // focus, and the row's click is disabled.
    if (onCodeChange != null) {
        // onValueChange strips everything but digits and keeps the first BOX_COUNT of them, so
        // with six boxes, pasting "4a-12" yields "412" and pasting ten digits keeps the first six.
        // Disabling the field during success stops input while the animation plays.
        BasicTextField(
            value = code,
            onValueChange = { raw -> onCodeChange(raw.filter { it.isDigit() }.take(CodeBoxesMath.BOX_COUNT)) },
            singleLine = true,
            textStyle = TextStyle(color = Color.Transparent), // nothing visible typed here
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(Color.Transparent),
            enabled = enabled && !success,
            modifier = Modifier
                .size(1.dp) // present for IME focus, invisible: the row below IS the input
                .focusRequester(focusRequester),
            decorationBox = { innerTextField -> innerTextField() },
        )
        // Autofocus once, never on redraw.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so a later change to autoFocus has no effect. The 200ms delay gives
            // the field time to be placed before focus is requested.
            if (autoFocus) {
                delay(200)
                focusRequester.requestFocus()
            }
        }
    }

    // Tapping anywhere on the row focuses the hidden field; no ripple.
    val tapInteractions = remember { MutableInteractionSource() }
    // Boxes are laid out left-to-right even in an RTL app: box 0 is always the left-most.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = modifier
                .fillMaxWidth()
                .height(boxHeight)
                .clickable(
                    interactionSource = tapInteractions,
                    indication = null,
                    enabled = onCodeChange != null && enabled && !success,
                ) { focusRequester.requestFocus() },
        ) {
            when {
                // During success the boxes scatter and collapse instead of sitting in the row.
                success -> {
                    // Each box is centred by the parent Box, then shifted by its rest position
                    // plus its scatter delta in dp. Scale and alpha share scatterScale, so a box
                    // fades exactly as fast as it shrinks.
                    repeat(CodeBoxesMath.BOX_COUNT) { index ->
                        val delta = CodeBoxesMath.scatterDelta(index, scatterIn, collapseOut)
                        val centerX = CodeBoxesMath.restCenter(index) + delta.first
                        val scatterScale = CodeBoxesMath.scatterScale(collapseOut)
                        Box(
                            modifier = Modifier.offset {
                                with(density) {
                                    IntOffset(
                                        x = centerX.dp.toPx().roundToInt(),
                                        y = delta.second.dp.toPx().roundToInt(),
                                    )
                                }
                            }.graphicsLayer {
                                rotationZ = CodeBoxesMath.scatterRotation(index, scatterIn, collapseOut)
                                scaleX = scatterScale
                                scaleY = scatterScale
                                alpha = scatterScale
                            },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Boxes in flight are drawn neutral: no error colour, no active border
                            // and an invisible caret, whatever the caller passes.
                            CodeBoxContent(index, code, masked, error = false, active = false, caretAlpha = 0f, dark = dark)
                        }
                    }
                    // --- Success sequence overlays (all faders derive from the single 1200ms timeline) ---
                    if (squareProgress > 0f) {
                        // A 56dp square, the same size as a box's height, that scales up from zero
                        // over the collapse window and is clipped to the box corner radius.
                        Box(
                            modifier = Modifier
                                .size(BOX_HEIGHT_DP.dp)
                                .graphicsLayer { scaleX = squareProgress; scaleY = squareProgress }
                                .clip(RoundedCornerShape(16.dp))
                                .background(Brush.horizontalGradient(listOf(EntryPrimaryStart, EntryPrimaryEnd)))
                                .border(2.dp, Color.White, RoundedCornerShape(16.dp)),
                        )
                    }
                    // The ring and the check share one 110dp canvas; the block is skipped until
                    // either phase has started.
                    if (ringSweep > 0f || checkTrim > 0f) {
                        Canvas(modifier = Modifier.size(110.dp)) {
                            if (ringSweep > 0f) {
                                // With no size given, the arc spans the whole canvas; starting at
                                // -90° puts its start at 12 o'clock, and a positive sweep grows
                                // clockwise.
                                drawArc(
                                    color = CodePrimary,
                                    startAngle = -90f,
                                    sweepAngle = ringSweep,
                                    useCenter = false,
                                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
                                )
                            }
                            if (checkTrim > 0f) {
                                // Classic check: down-stroke then up-stroke, trimmed by PathMeasure.
                                val check = Path().apply {
                                    // The points are fractions of the canvas. At 110dp they are
                                    // about (33, 57), (49.5, 75) and (77, 37) dp.
                                    moveTo(size.width * 0.30f, size.height * 0.52f)
                                    lineTo(size.width * 0.45f, size.height * 0.68f)
                                    lineTo(size.width * 0.70f, size.height * 0.34f)
                                }
                                val measure = PathMeasure().apply { setPath(check, false) }
                                val trimmed = Path()
                                // Takes the first checkTrim share of the total length. The
                                // down-stroke is about 24dp and the up-stroke about 46dp (70dp
                                // total), so checkTrim 0.5 (≈35dp) shows the whole down-stroke and
                                // about 11dp of the up-stroke.
                                measure.getSegment(0f, measure.length * checkTrim, trimmed, true)
                                drawPath(
                                    path = trimmed,
                                    color = Color.White,
                                    style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                                )
                            }
                        }
                    }
                    // The label fades in over the last part of the timeline, pinned to the bottom
                    // of the 190dp container.
                    if (successText > 0f) {
                        Text(
                            text = "تایید شد",
                            style = MaterialTheme.typography.titleMedium,
                            color = CodePrimary,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .graphicsLayer { alpha = successText },
                        )
                    }
                }
                else -> Row(
                    modifier = Modifier.offset { IntOffset(shakeX.roundToInt(), 0) },
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(BOX_GAP_DP.dp),
                ) {
                    // Only the first empty slot is active. With code "12", box 2 gets the caret
                    // and accent border; with six digits, or when disabled, no box is active.
                    repeat(CodeBoxesMath.BOX_COUNT) { index ->
                        CodeBoxContent(
                            index = index,
                            code = code,
                            masked = masked,
                            error = error,
                            active = enabled && index == code.length && code.length < CodeBoxesMath.BOX_COUNT,
                            caretAlpha = caretAlpha,
                            dark = dark,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one box: its border and fill come from error, then active, then filled, then idle, and its
 * content is either the digit at index, a caret, or nothing.
 */
@Composable
private fun CodeBoxContent(
    index: Int,
    code: String,
    masked: Boolean,
    error: Boolean,
    active: Boolean,
    caretAlpha: Float,
    dark: Boolean = false,
) {
    // Indexes at or past code.length are empty, which also guards the code[index] read below.
    val hasDigit = index < code.length
    // Digits pop in by scale.
    val popScale by animateFloatAsState(
        targetValue = if (hasDigit) 1f else 0.6f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = 900f),
        label = "digitPop",
    )
    // Error outranks active, so an active box in the error state still shows the error border.
    val border = when {
        error -> EntryError
        active -> CodePrimary
        hasDigit -> CodePrimary.copy(alpha = 0.55f)
        else -> CodeIdle
    }
    // Shadow first, then background, then border
    Box(
        modifier = Modifier
            .size(BOX_WIDTH_DP.dp, BOX_HEIGHT_DP.dp)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(16.dp),
                clip = false,
                ambientColor = EntryPrimary.copy(alpha = 0.12f),
                spotColor = EntryPrimary.copy(alpha = 0.12f)
            )
            .clip(RoundedCornerShape(16.dp))
            .background(
                when {
                    // The fill follows the same order as the border; a box that is filled but
                    // inactive keeps the glass fill and differs only by its border.
                    error -> EntryError.copy(alpha = 0.08f)
                    // Delicate, low-opacity tint for the active box
                    active -> EntryPrimary.copy(alpha = 0.08f)
                    else -> EntryGlassStrong
                },
            )
            .border(
                width = if (!active && !error) 1.dp else 2.dp,
                color = border,
                shape = RoundedCornerShape(16.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A filled box shows its digit even when active, so the caret branch only appears in an
        // empty active box.
        when {
            hasDigit -> Box(modifier = Modifier.graphicsLayer {
                scaleX = popScale; scaleY = popScale
            }, contentAlignment = Alignment.Center) {
                Text(
                    text = if (masked) "●" else DariNumbers.toFa(code[index].toString()),
                    style = if (masked) {
                        MaterialTheme.typography.headlineMedium.copy(fontSize = 28.sp)
                    } else {
                        MaterialTheme.typography.headlineMedium
                    },
                    color = when {
                        error -> EntryError
                        masked -> CodePrimary
                        else -> CodeInk
                    },
                )
            }
            // The caret is a 2×28dp bar whose alpha comes from caretAlpha, so passing 0 hides it
            // while still taking up its place.
            active -> Box(
                modifier = Modifier
                    .size(width = 2.dp, height = 28.dp)
                    .background(CodePrimary.copy(alpha = caretAlpha)),
            )
        }
    }
}
