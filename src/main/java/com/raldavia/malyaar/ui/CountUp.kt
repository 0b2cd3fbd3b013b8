/*
 * Shows money amounts and counts that animate up from zero, plus a daily revenue bar chart whose
 * bars grow at the same pace. rememberCountUpProgress returns a 0 to 1 progress State, which
 * callers pass to the text composables and the chart; these scale their target values by it
 * through CountUpMath. A file-level set of keys, shared by every call, records which animations
 * have already run, so the same key later shows final values at once. Reduced motion also jumps
 * straight to the end.
 */
package com.raldavia.malyaar.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raldavia.malyaar.util.CountUpMath
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.Jalali

@Composable
fun rememberCountUpProgress(
    key: Any?,
    durationMillis: Int = 1400,
    delayMillis: Int = 0,
): State<Float> {
    // The start value is read from the set so that an already-played key shows the full value from
    // the first frame, rather than flashing zero before the effect runs.
    val anim = remember { Animatable(if (animatedCountUpKeys.contains(key)) 1f else 0f) }
    val reducedMotion = rememberReducedMotion()
    LaunchedEffect(key) {
        // reducedMotion is read when the effect starts; because the effect is keyed only on key, a
        // later change to that setting does not restart it.
        if (reducedMotion || animatedCountUpKeys.contains(key)) {
            anim.snapTo(1f)
        } else {
            // The key is recorded before the animation starts, so leaving the screen mid-animation
            // and returning shows the final value instead of replaying.
            animatedCountUpKeys.add(key)
            // anim is remembered without the key, so after the key changes it may still hold 1
            // from the previous key; snapping to 0 restarts from empty.
            anim.snapTo(0f)
            anim.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = durationMillis,
                    delayMillis = delayMillis,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
    }
    return anim.asState()
}

@Composable
fun CountUpMoneyText(
    value: Long,
    progress: Float,
    style: TextStyle,
    prefix: String = "",
    suffix: String = " افغانی",
) {
    // The text is rebuilt from the value scaled by progress on each recomposition; the default
    // suffix appends the currency word.
    Text(
        prefix + DariNumbers.money(CountUpMath.animatedValue(value, progress)) + suffix,
        style = style,
    )
}

@Composable
fun CountUpNumberText(
    value: Int,
    progress: Float,
    style: TextStyle,
    prefix: String = "",
    suffix: String = "",
) {
    // The value is widened to Long for the shared helper, then narrowed back and shown with
    // DariNumbers.toFa digits.
    val animated = CountUpMath.animatedValue(value.toLong(), progress).toInt()
    Text(prefix + DariNumbers.toFa(animated.toString()) + suffix, style = style)
}

@Composable
fun RevenueBarChart(
    days: List<Pair<String, Long>>,
    progress: Float,
    title: String,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn when the list is empty or no day has a positive amount.
    if (days.none { it.second > 0 }) return
    val amounts = days.map { it.second }
    val fractions = CountUpMath.barFractions(amounts)
    val maxDay = CountUpMath.maxDay(amounts)
    // labelEvery is used as a modulus below, so only every nth column gets a day label.
    val labelEvery = CountUpMath.labelEvery(days.size)

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = MalyaarCardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text(
                "بیشترین روز: ${DariNumbers.money(maxDay)} افغانی",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // fractions[i] relies on barFractions returning one entry per amount, in the same
                // order as days.
                days.forEachIndexed { i, (iso, _) ->
                    val target = fractions[i]
                    // For example, target 0.8 at progress 0.5 fills 0.4 of the column height; the
                    // clamp keeps fillMaxHeight within its valid range.
                    val barFraction = (target * progress).coerceIn(0f, 1f)
                    // Uses the Jalali day number when the ISO text parses; otherwise it falls back
                    // to the last two characters of that text.
                    val dayLabel = Jalali.fromIso(iso)?.day?.toString() ?: iso.takeLast(2)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This box takes the height left after the spacer and label, and bottom
                        // alignment makes each bar grow upward from a shared baseline.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(barFraction)
                                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(ChartBarTop, ChartBarBottom),
                                        ),
                                    ),
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // A blank space keeps every label row the same height so the bars stay
                        // aligned; with labelEvery 3, only indices 0, 3 and 6 are labelled.
                        Text(
                            if (i % labelEvery == 0) DariNumbers.toFa(dayLabel) else " ",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Gradient colours for the bars, listed from top to bottom.
 */
private val ChartBarTop = Color(0xFF00A9CE)
private val ChartBarBottom = Color(0xFF1565E8)

// Keys whose count-up has already run; later uses start at the full value.
private val animatedCountUpKeys = mutableSetOf<Any?>()
