/*
 * Immutable copy of the stored state. lastBlockedAt is 0 when no block is recorded.
 */
package com.solvalor.whatsapp.data

data class ShieldSnapshot(
    val vpnActive: Boolean = false,
    val blockedCount: Long = 0L,
    val lastBlockedDomain: String? = null,
    val lastBlockedReason: String? = null,
    val lastBlockedAt: Long = 0L,
    val checklist: Map<ChecklistItem, Boolean> = emptyMap(),
)
