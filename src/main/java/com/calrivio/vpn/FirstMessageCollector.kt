/*
 * Forwards each emitted message list downstream as its first element, or null when the list is
 * empty.
 */
package com.calrivio.vpn

import kotlinx.coroutines.flow.FlowCollector

internal class FirstMessageCollector(
    private val collector: FlowCollector<AdminCardMessage?>
) : FlowCollector<List<AdminCardMessage>> {
    override suspend fun emit(value: List<AdminCardMessage>) {
        collector.emit(value.firstOrNull())
    }
}
