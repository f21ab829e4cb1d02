package com.calrivio.vpn

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object NoKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
