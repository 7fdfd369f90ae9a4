package com.solvalor.whatsapp.security

import java.util.Locale

/**
 * Motor de reglas que decide si un dominio es de phishing (tipico enlace de
 * "vinculacion de WhatsApp").
 */
object DomainBlocklist {

  /**
   * Dominios oficiales de WhatsApp. NUNCA se bloquean aunque caigan en
   * una heuristica.
   */
  private val OFFICIAL_DOMAINS = listOf(
    "whatsapp.com",
    "whatsapp.net"
  )

  /**
   * Lista negra: dominios de phishing CONOCIDOS. Coincide por host exacto o
   * por dominio padre.
   */
  private val BLACKLIST = setOf(
    // Trampas de "vincular WhatsApp"
    "whatsapp-vincular.com", "whatsapp-vincular.net", "vincular-whatsapp.com",
    "vincularwhatsapp.com", "vincular-whatsapp.net", "whatsapp-vinculacion.com",
    "whatsapp-vinculation.com",
    // Soporte / seguridad falsos
    "whatsapp-soporte.com", "whatsapp-soporte.net", "soporte-whatsapp.com",
    "whatsapp-seguridad.com", "whatsapp-seguridad.net", "seguridad-whatsapp.com",
    // Verificacion / login falsos
    "whatsapp-verificacion.com", "verificacion-whatsapp.com", "whatsapp-verification.com",
    "verification-whatsapp.com", "whatsapp-login.com", "login-whatsapp.com",
    // Sesion
    "whatsapp-sesion.com", "whatsapp-session.com", "", "",
    "wsp-verificacion.com", "",
    // Variantes con "wa"
    "wa-vincular.com", "vincular-wa.com", "wa-verificacion.com",
    "", "",
    // Cebos de regalo / premio
    "whatsapp-gift.com", "whatsapp-regalo.com", "whatsapp-premio.com",
    "whatsapp-sorteo.com", "whatsapp-cuenta.com",
    // Varios
    "whatsapp-desbloqueo.com", "whatsapp-apelacion.com",
    "meta-whatsapp-verificacion.com", "whatsappbusiness-login.com",
    "whatsappweb-login.com"
  )

  /** Subcadenas que delatan intento de suplantacion de la marca. */
  private val BRAND_MARKERS = listOf(
    "whatsapp", "whatsap", "whatssapp", "whatssap", "whatzapp", "whatzap",
    "watsapp", "watsap", "wattsapp"
  )

  /** Palabras-cebo tipicas de la trampa de "vinculacion". */
  private val LURE_WORDS = listOf(
    "vincular", "vinculacion", "vinculation", "vinculate",
    "verificacion", "verification", "verificar", "login", "iniciar",
    "sesion", "session", "soporte", "support", "seguridad", "security",
    "cuenta", "account", "regalo", "premio", "gift", "sorteo", "gratis",
    "desbloqueo", "unlock", "apelacion", "appeal", "recuperar", "recovery",
    "codigo", "code", "enlace", "link", "actualizar", "update"
  )

  private val WSP_TOKEN = Regex("(^|[.-])wsp([.-]|$)")

  private val WA_TOKEN = Regex("(^|[.-])wa([.-]|$)")

  /**
   * Evalua un [rawDomain] y devuelve si debe bloquearse.
   */
  fun evaluate(rawDomain: String): BlockDecision {
    val domain = normalize(rawDomain)
    if (domain.isEmpty()) return BlockDecision.ALLOWED

    // 1) Whitelist duro: los dominios oficiales jamas se bloquean.
    if (isOfficial(domain)) return BlockDecision.ALLOWED

    // 2) Lista negra por host exacto o subdominio de un dominio conocido.
    if (BLACKLIST.any { bad -> domain == bad || domain.endsWith(".$bad") }) {
      return BlockDecision(true, "Dominio en lista negra de phishing")
    }

    // 3) Heuristica de suplantacion de marca SIN parecerse a WhatsApp legit.
    //    3a) Typo de la marca: la palabra oficial aparece distorsionada.
    val letters = compact(domain)      // solo a-z y 0-9
    val leet = deLeet(letters)         // desenmascara 1->l, 0->o, 3->e, ...
    if (BRAND_MARKERS.any { letters.contains(it) || leet.contains(it) }) {
      return BlockDecision(true, "Suplantacion de la marca WhatsApp (typosquatting)")
    }
    //    3b) Patron WSP sobre el dominio normalizado.
    if (WSP_TOKEN.containsMatchIn(domain)) {
      return BlockDecision(true, "Patron de dominio WSP sospechoso")
    }
    //    3c) Una etiqueta WA junto a una palabra-cebo (vincular/login/...).
    //        La palabra-cebo se busca sobre la version compacta o
    //        desofuscada (anti-"vin@cul4r").
    val writesWa = WA_TOKEN.containsMatchIn(domain)
    val hasVincularWord =
      letters.contains("vincular") || letters.contains("vinculacion") ||
        letters.contains("vinculate") || leet.contains("vincular")
    val lure = LURE_WORDS.firstOrNull { letters.contains(it) || leet.contains(it) }

    if (hasVincularWord && writesWa) {
      return BlockDecision(true, "Trampa de vinculacion de WhatsApp")
    }
    if (lure != null && writesWa) {
      return BlockDecision(true, "Anzuelo de credenciales con etiqueta WA")
    }

    return BlockDecision.ALLOWED
  }

  fun isOfficial(domain: String): Boolean {
    val d = normalize(domain)
    return OFFICIAL_DOMAINS.any { ok -> d == ok || d.endsWith(".$ok") }
  }

  /** Recorta y pasa a minusculas, para comparar consistente. */
  private fun normalize(rawDomain: String): String =
    rawDomain.trim().trimEnd('.').lowercase(Locale.US)

  /** Deja solo [a-z0-9]: neutraliza separadores usados para esquivar el match
   *  (p. ej. "what.sapp" o "what-sap" se compactan a "whatsapp"). */
  private fun compact(domain: String): String =
    domain.filter { it in 'a'..'z' || it in '0'..'9' }

  /**
   * Desenmascara sustituciones tipo leetspeak para detectar marcas escritas
   * con trucos MANTENIENDO la cantidad de letras (no es una reduccion al
   * esqueleto: solo traduce cada caracter camuflado a su equivalente).
   *   1 -> l, 3 -> e, 0 -> o, $ -> s, 4 -> a, 7 -> t, 5 -> s, @ -> a
   */
  private fun deLeet(value: String): String {
    val out = StringBuilder(value.length)
    for (c in value) {
      out.append(
        when (c) {
          '1' -> 'l'
          '0' -> 'o'
          '3' -> 'e'
          '5' -> 's'
          '7' -> 't'
          '4' -> 'a'
          '@' -> 'a'
          '$' -> 's'
          else -> c
        }
      )
    }
    return out.toString()
  }
}
