// Stand-in for the list adapter library's item of a list that mixes kinds of rows (com.chad.library,
// not served): the type tells the adapter which kind of row it is.
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    fun getItemType(): Int
}
