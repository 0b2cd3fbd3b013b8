/*
 * Sets up the shared look of the entry and sign-in screens: a colour palette, a scaffold that
 * places one scrollable white card over a gradient, and building blocks such as headers, pill
 * buttons, a divider, an animated form container, legal links, an error note and a text field.
 * Most pieces take their colours from the top-level values here, so changing one value, such as
 * EntryPrimary, restyles buttons, borders, shadows and icons together. Some composables, such as
 * EntryLogoHeader, emit several children without a container of their own, so the caller's layout
 * arranges them; inside EntryScaffold's card they stack in a centred column. openExternalUrl is
 * the only non-UI helper, and LegalFooter uses it to hand a link to the system.
 */
package com.raldavia.malyaar.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.R

// ─── Brand palette ──────────────────────────────────────────────────────────

val EntryBgTop = Color(0xFFEEF5FF)             // Gradient top
/**
 * Together with EntryBgTop this forms the vertical background gradient in EntryScaffold;
 * EntryNavyDeep below also resolves to this value.
 */
val EntryBgBottom = Color(0xFFF8FBFF)          // Gradient bottom
val EntryInk = Color(0xFF07142F)               // Primary text
val EntryMuted = Color(0xFF52657F)             // Secondary text
/**
 * EntryPrimaryStart and EntryPrimaryEnd are the two stops of EntryPrimaryGradient, and a disabled
 * EntryGoldButton rebuilds the same two stops at half alpha.
 */
val EntryPrimaryStart = Color(0xFF0A74D6)      // Gradient start
val EntryPrimaryEnd = Color(0xFF145BFF)        // Gradient end
/**
 * Solid accents such as focused borders, icons and shadows use this alias of the gradient's end
 * colour, so they match the end of the button gradient.
 */
val EntryPrimary = EntryPrimaryEnd             // Brand action
val EntryBorder = Color(0xFFD7E6FA)
/**
 * The two glass colours differ only in alpha (0.90 vs 0.92); buttons and the text field use the
 * stronger one as the enabled container and the weaker one as the disabled container.
 */
val EntryGlass = Color.White.copy(alpha = 0.90f)
val EntryGlassStrong = Color.White.copy(alpha = 0.92f)
val EntryGlassBorder = EntryBorder
/**
 * Used for the error note and for the text field's error border, label and cursor; EntryErrorNote
 * also tints its background with it at 8% alpha.
 */
val EntryError = Color(0xFFB3261E)

// Legacy aliases
val EntryNavy = EntryInk
/**
 * Each alias is a val bound to a current palette value, so it follows any change to that value;
 * EntryGold and EntryGoldCircle both end up equal to EntryPrimary.
 */
val EntryNavyDeep = EntryBgBottom
val EntryGold = EntryPrimary
val EntryGoldCircle = EntryGold
val EntryUnselected = EntryMuted

/**
 * Built once when the file is initialised and shared by every enabled EntryGoldButton; it runs
 * from EntryPrimaryStart to EntryPrimary across the width being drawn.
 */
val EntryPrimaryGradient: Brush = Brush.horizontalGradient(
    listOf(EntryPrimaryStart, EntryPrimary)
)

/**
 * Both links in LegalFooter open this single target.
 */
const val PRIVACY_URL = "https://store.example/app/privacy"

// ─── Scaffold & chrome ───────────────────────────────────────────────────────

fun openExternalUrl(context: Context, url: String) {
    // startActivity throws ActivityNotFoundException when no app can handle the ACTION_VIEW
    // intent; every exception is caught here, so a failed launch leaves the screen unchanged and
    // the caller learns nothing of it.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK lets the call start an activity even when the given Context is not an
            // Activity, such as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        // ignored
    }
}

/**
 * Full-screen gradient background with decorative orbs and a scrollable floating
 * card. [content] renders inside the card.
 */
