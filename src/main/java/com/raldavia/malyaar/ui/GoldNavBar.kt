/*
 * Two composables draw pill-shaped rows of tappable items and leave selection state to the caller:
 * GoldNavBar matches the five entries from goldNavTabs against the current Screen, while
 * GoldSegmentedControl matches a list of strings against an index. Each item gets its own
 * MutableInteractionSource, which feeds a short press-scale animation and the click handler. A tap
 * on an unselected item reports its Screen or index through onSelect. The highlight moves only
 * when the caller passes that new value back in as selected.
 */
package com.raldavia.malyaar.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Bottom navigation bar ──────────────────────────────────────────────────

fun goldNavTabs(): List<GoldNavTab> = listOf(
    GoldNavTab(Screen.Home,        "خانه", Icons.Filled.Home),
    GoldNavTab(Screen.NasyaList,   "نسیه", Icons.Filled.Book),
    GoldNavTab(Screen.QuickSale,   "فروش", Icons.Filled.Add),
    GoldNavTab(Screen.Shelves,     "قفسه", Icons.Filled.Inventory),
    GoldNavTab(Screen.More,        "بیشتر", Icons.Filled.MoreHoriz),
)

/**
 * Floating pill navigation bar: a rounded glass rectangle with a tinted
 * shadow. Each tab shows an icon above its Persian label; the selected tab
 * is wider, gets a highlight background and a bolder, larger label.
 *
 * Tabs: خانه / نسیه / فروش / قفسه / بیشتر.
 */
@Composable
fun GoldNavBar(
    selected: Screen,
    onSelect: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list is remembered without keys, so it is built once and reused across recompositions.
    // The bar is 76dp tall with 6dp padding, which gives each tab 64dp of height.
    val tabs = remember { goldNavTabs() }
    // Falls back to the first tab when the selected screen has no tab.
    val selectedIndex = tabs.indexOfFirst { it.screen == selected }.coerceAtLeast(0)

    // Pill bar:
    // - bar height: 76dp.
    // - corner radius: 36dp.
    // - shadow: 10dp elevation with the primary color as tinted ambient/spot.
    // - active indicator: rounded container (radius 30dp).
    // - labels: bolder + larger active, muted inactive.
    // - press feedback: scale down to 0.94 on tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(76.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(36.dp),
                ambientColor = MalyaarPrimary.copy(alpha = 0.18f),
                spotColor = MalyaarPrimary.copy(alpha = 0.18f),
            )
            .clip(RoundedCornerShape(36.dp))
            .background(MalyaarGlass)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights are 1.35 for the selected tab and 1 for the other four, 5.35 in all. The
        // selected tab gets about 25.2% of the inner width and each other tab about 18.7%; on a
        // 360dp bar the inner width is 348dp, so that is roughly 88dp versus 65dp.
        tabs.forEachIndexed { index, tab ->
            val isSelected = index == selectedIndex
            // remember inside the loop is tied to the call position, so each tab keeps its own
            // interaction source across recompositions.
            val interactionSource = remember { MutableInteractionSource() }
            // clickable below emits press interactions into this source. pressed stays true from
            // touch-down until release or cancel.
            val pressed by interactionSource.collectIsPressedAsState()
            // Scale runs to 0.94 over 120ms while pressed and back to 1.0 afterward. Because it is
            // applied through graphicsLayer, layout size is unchanged and neighbouring tabs do not
            // shift.
            val scale by animateFloatAsState(
                targetValue = if (pressed) 0.94f else 1.0f,
                animationSpec = tween(120, easing = FastOutSlowInEasing),
                label = "press",
            )
            // The order of modifiers matters here. clip comes before background, so the highlight
            // gets 30dp rounded corners. graphicsLayer is last, so it wraps only the inner
            // content: the icon and label shrink on press while the highlight keeps its size. Taps
            // on the already selected tab are ignored, so onSelect fires only on a change.
            Box(
                modifier = Modifier
                    .weight(if (isSelected) 1.35f else 1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(30.dp))
                    .then(
                        if (isSelected) Modifier.background(MalyaarNavActive) else Modifier
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = { if (!isSelected) onSelect(tab.screen) },
                    )
                    .graphicsLayer(scaleX = scale, scaleY = scale),
                contentAlignment = Alignment.Center,
            ) {
                // With no spacing set, the label sits directly under the icon, and the pair is
                // centred in the tab by the Box.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon grows from 23dp to 26dp when selected, and its tint follows the
                    // same selected and unselected colours as the label.
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.label,
                        modifier = Modifier.size(if (isSelected) 26.dp else 23.dp),
                        tint = if (isSelected) MalyaarInk else MalyaarMuted,
                    )
                    // A single line with no soft wrap means a label too long for a narrow
                    // unselected tab is cut with an ellipsis instead of growing the tab.
                    Text(
                        text = tab.label,
                        color = if (isSelected) MalyaarInk else MalyaarMuted,
                        fontSize = if (isSelected) 13.sp else 12.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = Vazirmatn,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Segmented control: pill container with a highlighted background on the
 * selected segment.
 */
@Composable
fun GoldSegmentedControl(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is 56dp tall with 4dp padding, which leaves each segment 48dp of height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(4.dp, MalyaarPillShape, ambientColor = MalyaarPrimary.copy(alpha = 0.14f), spotColor = MalyaarPrimary.copy(alpha = 0.14f))
            .clip(MalyaarPillShape)
            .background(MalyaarGlass)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // selected is compared by index with no clamping. A value below zero or at or past
        // options.size leaves every segment unhighlighted, and then every segment's tap calls
        // onSelect.
        options.forEachIndexed { index, option ->
            val isSelected = index == selected
            // The source is remembered by loop position, so if the options list is reordered,
            // press state stays with the index and does not follow the string.
            val interactionSource = remember { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            // This uses the same press animation as the nav bar, but with a 0.96 target and
            // tween's default easing.
            val scale by animateFloatAsState(
                targetValue = if (pressed) 0.96f else 1.0f,
                animationSpec = tween(120),
                label = "press",
            )
            // Every segment has weight 1, so each gets an equal share. For example, three options
            // on a 300dp control get (300 − 8) / 3 ≈ 97.3dp each. As in the nav bar, graphicsLayer
            // is last, so only the text scales and the highlight does not.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(MalyaarPillShape)
                    .then(if (isSelected) Modifier.background(MalyaarNavActive) else Modifier)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = { if (!isSelected) onSelect(index) },
                    )
                    .graphicsLayer(scaleX = scale, scaleY = scale),
                contentAlignment = Alignment.Center,
            ) {
                // Size and weight are fixed for all segments, so selection changes only the text
                // colour.
                Text(
                    text = option,
                    color = if (isSelected) MalyaarInk else MalyaarMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Vazirmatn,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
