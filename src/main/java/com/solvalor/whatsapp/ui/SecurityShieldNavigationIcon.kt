package com.solvalor.whatsapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of SecurityShieldScreen: an icon button that invokes onClose.
internal fun securityShieldNavigationIcon(onClose: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onClose) {
        // With a null contentDescription, this icon carries no accessibility label of its own.
        Icon(Icons.Filled.Close, contentDescription = null)
    }
}
