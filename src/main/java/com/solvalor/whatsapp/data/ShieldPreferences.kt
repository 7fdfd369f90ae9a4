/*
 * Wraps one private SharedPreferences file. snapshot reads every key at once into an immutable
 * ShieldSnapshot, while the other methods each read or write one area: the VPN flag, the block
 * counter and the checklist. Counter updates and resets share a lock, and change listeners let the
 * UI observe writes.
 */
package com.solvalor.whatsapp.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Capa de persistencia de la app. Mantiene el estado de la VPN, los
 * contadores de bloqueos y la checklist.
 */
class ShieldPreferences(context: Context) {

    /**
     * Using the application context means holding this object does not keep an activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to false, 0 or null, and every ChecklistItem gets an entry even if it
     * was never stored.
     */
    fun snapshot(): ShieldSnapshot = ShieldSnapshot(
        vpnActive = prefs.getBoolean(KEY_VPN_ACTIVE, false),
        blockedCount = prefs.getLong(KEY_BLOCKED_COUNT, 0L),
        lastBlockedDomain = prefs.getString(KEY_LAST_BLOCKED_DOMAIN, null),
        lastBlockedReason = prefs.getString(KEY_LAST_BLOCKED_REASON, null),
        lastBlockedAt = prefs.getLong(KEY_LAST_BLOCKED_AT, 0L),
        checklist = ChecklistItem.entries.associateWith { item ->
            prefs.getBoolean(item.prefKey, false)
        },
    )

    fun isVpnActive(): Boolean = prefs.getBoolean(KEY_VPN_ACTIVE, false)

    fun setVpnActive(active: Boolean) {
        prefs.edit { putBoolean(KEY_VPN_ACTIVE, active) }
    }

    fun blockedCount(): Long = prefs.getLong(KEY_BLOCKED_COUNT, 0L)

    fun recordBlockedDomain(domain: String, reason: String) {
        // The read, increment and write stay together under the lock, so two concurrent calls add
        // two. For example, a count of 4 becomes 5, stored in one edit with the domain, reason and
        // time.
        synchronized(COUNTER_LOCK) {
            val count = prefs.getLong(KEY_BLOCKED_COUNT, 0L) + 1L
            prefs.edit {
                putLong(KEY_BLOCKED_COUNT, count)
                putString(KEY_LAST_BLOCKED_DOMAIN, domain)
                putString(KEY_LAST_BLOCKED_REASON, reason)
                putLong(KEY_LAST_BLOCKED_AT, System.currentTimeMillis())
            }
        }
    }

    fun resetBlockedCounter() {
        // Uses the same lock so a reset cannot interleave with an increment. Removing the
        // last-block keys makes snapshot report null and 0.
        synchronized(COUNTER_LOCK) {
            prefs.edit {
                putLong(KEY_BLOCKED_COUNT, 0L)
                remove(KEY_LAST_BLOCKED_DOMAIN)
                remove(KEY_LAST_BLOCKED_REASON)
                remove(KEY_LAST_BLOCKED_AT)
            }
        }
    }

    fun setChecklistDone(item: ChecklistItem, done: Boolean) {
        prefs.edit { putBoolean(item.prefKey, done) }
    }

    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        const val PREFS_NAME = "escudo_antihackeo_prefs"
        const val KEY_VPN_ACTIVE = "vpn_active"
        const val KEY_BLOCKED_COUNT = "blocked_count"
        const val KEY_LAST_BLOCKED_DOMAIN = "last_blocked_domain"
        const val KEY_LAST_BLOCKED_REASON = "last_blocked_reason"
        const val KEY_LAST_BLOCKED_AT = "last_blocked_at"

        /**
         * Lives in the companion object, so the lock is shared by every ShieldPreferences
         * instance.
         */
        private val COUNTER_LOCK = Any()
    }
}
