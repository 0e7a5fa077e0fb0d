package entity

/**
 * A row of a list that mixes kinds of rows; the type tells the adapter which kind it is.
 */
interface ItemEntity {
    fun getItemType(): Int
}