@Composable
fun EntryScaffold(content: @Composable ColumnScope.() -> Unit) {
    // Children of this Box are drawn in order, so the three orbs come first and lie beneath the
    // card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(EntryBgTop, EntryBgBottom))
            )
    ) {
        // Soft decorative orbs.
        Box(
            Modifier.align(Alignment.TopStart).offset((-70).dp, (-50).dp)
                .size(200.dp).clip(CircleShape).background(EntryPrimary.copy(alpha = 0.10f))
        )
        // Each offset moves an orb partly past the corner it is aligned to; this 230dp circle, for
        // example, is shifted 80dp horizontally and 70dp vertically beyond the bottom-end corner,
        // so only part of it shows.
        Box(
            Modifier.align(Alignment.BottomEnd).offset(80.dp, 70.dp)
                .size(230.dp).clip(CircleShape).background(EntryPrimaryStart.copy(alpha = 0.08f))
        )
        Box(
            Modifier.align(Alignment.TopEnd).offset(40.dp, 150.dp)
                .size(110.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.45f))
        )

        // Status bar, navigation bar and keyboard insets are applied before measuring, so
        // maxHeight is the height left for the card, and imePadding shrinks it while the keyboard
        // is open.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // Worked example: with 700dp available, the card's minimum height is 700 − 40 = 660dp,
            // which offsets the outer Column's 20dp top and 20dp bottom padding so the card
            // exactly fills the view; coerceAtLeast keeps the minimum at 0dp when less than 40dp
            // is available.
            val containerHeight = maxHeight
            // verticalScroll lets the card grow past the visible height for long content, while
            // the minimum height on the card stops short content from leaving an empty gap beneath
            // it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Single floating white card.
                // heightIn(min = …) fills the visible height but lets the card
                // grow taller when the content needs it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = (containerHeight - 40.dp).coerceAtLeast(0.dp))
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(24.dp),
                            ambientColor = EntryPrimary.copy(alpha = 0.16f),
                            spotColor = EntryPrimary.copy(alpha = 0.16f),
                        )
                        .background(Color.White.copy(alpha = 0.88f), RoundedCornerShape(24.dp))
                        .border(1.dp, EntryBorder, RoundedCornerShape(24.dp))
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // content runs in the card Column's scope, so the caller's children stack
                    // vertically and are centred horizontally. Modifier order above matters:
                    // shadow and background are drawn before the border, and padding comes last so
                    // the content sits 20dp inside the border.
                    content()
                }
            }
        }
    }
}

/**
 * Emits the badge, spacer, title and optional subtitle as separate siblings with no wrapping
 * layout. The default title is the same brand text that EntryCompactHeader shows.
 */
@Composable
fun EntryLogoHeader(
    title: String = "مال\u200cیار",
    subtitle: String = ""
) {
    // Glass logo badge
    Box(
        modifier = Modifier
            .size(112.dp)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(36.dp),
                ambientColor = EntryPrimary.copy(alpha = 0.16f),
                spotColor = EntryPrimary.copy(alpha = 0.16f)
            )
            .background(EntryGlassStrong, RoundedCornerShape(36.dp))
            .border(1.dp, EntryBorder, RoundedCornerShape(36.dp)),
        contentAlignment = Alignment.Center
    ) {
        // An 84dp image inside the 112dp badge leaves a 14dp margin on each side, and
        // ContentScale.Fit keeps the drawable's aspect ratio within that square.
        Image(
            painter = painterResource(id = R.drawable.logo_mark),
            contentDescription = "لوگوی مال\u200cیار",
            modifier = Modifier.size(84.dp),
            contentScale = ContentScale.Fit
        )
    }

    Spacer(Modifier.height(16.dp))

    Text(
        text = title,
        style = MaterialTheme.typography.displayLarge,
        color = EntryInk,
        textAlign = TextAlign.Center
    )

    // An empty subtitle, which is the default, emits neither the spacer nor the text, so no 4dp
    // gap is left under the title.
    if (subtitle.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = EntryMuted,
            textAlign = TextAlign.Center
        )
    }
}

// ─── Buttons ─────────────────────────────────────────────────────────────────

/**
 * Primary action button: a gradient pill (faded when disabled) with an optional
 * circular arrow badge and an elevation shadow. The gradient brush is drawn behind
 * a transparent `Button` so the text/badge sit on the gradient.
 */
@Composable
fun EntryGoldButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    showArrow: Boolean = false
) {
    // The disabled look is rebuilt from the same two stops at alpha 0.5, because the Button's own
    // disabled container is transparent and cannot fade the gradient itself.
    val gradient = if (enabled) EntryPrimaryGradient else
        Brush.horizontalGradient(listOf(EntryPrimaryStart.copy(alpha = 0.5f), EntryPrimaryEnd.copy(alpha = 0.5f)))
    val pillShape = RoundedCornerShape(28.dp)
    // The caller's modifier is applied first, then full width, 56dp height, the shadow and the
    // gradient background, so the gradient fills the pill behind Button's transparent container.
    // Button's own elevation is set to zero below, so only this modifier shadow is drawn.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 8.dp,
                shape = pillShape,
                ambientColor = EntryPrimary.copy(alpha = 0.25f),
                spotColor = EntryPrimary.copy(alpha = 0.25f),
            )
            .background(gradient, pillShape),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContentColor = Color.White.copy(alpha = 0.85f)
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        // The Box spans the full width inside the 8dp content padding, so the text is centred
        // across the whole button while the badge is pinned to the end edge, which is the left
        // side in a right-to-left layout.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.titleMedium)
            if (showArrow) {
                // Arrow badge sits at the end edge of the button.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    // The auto-mirrored arrow flips in right-to-left layouts, so it always points
                    // toward the end edge where the badge sits.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        tint = EntryPrimary,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    }
}

