/*
 * One tile on the home screen: a view id with its name, colour, open count and urgent count.
 */
package cc.zallarex.zentrale.data

data class Tile(val id: String, val name: String, val color: Long, val open: Int, val urgent: Int)
