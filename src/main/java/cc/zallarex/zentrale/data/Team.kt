/*
 * Holds a team with its key, name and member list, filled by the sync.
 */
package cc.zallarex.zentrale.data

data class Team(val key: String, val name: String, val members: List<String>)
