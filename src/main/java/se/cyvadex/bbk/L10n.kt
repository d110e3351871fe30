/*
 * Turns English UI text into the language held in `language`, using the English string itself as
 * the key, so English needs no table. `language` is Compose mutable state, so UI that calls `tr`
 * during composition reads it and is recomposed when it is set. Its first value comes from
 * `defaultLanguage()` when the object is first initialized. The format overload translates the
 * template first and then fills in its arguments, so a Swedish template must keep the English
 * placeholders.
 */
package se.cyvadex.bbk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Lightweight key-based localization. The English text is the lookup key and the
 * default; Swedish translations are looked up at runtime from this table.
 */
object L10n {

    /**
     * Name for the language setting. As a `const val` it is inlined as a string literal wherever
     * it is used.
     */
    const val KEY = "appLanguage"

    /** "sv" or "en". */
    var language by mutableStateOf(defaultLanguage())

    /**
     * Reduces the device locale to one of the two supported codes. Any locale that is not Swedish
     * falls back to English; for example, "de" or "fi" gives "en".
     */
    fun defaultLanguage(): String {
        // `Locale.getDefault()` is read on each call, so the result follows the locale current at
        // that moment. `language` is the lowercase ISO 639 code, so Swedish in Sweden and Swedish
        // in Finland both give "sv".
        val device = Locale.getDefault().language
        // Only the language part is checked, never the region, so every Swedish variant maps to
        // "sv".
        return if (device.startsWith("sv")) "sv" else "en"
    }

