/*
 * Immutable snapshot of audit state; defaults mean idle with no result or error.
 */
package com.solvalor.whatsapp.ui

import com.solvalor.whatsapp.security.AuditResult

data class AuditUiState(
    val isScanning: Boolean = false,
    val result: AuditResult? = null,
    val errorMessage: String? = null
)
