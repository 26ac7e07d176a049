package unnamed

import io.nekohasekai.libbox.StringIterator

object LibboxIterators {
    /**
     * Drains the iterator; null gives an empty list.
     */
    fun toList(iterator: StringIterator?): List<String> {
        val list = ArrayList<String>()
        while (iterator != null && iterator.hasNext()) list.add(iterator.next())
        return list
    }
}
