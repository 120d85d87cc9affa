/*
 * Keeps record items in a shared list and a name-keyed map, filled together through one private
 * add method.
 */
package com.obvotia.bluebird.ui.record.record_item

import java.io.File

object RecordElement {

    val ITEMS: MutableList<RecordItem> = ArrayList()
    val ITEM_MAP: MutableMap<String, RecordItem> = HashMap()

    private fun addItem(item: RecordItem) {
        ITEMS.add(item)
        // A repeated name replaces the earlier map entry, while the list keeps both items.
        ITEM_MAP[item.name] = item
    }

    data class RecordItem(var file: File, var name: String, val date: String, val size: Int, val frequency: Int) {
        override fun toString(): String = name
    }
}
