package com.calrivio.vpn

/**
 * Returns null for every item, so all items share one (null) content type.
 */
object NoContentTypeFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
