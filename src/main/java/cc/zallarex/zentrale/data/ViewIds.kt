/*
 * View ids that Views checks before treating an id as a project.
 */
package cc.zallarex.zentrale.data

/** Spezielle Sichten (neben Projekt-IDs) */
const val F_INBOX = "eingang"
const val F_TODAY = "heute"
const val F_IDEAS = "ideen"
const val F_CC    = "cc"
const val F_ALL   = "alles"
