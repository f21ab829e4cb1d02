/*
 * Turns a per-item content-type lambda into a lookup by index over a fixed list.
 */
package com.calrivio.vpn

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
