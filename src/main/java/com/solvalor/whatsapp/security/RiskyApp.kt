package com.solvalor.whatsapp.security

data class RiskyApp(
    val packageName: String,
    val label: String,
    /** Instalador declarado, o null si no se pudo determinar. */
    val installer: String?,
    /** Explicacion legible de por que se considera riesgosa. */
    val reason: String
)