/** Secondary glass button. */
@Composable
fun EntryGlassButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Unlike EntryGoldButton, this button gets its colours from Button's own container colours,
    // switching between EntryGlassStrong and EntryGlass with enabled, and Button draws the outline
    // through its border parameter.
    val pillShape = RoundedCornerShape(28.dp)
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 6.dp,
                shape = pillShape,
                ambientColor = EntryPrimary.copy(alpha = 0.14f),
                spotColor = EntryPrimary.copy(alpha = 0.14f)
            ),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = EntryGlassStrong,
            disabledContainerColor = EntryGlass,
            contentColor = EntryPrimary,
            disabledContentColor = EntryMuted
        ),
        border = BorderStroke(1.dp, EntryBorder)
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Google sign-in button on a glass pill. */
@Composable
fun GoogleSignInButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val pillShape = RoundedCornerShape(28.dp)
    // Uses the same pill, shadow, border and container colours as EntryGlassButton; only the
    // content colour differs, EntryInk here instead of EntryPrimary.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 6.dp,
                shape = pillShape,
                ambientColor = EntryPrimary.copy(alpha = 0.14f),
                spotColor = EntryPrimary.copy(alpha = 0.14f)
            ),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = EntryGlassStrong,
            disabledContainerColor = EntryGlass,
            contentColor = EntryInk,
            disabledContentColor = EntryMuted
        ),
        border = BorderStroke(1.dp, EntryBorder)
    ) {
        // Button lays out its content as a row, so the logo, a 10dp gap and the label sit side by
        // side and are centred as one group; the image has no contentDescription because the label
        // next to it names the action.
        Image(
            painter = painterResource(id = R.drawable.google_g),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(10.dp))
        Text("ادامه با گوگل", style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * "Email entry" trigger, currently always disabled. Its label flips between
 * "ادامه با ایمیل" and "بستنِ فرمِ ایمیل" depending on [expanded].
 */
@Composable
fun EmailEntryButton(
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val pillShape = RoundedCornerShape(28.dp)
    Button(
        onClick = onClick,
        enabled = false, // placeholder
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 6.dp,
                shape = pillShape,
                ambientColor = EntryPrimary.copy(alpha = 0.14f),
                spotColor = EntryPrimary.copy(alpha = 0.14f)
            ),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = EntryGlassStrong,
            contentColor = EntryInk
        ),
        border = BorderStroke(1.dp, EntryBorder)
    ) {
        // The icon is tinted EntryPrimary directly, so its colour does not follow the button's
        // content colour.
        Icon(
            imageVector = Icons.Filled.Mail,
            contentDescription = null,
            tint = EntryPrimary,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = if (expanded) "بستنِ فرمِ ایمیل" else "ادامه با ایمیل",
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
fun OrDivider(modifier: Modifier = Modifier) {
    // The two dividers have equal weight and split the width left over after the padded label, so
    // the label stays centred whatever its length; Arrangement.Start has no visible effect because
    // the weights take all spare space.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = EntryBorder)
        Text(
            text = "یا",
            style = MaterialTheme.typography.bodyMedium,
            color = EntryMuted,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = EntryBorder)
    }
}

/**
 * Expand/collapse container for the inline email form. Animates open (fade +
 * expand) when [visible], and collapses when not. Honors the reduced-motion
 * setting.
 */
@Composable
fun EmailFormContainer(
    visible: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
    // When rememberReducedMotion yields true, both transitions are None and the form appears or
    // disappears in a single frame; otherwise a fade is combined with a vertical size change.
    val instant = rememberReducedMotion()
    AnimatedVisibility(
        visible = visible,
        enter = if (instant) EnterTransition.None else fadeIn() + expandVertically(),
        exit = if (instant) ExitTransition.None else fadeOut() + shrinkVertically()
    ) {
        // When visible turns false, the content stays composed until the exit transition ends and
        // then leaves composition, so any state remembered inside the form is lost. Children are
        // start-aligned, unlike the centred card around them.
        Column(horizontalAlignment = Alignment.Start, content = content)
    }
}

// ─── Form primitives ─────────────────────────────────────────────────────────

/**
 * Legal links that open the privacy page in the user's browser. Both the Terms
 * and the Privacy link point at the same URL.
 */
@Composable
fun LegalFooter(modifier: Modifier = Modifier) {
    // The context is read during composition and captured by both click lambdas, which pass it to
    // openExternalUrl.
    val context = LocalContext.current
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("با ادامه:", style = MaterialTheme.typography.bodySmall, color = EntryMuted)
            // heightIn(min = 48dp) keeps each small text link at least 48dp tall as a touch
            // target, while the 4dp content padding keeps the link close to the plain words beside
            // it.
            TextButton(
                onClick = { openExternalUrl(context, PRIVACY_URL) },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("شرایطِ استفاده", style = MaterialTheme.typography.bodySmall, color = EntryPrimary)
            }
            Text("و", style = MaterialTheme.typography.bodySmall, color = EntryMuted)
            TextButton(
                onClick = { openExternalUrl(context, PRIVACY_URL) },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("سیاستِ حریمِ خصوصی", style = MaterialTheme.typography.bodySmall, color = EntryPrimary)
            }
        }
    }
}

