package com.telrolin.guardian.screens

private object DefaultItemKey : (Any?) -> Void? {
    /**
     * Returns null for every item, so no key is supplied.
     */
    override fun invoke(it: Any?): Void? = null
}
