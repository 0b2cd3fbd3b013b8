package com.raldavia.malyaar.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A single tab in the gold nav bar. */
data class GoldNavTab(val screen: Screen, val label: String, val icon: ImageVector)
