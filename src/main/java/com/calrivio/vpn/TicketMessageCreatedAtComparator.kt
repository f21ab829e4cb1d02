/*
 * Orders values by TicketMessage createdAt, with nulls first; each argument must be a
 * TicketMessage, or the cast throws.
 */
package com.calrivio.vpn

import kotlin.comparisons.compareValues

class TicketMessageCreatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TicketMessage).createdAt, (b as TicketMessage).createdAt)
}
