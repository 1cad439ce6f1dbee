/*
 * Holds one person of the project plan with key and display name, filled by the sync.
 */
package cc.zallarex.zentrale.data

data class Person(val key: String, val name: String)
