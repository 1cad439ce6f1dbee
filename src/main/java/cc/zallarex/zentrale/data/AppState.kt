/*
 * Holds the app's whole working state as one immutable snapshot and derives the current user,
 * visible tasks and display names from it.
 */
package cc.zallarex.zentrale.data

/** Kompletter Arbeits-Zustand der App. */
data class AppState(
    val entries: List<Entry> = emptyList(),
    val projects: List<Project> = emptyList(),
    val cc: List<CcTask> = emptyList(),
    val ccMe: String = "",
    val ccMeOverride: String = "",
    val people: List<Person> = emptyList(),
    val teams: List<Team> = emptyList(),
    val showTeam: Boolean = false,
    val ops: List<Op> = emptyList(),
    val lastSync: Long = 0,
    val syncMsg: String = "",
    val syncOk: Boolean = true,
    val nextTemp: Int = -1,
    val cardcircle: CardCircleCheck = CardCircleCheck(),
) {
    val me: String get() = if (ccMeOverride.isNotBlank()) ccMeOverride else ccMe
    val myTeams: List<String> get() = teams.filter { me.isNotBlank() && it.members.contains(me) }.map { it.key }

    /** Sichtbare CardCircle-Aufgaben: eigene, Team-Aufgaben und lokal angelegte (negative IDs). */
    fun ccVisible(): List<CcTask> = cc.filter {
        // With team view on or no known user, every task shows; otherwise a task shows if it is
        // mine, owned by "team", local, or unowned in one of my teams.
        showTeam || me.isBlank() || it.owner == me || it.owner == "team" || it.id < 0 ||
            (it.owner.isBlank() && myTeams.contains(it.team))
    }

    fun personName(key: String) = people.firstOrNull { it.key == key }?.name ?: key
    fun teamName(key: String) = teams.firstOrNull { it.key == key }?.name ?: key
    /**
     * Unlike person and team names, an unknown project id falls back to "Eingang", not to the raw
     * key.
     */
    fun projectName(id: String): String = when (id) {
        "eingang" -> "Eingang"; "cc" -> "CardCircle"
        else -> projects.firstOrNull { it.id == id }?.name ?: "Eingang"
    }
}

/** Automatische CardCircle-Prüfung: an/aus und wann die letzte fertig wurde (epoch ms, null = nie). */
data class CardCircleCheck(val autoCheck: Boolean = true, val lastCheck: Long? = null)
