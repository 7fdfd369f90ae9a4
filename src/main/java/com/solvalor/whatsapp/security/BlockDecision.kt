package com.solvalor.whatsapp.security

/** Resultado de la evaluacion de un dominio. */
data class BlockDecision(
    /** Si el dominio debe ser bloqueado. */
    val blocked: Boolean,
    /** Motivo legible del bloqueo (null si no se bloquea). */
    val reason: String? = null
) {
    companion object {
        val ALLOWED = BlockDecision(blocked = false, reason = null)
    }
}
