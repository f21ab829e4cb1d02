/*
 * Turns a per-item key lambda into a lookup by index; an out-of-range index throws.
 */
package com.calrivio.vpn

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
