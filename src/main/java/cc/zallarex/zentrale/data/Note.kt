package cc.zallarex.zentrale.data

/** Nachtrag zu einem Eintrag. */
data class Note(val text: String, val at: Long = System.currentTimeMillis())
