/*
 * Gson request body carrying one device's position, accuracy, provider and capture time, with a
 * consent flag sent alongside.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * capturedAt is a plain String, so the caller sets its format.
 */
data class DeviceLocationRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("consent_granted") val consentGranted: Boolean,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("accuracy") val accuracy: Float,
    @SerializedName("provider") val provider: String,
    @SerializedName("captured_at") val capturedAt: String,
)
