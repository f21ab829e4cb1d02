/*
 * Loads tariffs through ApiService and publishes the outcome as a TariffUiState flow that starts
 * at Idle. Each fetchTariffs call launches a coroutine in viewModelScope that sets Loading, then
 * either Success with published, active tariffs ordered by sortOrder, or Error carrying an HTTP
 * code or a connection message.
 */
package com.calrivio.vpn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TariffViewModel : ViewModel() {

    private val apiService: ApiService by lazy { ApiService.create() }

    private val _uiState = MutableStateFlow<TariffUiState>(TariffUiState.Idle)
    val uiState: StateFlow<TariffUiState> = _uiState.asStateFlow()

    fun fetchTariffs() {
        viewModelScope.launch {
            // Set before the request, so observers see Loading even when the call fails
            // immediately.
            _uiState.value = TariffUiState.Loading

            try {
                val response = apiService.getTariffs()

                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // A missing body or null data list yields an empty Success, not an Error.
                    if (responseBody != null && responseBody.data != null) {
                        // Filter active & published tariffs and sort by sort_order
                        val filteredData = responseBody.data
                            .filter { it.isPublishedAndActive() }
                            .sortedBy { it.sortOrder ?: 0 }
                        
                        // Null sortOrder sorts as 0, and sortedBy is stable, so ties keep the
                        // server's order.
                        _uiState.value = TariffUiState.Success(filteredData)
                    } else {
                        _uiState.value = TariffUiState.Success(emptyList())
                    }
                } else {
                    // Non-success HTTP responses append the status code to the message.
                    _uiState.value = TariffUiState.Error("خطا در دریافت اطلاعات از سرور (${response.code()})")
                }
            } catch (e: Exception) {
                // Any exception from the request or parsing ends in this same fixed message.
                _uiState.value = TariffUiState.Error("ارتباط با سرور برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کنید.")
            }
        }
    }
}
