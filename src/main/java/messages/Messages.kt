/*
 * Maps an error index to message text; any unlisted index gives "Unknown error".
 */
package messages

object Messages {
    fun errorMessage(index: Int): String = when (index) {
        2 -> "The user identifier is empty"
        8 -> "There is no configuration for this orientation"
        else -> "Unknown error"
    }
}
