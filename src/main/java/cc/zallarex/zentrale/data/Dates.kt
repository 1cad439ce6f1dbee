/*
 * Compares tasks' plain ISO dates with the device's current date and formats them with German
 * names. Every helper goes through parse(), so empty or invalid text yields an empty string, null
 * or false.
 */
package cc.zallarex.zentrale.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Datums-Logik für Aufgaben ohne Uhrzeit. "due" ist ein ISO-Datum (YYYY-MM-DD) oder leer.
object Dates {
    private val de = Locale.GERMANY
    fun today(): String = LocalDate.now().toString()

    fun parse(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()

    // Menschenlesbare Kurzform
    fun label(s: String): String {
        val date = parse(s) ?: return ""
        val today = LocalDate.now()
        // The order of these checks matters. Past dates come first, then today, then tomorrow.
        // Dates two to six days ahead show the weekday name: if today is Monday and the task is
        // due Thursday, the label is "Donnerstag". Dates seven or more days ahead show the short
        // weekday, day and month.
        return when {
            date.isBefore(today) -> "Neu planen"      // überfällig
            date == today -> "Heute"
            date == today.plusDays(1) -> "Morgen"
            date.isBefore(today.plusDays(7)) -> date.format(DateTimeFormatter.ofPattern("EEEE", de))
            else -> date.format(DateTimeFormatter.ofPattern("EE d. MMM", de))
        }
    }

    // Überschrift mit dem heutigen Datum
    fun headline(): String =
        LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", de))

    // Fällig (heute oder überfällig)?
    fun isDue(s: String): Boolean = parse(s)?.let { !it.isAfter(LocalDate.now()) } ?: false

    // Ganz knappe Form (z. B. "12.6.").
    fun short(s: String): String {
        val date = parse(s) ?: return ""
        return date.format(DateTimeFormatter.ofPattern("d.M.", de)).orEmpty()
    }

    // Tage bis zum Stichtag (negativ = überfällig), null wenn kein Datum.
    fun daysLeft(s: String): Long? = parse(s)?.let {
        java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), it)
    }
}
