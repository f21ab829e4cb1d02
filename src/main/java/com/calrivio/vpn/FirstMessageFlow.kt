/*
 * Turns a flow of message lists into a flow of each list's first message or null, wrapping every
 * collector in FirstMessageCollector.
 */
package com.calrivio.vpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FirstMessageFlow(
    private val source: Flow<List<AdminCardMessage>>
) : Flow<AdminCardMessage?> {
    override suspend fun collect(collector: FlowCollector<AdminCardMessage?>) {
        source.collect(FirstMessageCollector(collector))
    }
}
