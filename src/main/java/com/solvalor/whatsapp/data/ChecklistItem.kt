/*
 * Defines the fixed list of account-hardening steps shown as a checklist. Each entry carries a
 * title, instructions, and the preference key under which its done flag is stored.
 * ShieldPreferences builds one entry per item from entries. Renaming a prefKey makes that item
 * read as not done, because missing keys default to false.
 */
package com.solvalor.whatsapp.data

enum class ChecklistItem(
    val prefKey: String,
    val title: String,
    val description: String,
) {
    TWO_STEP(
        prefKey = "check_two_step",
        title = "Verificacion en dos pasos",
        description = "WhatsApp > Ajustes > Cuenta > Verificacion en dos pasos. Define un PIN que no uses en ningun otro sitio.",
    ),
    PASSKEYS(
        prefKey = "check_passkeys",
        title = "Passkeys",
        description = "WhatsApp > Ajustes > Cuenta > Passkeys (si tu version lo permite). Evita codigos SMS reutilizables.",
    ),
    BACKUP_EMAIL(
        prefKey = "check_backup_email",
        title = "Correo de respaldo",
        description = "Ajustes > Cuenta > Correo electronico. Un correo propio y seguro ayuda a recuperar la cuenta.",
    ),
    LINKED_DEVICES(
        prefKey = "check_linked_devices",
        title = "Dispositivos vinculados",
        description = "Ajustes > Dispositivos vinculados. Cierra cualquier sesion de WhatsApp Web o escritorio que no reconozcas.",
    ),
}
