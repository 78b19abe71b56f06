package cn.galnevia.app.ui.rides

/** Maps an index to the key of items[index]. */
class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * index must lie within items, otherwise an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
