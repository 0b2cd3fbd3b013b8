/*
 * Defines the app's shapes, colors, sizes, brush and font, builds a Material 3 light color scheme
 * and typography from them, and composes the root theme. MalyaarTheme nests its layers in a fixed
 * order: it forces right-to-left layout, then applies MaterialTheme, then a full-screen Surface,
 * then MalyaarBackground, and finally the caller's content. Because the RTL override is outermost,
 * every layer below it, including the background's circle offsets, lays out mirrored.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldavia.malyaar.R

val MalyaarCardShape = RoundedCornerShape(24.dp)
val MalyaarCardInnerShape = RoundedCornerShape(8.dp)
/**
 * A 999dp radius is larger than any pill's half-height, so the corners shrink to fit and the ends
 * come out fully round.
 */
val MalyaarPillShape = RoundedCornerShape(999.dp)

val MalyaarBgTop = Color(0xFFEEF5FF)
val MalyaarBgBottom = Color(0xFFF8FBFF)
val MalyaarInk = Color(0xFF07142F)
val MalyaarMuted = Color(0xFF52657F)
val MalyaarPrimary = Color(0xFF145BFF)
val MalyaarPrimaryStart = Color(0xFF0A74D6)
val MalyaarLink = Color(0xFF0B4FD6)
val MalyaarBorder = Color(0xFFD7E6FA)
/**
 * This is white at 90% opacity, and the next line is white at 78%.
 */
val MalyaarGlass = Color(1f, 1f, 1f, 0.9f)
val MalyaarGlassSoft = Color(1f, 1f, 1f, 0.78f)
val MalyaarNavActive = Color(0xFFA5CDFA)
val MalyaarIconTile = Color(0xFFE3EFFF)
val MalyaarProfitBg = Color(0xFFFFF6DB)
val MalyaarProfitInk = Color(0xFF8A5A00)
val MalyaarDanger = Color(0xFFB3261E)
val MalyaarWarning = Color(0xFFB26A00)
val ProfitGreen = Color(0xFF1B7F3B)
/**
 * This is the same value as MalyaarDanger, so changing the danger color also changes the loss
 * color.
 */
val LossRed = MalyaarDanger

// The sizes the forgot-password screen (Auth.kt) draws with.
object Dimens {
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
}

/**
 * Bubble and Caption are both 14sp but kept as separate names so that either can change alone.
 */
object Type {
    val Display = 26.sp
    val BodyLarge = 18.sp
    val Body = 16.sp
    val Caption = 14.sp
    val Bubble = 14.sp
}

object Shapes {
    val Input = MalyaarCardShape
}

/**
 * The getter builds a new Brush on every read. Brush gradients ignore layout direction, so even
 * under RTL this runs from MalyaarPrimaryStart on the left to MalyaarPrimary on the right.
 */
val MalyaarPrimaryBrush: Brush
    get() = Brush.horizontalGradient(listOf(MalyaarPrimaryStart, MalyaarPrimary))

val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * The error color repeats MalyaarDanger's hex as a literal, so editing MalyaarDanger does not
 * change this error color.
 */
private val MalyaarColors = lightColorScheme(
    primary = MalyaarPrimary,
    onPrimary = Color.White,
    primaryContainer = MalyaarIconTile,
    onPrimaryContainer = MalyaarInk,
    secondary = MalyaarPrimaryStart,
    onSecondary = Color.White,
    secondaryContainer = MalyaarIconTile,
    onSecondaryContainer = MalyaarInk,
    background = MalyaarBgTop,
    onBackground = MalyaarInk,
    surface = Color.White,
    onSurface = MalyaarInk,
    surfaceVariant = MalyaarIconTile,
    onSurfaceVariant = MalyaarMuted,
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = MalyaarBorder,
    outlineVariant = MalyaarBorder,
)

/**
 * Styles not set here keep Material's defaults, so they do not use Vazirmatn.
 */
private val MalyaarTypography = Typography(
    displayLarge = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 34.sp, color = MalyaarInk),
    headlineLarge = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 26.sp, color = MalyaarInk),
    headlineMedium = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 22.sp, color = MalyaarInk),
    titleLarge = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = MalyaarInk),
    titleMedium = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MalyaarInk),
    bodyLarge = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Normal, fontSize = 18.sp, color = MalyaarInk),
    bodyMedium = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Normal, fontSize = 16.sp, color = MalyaarInk),
    bodySmall = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Normal, fontSize = 14.sp, color = MalyaarMuted),
    labelLarge = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MalyaarInk),
    labelMedium = TextStyle(fontFamily = Vazirmatn, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = MalyaarInk),
)

// Vertical gradient backdrop with three soft circular accents behind the content.
@Composable
fun MalyaarBackground(content: @Composable () -> Unit) {
    // Box draws its children in order, so the gradient sits at the bottom, the circles go over it,
    // and the content is drawn last, on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MalyaarBgTop, MalyaarBgBottom)))
    ) {
        // Under RTL, offset mirrors x, so this negative x pushes the circle partly past the right
        // (start) edge.
        Box(
            modifier = Modifier
                .offset(x = (-70).dp, y = (-50).dp)
                .size(230.dp)
                .clip(CircleShape)
                .background(Color(0xFFBFE0FF).copy(alpha = 0.45f))
        )
        // These offsets are fixed dp values, not fractions of the screen, so on narrow screens
        // this circle can fall partly or wholly beyond the far edge.
        Box(
            modifier = Modifier
                .offset(x = 260.dp, y = 120.dp)
                .size(190.dp)
                .clip(CircleShape)
                .background(Color(0xFFD6EBFF).copy(alpha = 0.55f))
        )
        Box(
            modifier = Modifier
                .offset(x = (-60).dp, y = 520.dp)
                .size(210.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.55f))
        )
        content()
    }
}

@Composable
fun MalyaarTheme(content: @Composable () -> Unit) {
    // This forces RTL whatever the device locale is.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(
            colorScheme = MalyaarColors,
            typography = MalyaarTypography,
        ) {
            // Because MalyaarBgTop is the scheme's background color, the Surface's default content
            // color resolves to onBackground, which is MalyaarInk.
            Surface(modifier = Modifier.fillMaxSize(), color = MalyaarBgTop) {
                MalyaarBackground { content() }
            }
        }
    }
}
