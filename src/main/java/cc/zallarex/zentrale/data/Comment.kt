/*
 * Holds one comment's author, text and timestamp string.
 */
package cc.zallarex.zentrale.data

data class Comment(val author: String, val text: String, val at: String)
