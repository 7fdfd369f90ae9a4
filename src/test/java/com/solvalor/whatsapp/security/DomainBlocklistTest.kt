/*
 * Checks DomainBlocklist.evaluate against two lists. Official and ordinary names must come back
 * ALLOWED, including mixed case, a trailing dot and the empty string. Each look-alike name must be
 * blocked with the exact reason string mapped to it. Names such as newspaper.com and hawaii.com
 * contain similar letters, so they guard against over-eager matching.
 */
package com.solvalor.whatsapp.security

import org.junit.Assert.assertEquals
import org.junit.Test

class DomainBlocklistTest {

    private fun reasonFor(domain: String) = DomainBlocklist.evaluate(domain).reason

    @Test
    fun officialAndOrdinaryNamesPass() {
        val allowed = listOf(
            "whatsapp.com", "web.whatsapp.com.", "MMG.WhatsApp.NET", "newspaper.com", "hawaii.com",
            "water.org", "example.com", "google.com", "wa.me", "",
        )
        // The domain is the assertion message, so a failure names the input that broke.
        for (domain in allowed) assertEquals(domain, BlockDecision.ALLOWED, DomainBlocklist.evaluate(domain))
    }

    @Test
    fun phishingNamesAreBlockedWithTheirReason() {
        val expected = mapOf(
            "whatsapp-vincular.com" to "Dominio en lista negra de phishing",
            "login.wa-vincular.com." to "Dominio en lista negra de phishing",
            "whatsap-promo.net" to "Suplantacion de la marca WhatsApp (typosquatting)",
            "wh4ts4pp.io" to "Suplantacion de la marca WhatsApp (typosquatting)",
            "wsp-premios.com" to "Patron de dominio WSP sospechoso",
            "promo.wsp.net" to "Patron de dominio WSP sospechoso",
            "wa-vincul4r.net" to "Trampa de vinculacion de WhatsApp",
            "login-wa.net" to "Anzuelo de credenciales con etiqueta WA",
        )
        for ((domain, reason) in expected) assertEquals(domain, reason, reasonFor(domain))
    }
}