    /**
     * Keys must match the text passed to `tr` exactly, including case and punctuation, so "Good"
     * and "good" are separate entries. Entries whose text is the same in both languages, such as
     * "Version", give the same result as having no entry. Templates used with the vararg `tr` must
     * keep the same number and order of `%s` placeholders. For example, "Approved: %s · Good: %s ·
     * Max: %s Mbit/s" takes three arguments in both languages.
     */
    private val swedish: Map<String, String> = mapOf(
        // General
        "Acceptable" to "Godtagbar",
        "Advanced" to "Avancerat",
        "Advanced mode" to "Avancerat läge",
        "Appearance" to "Utseende",
        "Cancel" to "Avbryt",
        "Choose a subscription to compare your result." to "Välj abonnemang för att jämföra ditt resultat.",
        "Connection" to "Anslutning",
        "Connection type" to "Uppkopplingstyp",
        "Dark" to "Mörkt",
        "Date" to "Datum",
        "Delete" to "Radera",
        "Delete history" to "Radera historik",
        "Delete history?" to "Radera historik?",
        "Detecting network..." to "Detekterar nätverk…",
        "Download" to "Nedladdning",
        "English" to "Engelska",
        "Evaluation" to "Utvärdering",
        "Excellent" to "Utmärkt",
        "Good" to "Bra",
        "History" to "Historik",
        "Help" to "Hjälp",
        "IP address" to "IP-adress",
        "IP type" to "IP-typ",
        "Identification code" to "Identifikationskod",
        "Language" to "Språk",
        "Latency" to "Svarstid",
        "Light" to "Ljust",
        "Map" to "Karta",
        "Measure" to "Mät",
        "Measure again" to "Mät igen!",
        "Measurement over mobile network" to "Mätning över mobilnät",
        "Measurement result" to "Mätresultat",
        "Measurement server" to "Mätserver",
        "Network" to "Nätverk",
        "Network cable" to "Nätverkskabel",
        "No internet connection" to "Ingen internetanslutning",
        "No measurements yet" to "Inga mätningar ännu",
        "Operator" to "Operatör",
        "Poor" to "Dålig",
        "Privacy policy" to "Integritetspolicy",
        "Protocol" to "Protokoll",
        "Provider" to "Leverantör",
        "Rating" to "Betyg",
        "Report a problem" to "Rapportera fel",
        "Restore" to "Återställ",
        "Restore history" to "Återställ historik",
        "Settings" to "Inställningar",
        "Simple mode" to "Enkelt läge",
        "Speed" to "Hastighet",
        "Start measurement" to "Starta mätning!",
        "Swedish" to "Svenska",
        "System" to "Standard",
        "Terms of service" to "Avtalsvillkor",
        "Try again" to "Försök igen",
        "Upload" to "Uppladdning",
        "Warn before measuring on cellular" to "Varna vid mobildata",
        "Yes, I agree" to "Ja, jag godkänner",
        "All your measurement history will be deleted and a new meter ID generated. This cannot be undone." to "All din mäthistorik raderas och ett nytt mätar-ID genereras. Åtgärden kan inte ångras.",
        "Approved: %s · Good: %s · Max: %s Mbit/s" to "Godkänt: %s · Bra: %s · Max: %s Mbit/s",
        "Bredbandskollen is a service from Internetstiftelsen" to "Bredbandskollen är en tjänst från Internetstiftelsen",
        "Bredbandskollen is provided by Internetstiftelsen and is a tool for measuring your broadband speed." to "Bredbandskollen tillhandahålls av Internetstiftelsen och är ett verktyg för att mäta din bredbandshastighet.",
        "By continuing and starting a measurement you accept the Bredbandskollen terms of service and confirm that you have read the privacy policy." to "Genom att gå vidare och starta en mätning godkänner du avtalsvillkoren för Bredbandskollen och intygar att du har tagit del av integritetspolicyn.",
        "Could not connect. Try again." to "Kunde inte ansluta. Försök igen.",
        "Internetstiftelsen is responsible, under applicable data protection law, for the personal data processed in Bredbandskollen. When you run a measurement, Internetstiftelsen processes IP addresses, identification code and location data." to "Internetstiftelsen ansvarar enligt gällande dataskyddslagstiftning för de personuppgifter som behandlas i Bredbandskollen. När du gör en mätning behandlar Internetstiftelsen IP-adresser, identifikationskod och positioneringsuppgifter.",
        "No history found for that code" to "Ingen historik hittades för den koden",
        "Select" to "Välj",
        "Select mode" to "Välj läge",
        "Select server" to "Välj server",
        "Something went wrong" to "Något gick fel",
        "That is already your code" to "Det är redan din kod",
        "The ID is used to link your measurements to your profile on Bredbandskollen." to "ID:t används för att koppla ihop dina mätningar med din profil på Bredbandskollen.",
        "The code is too short" to "Koden är för kort",
        "The measurement will use data in the order of your connection speed. Do you want to continue?" to "Mätningen kommer att förbruka data i storleksordningen av din anslutningshastighet. Vill du fortsätta?",
        "Your meter ID" to "Ditt mätar-ID",
        "Your result is" to "Ditt resultat är",
        "acceptable" to "godkänt",
        "good" to "bra",
        "poor" to "dåligt",
        "unknown" to "okänd",
        "The measurement failed (task: %s)" to "Mätningen misslyckades (uppgift: %s)",
        "The network connection was lost during the measurement" to "Nätverksanslutningen tappades under mätningen",
        "Could not fetch measurement server. Try again." to "Kunde inte hämta mätserver. Försök igen.",
        // Results / history / settings
        "Show more" to "Visa fler",
        "Download as JSON" to "Ladda ner som JSON",
        "Download as CSV" to "Ladda ner som CSV",
        "Copy" to "Kopiera",
        "Copy diagnostics" to "Kopiera diagnostik",
        "Version" to "Version",
        "Test mode" to "Testläge",
        "Mobile network" to "Mobilnät",
        "No connection" to "Ingen anslutning",
        "Slow" to "Långsamt",
        "Fast" to "Snabbt",
        "DNSSEC" to "DNSSEC",
        "Closest measurement server" to "Närmaste mätserver",
        "Down" to "Ned",
        "Up" to "Upp",
        "Validating" to "Validerar",
        "Not validating" to "Validerar ej",
    )

    /** Returns the translation of [key] in the current language (falls back to the key). */
    fun tr(key: String): String {
        // Only the exact value "sv" triggers a lookup. "en" or any other string skips the map.
        // Reading `language` here also makes the calling composable depend on it.
        if (language == "sv") {
            // A key with no Swedish entry does not return here; it falls through to the English
            // text. For example, `tr("Save")` with `language = "sv"` returns "Save".
            swedish[key]?.let { return it }
        }
        // This is reached for English, for any language other than "sv", and for untranslated
        // keys, so `tr` never returns null or an empty result for a non-empty key.
        return key
    }

    /** [tr] followed by String.format with [args]. */
    fun tr(key: String, vararg args: Any?): String =
        String.format(tr(key), *args)
}
