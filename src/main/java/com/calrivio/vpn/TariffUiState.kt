/*
 * Four states TariffViewModel publishes while fetching tariffs: idle, loading, list, or error
 * message.
 */
package com.calrivio.vpn

sealed class TariffUiState {
    object Idle : TariffUiState()
    object Loading : TariffUiState()
    data class Success(val tariffs: List<Tariff>) : TariffUiState()
    data class Error(val message: String) : TariffUiState()
}
