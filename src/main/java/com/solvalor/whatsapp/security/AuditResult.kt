/*
 * Snapshot of one device scan: flagged apps, enabled accessibility packages and scan time in epoch
 * milliseconds.
 */
package com.solvalor.whatsapp.security

/**
 * The scan sets enabledAccessibilityServices to the count of distinct packages, not services, and
 * sorts riskyApps by lowercase label.
 */
data class AuditResult(
    val riskyApps: List<RiskyApp>,
    val enabledAccessibilityServices: Int,
    val scannedAt: Long
)