@Composable
fun EntryErrorNote(message: String?) {
    // A null or empty message renders nothing and reserves no space, so callers can pass their
    // current error state directly; isNullOrEmpty also lets the compiler treat message as non-null
    // below.
    if (!message.isNullOrEmpty()) {
        // The first padding sits outside the tinted background as a 4dp vertical margin, and the
        // second pads the text inside the tint.
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = EntryError,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(EntryError.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

/** Slim header: small glass badge + title + a step label. */
@Composable
fun EntryCompactHeader(stepText: String) {
    // The badge, brand text and step label are centred as one group in the row; the badge reuses
    // the logo drawable from EntryLogoHeader at 32dp inside a 44dp square.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(14.dp),
                    ambientColor = EntryPrimary.copy(alpha = 0.14f),
                    spotColor = EntryPrimary.copy(alpha = 0.14f)
                )
                .background(EntryGlassStrong, RoundedCornerShape(14.dp))
                .border(1.dp, EntryBorder, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            // No contentDescription is set, since the brand name appears as text right beside the
            // image.
            Image(
                painter = painterResource(id = R.drawable.logo_mark),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.width(10.dp))
        // The brand text is fixed here, whereas EntryLogoHeader takes its title as a parameter.
        Text("مال\u200cیار", style = MaterialTheme.typography.titleLarge, color = EntryInk)
        Spacer(Modifier.width(12.dp))
        Text(stepText, style = MaterialTheme.typography.labelLarge, color = EntryPrimary)
    }
}

/**
 * Stateless single-line field: value comes from the caller, and the caller must feed the text from
 * onValueChange back into value for typing to show. style defaults to the theme's bodyLarge, read
 * at the place where the field is composed.
 */
@Composable
fun EntryTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isNumeric: Boolean = false,
    isPassword: Boolean = false,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = EntryPrimary.copy(alpha = 0.12f),
                spotColor = EntryPrimary.copy(alpha = 0.12f)
            ),
        singleLine = true,
        textStyle = style,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isNumeric) {
                // Keyboard choice: numeric with password gives NumberPassword, numeric alone gives
                // Number, and anything non-numeric gives Text, even for passwords, whose masking
                // still comes from PasswordVisualTransformation above.
                if (isPassword) KeyboardType.NumberPassword else KeyboardType.Number
            } else KeyboardType.Text
        ),
        trailingIcon = icon?.let {
            {
                // icon?.let yields null when no icon is given, which leaves the trailing slot
                // empty; otherwise the icon sits in a 36dp circle tinted with EntryPrimary at 10%
                // alpha.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(EntryPrimary.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        tint = EntryPrimary,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = EntryInk,
            unfocusedTextColor = EntryInk,
            focusedContainerColor = EntryGlassStrong,
            unfocusedContainerColor = EntryGlassStrong,
            disabledContainerColor = EntryGlass,
            focusedBorderColor = EntryPrimary,
            unfocusedBorderColor = EntryBorder,
            errorBorderColor = EntryError,
            focusedLabelColor = EntryPrimary,
            unfocusedLabelColor = EntryMuted,
            errorLabelColor = EntryError,
            errorCursorColor = EntryError,
            cursorColor = EntryPrimary
        )
    )
}
