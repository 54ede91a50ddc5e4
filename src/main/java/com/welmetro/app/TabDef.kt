package com.welmetro.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; pairs a tab's title with its icon.
 */
private data class TabDef(val title: String, val icon: ImageVector)
