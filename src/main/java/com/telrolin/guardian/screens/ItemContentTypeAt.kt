package com.telrolin.guardian.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index lookup as ItemKeyAt, but returns the item's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
