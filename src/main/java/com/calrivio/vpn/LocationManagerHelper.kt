/*
 * Obtains the device position as GpsCoordinates, trying Google Play Services' fused provider first
 * and falling back to the platform LocationManager's GPS and then network providers.
 * getFreshLocation is the suspend entry point: it checks permissions, tries getFusedFreshLocation,
 * and calls getNativeFreshLocation only when that yields null. getNativeFreshLocation shares one
 * 15-second budget between providers through fetchLocationFromProvider. Every fresh fix must pass
 * isLocationValidTime, so a stale or far-future timestamp counts as no result.
 * getLastKnownLocation is a separate, non-suspending path that picks between cached GPS and
 * network fixes with chooseBestLocation.
 */
package com.calrivio.vpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * مدیریت دریافت مکان GPS.
 * اولویت: Fused Location (در صورت نصب GMS) سپس LocationManager سیستم.
 */
object LocationManagerHelper {

    /**
     * Value built from an android Location at each return site; timestamp is Location.time in
     * epoch milliseconds, the time of the fix rather than the time it was read.
     */
    data class GpsCoordinates(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float, // دقت به متر
        val altitude: Double,
        val provider: String,
        val timestamp: Long
    ) {
        /**
         * Latitude and longitude get six decimals and accuracy one; altitude and timestamp are
         * left out. String.format here uses the default locale, so the decimal separator follows
         * the device setting.
         */
        fun getFormattedSummary(): String = buildString {
            append("عرض جغرافیایی: ")
            append(String.format("%.6f", latitude))
            append("\n")
            append("طول جغرافیایی: ")
            append(String.format("%.6f", longitude))
            append("\n")
            append("دقت: ")
            append(String.format("%.1f", accuracy))
            append(" متر")
            append("\n")
            append("منبع: ")
            append(provider)
        }
    }

    /**
     * مکان جدید — Fused Location API (داخل LocationServices GMS). FusedLocationProviderClient نوع داخلی همین سرویس است.
     * اگر Google Play Services نباشد یا خطای قابل ادامه باشد، از LocationManager استفاده میشود.
     */
    suspend fun getFreshLocation(context: Context): GpsCoordinates? {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough to continue. Which one was granted only decides the fused
        // priority.
        if (!fine && !coarse) return null

        // Passing fine as preferFine means callers with only coarse permission request
        // balanced-power accuracy instead of high accuracy.
        val fused = getFusedFreshLocation(context, fine)
        if (fused != null) return fused

        // Reached whenever the fused path gives null: Play Services missing, timeout, a null or
        // stale fix, or any failure.
        return getNativeFreshLocation(context)
    }

    /**
     * The outer try turns errors from the availability check or client creation into null.
     * CancellationException is rethrown so that cancelling the caller stays cancellation instead
     * of becoming a null result.
     */
    private suspend fun getFusedFreshLocation(context: Context, preferFine: Boolean): GpsCoordinates? = try {
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Any status other than SUCCESS skips the fused path entirely, so the native providers are
        // tried.
        if (availability != ConnectionResult.SUCCESS) {
            null
        } else {
            val fusedClient = LocationServices.getFusedLocationProviderClient(context)
            val priority = if (preferFine) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY

            // If 20 seconds pass, the inner block is cancelled, the cancellation handler cancels
            // the token, and the result is null.
            withTimeoutOrNull(20000L) {
                suspendCancellableCoroutine<GpsCoordinates?> { cont ->
                    val cts = CancellationTokenSource()
                    // The handler is registered before the request starts, so a timeout or caller
                    // cancellation also cancels the pending Task through its token.
                    cont.invokeOnCancellation {
                        try { cts.cancel() } catch (_: Exception) {}
                    }
                    try {
                        // Success, failure and synchronous exceptions each resume the
                        // continuation. The isActive checks stop a second resume, or a resume
                        // after cancellation.
                        fusedClient.getCurrentLocation(priority, cts.token)
                            .addOnSuccessListener { location ->
                                if (location == null || !isLocationValidTime(location.time)) {
                                    // A null or stale fix ends the wait at once with null, which
                                    // sends getFreshLocation on to the native fallback.
                                    if (cont.isActive) cont.resume(null)
                                    return@addOnSuccessListener
                                }
                                if (cont.isActive) {
                                    // When Location.provider is null, the provider label comes
                                    // from the requested accuracy: fused-gps for fine,
                                    // fused-network otherwise.
                                    cont.resume(
                                        GpsCoordinates(
                                            latitude = location.latitude,
                                            longitude = location.longitude,
                                            accuracy = location.accuracy,
                                            altitude = location.altitude,
                                            provider = location.provider ?: if (preferFine) "fused-gps" else "fused-network",
                                            timestamp = location.time
                                        )
                                    )
                                }
                            }
                            .addOnFailureListener {
                                if (cont.isActive) cont.resume(null)
                            }
                    } catch (_: SecurityException) {
                        // Covers exceptions thrown synchronously by getCurrentLocation, for
                        // example if permission is revoked between the check and the call.
                        if (cont.isActive) cont.resume(null)
                    } catch (_: Exception) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    private suspend fun getNativeFreshLocation(context: Context): GpsCoordinates? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // An exception while querying a provider's state is treated as that provider being
        // disabled.
        val isGpsEnabled = try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) {
            false
        }
        val isNetEnabled = try {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) {
            false
        }
        // With both providers off, null is returned right away instead of waiting for a timeout.
        if (!isGpsEnabled && !isNetEnabled) return null

        return try {
            withTimeoutOrNull(15000L) {
                // The deadline matches the outer timeout, so network gets only what GPS left.
                // Example: GPS spends 12,000 ms and returns null, so network is given about 3,000
                // ms.
                val overallDeadline = System.currentTimeMillis() + 15000L

                if (isGpsEnabled) {
                    val remainingMs = overallDeadline - System.currentTimeMillis()
                    if (remainingMs > 0) {
                        // A non-null fix leaves the timeout block early through the labelled
                        // return. A null result falls through to the network provider.
                        fetchLocationFromProvider(context, locationManager, LocationManager.GPS_PROVIDER, remainingMs)
                            ?.let { return@withTimeoutOrNull it }
                    }
                }
                if (isNetEnabled) {
                    val remainingMs = overallDeadline - System.currentTimeMillis()
                    if (remainingMs > 0) {
                        fetchLocationFromProvider(context, locationManager, LocationManager.NETWORK_PROVIDER, remainingMs)
                            ?.let { return@withTimeoutOrNull it }
                    }
                }
                // Neither provider produced a valid fix within the budget.
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Does a one-shot read from a single named provider, limited by timeoutMs. The API level
     * decides between getCurrentLocation and a temporary update listener.
     */
    private suspend fun fetchLocationFromProvider(
        context: Context,
        locationManager: LocationManager,
        provider: String,
        timeoutMs: Long
    ): GpsCoordinates? {
        // A budget that is zero or negative returns null without starting a request.
        if (timeoutMs <= 0L) return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<GpsCoordinates?> { cont ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above, the platform's one-shot getCurrentLocation is used. The
                    // CancellationSignal lets a timeout stop the request, and the callback runs on
                    // the main executor.
                    val cancellationSignal = CancellationSignal()
                    cont.invokeOnCancellation {
                        try { cancellationSignal.cancel() } catch (_: Exception) {}
                    }
                    try {
                        locationManager.getCurrentLocation(
                            provider,
                            cancellationSignal,
                            context.mainExecutor
                        ) { location ->
                            if (location == null || !isLocationValidTime(location.time)) {
                                // Here a null or stale fix ends the wait immediately with null.
                                if (cont.isActive) cont.resume(null)
                                return@getCurrentLocation
                            }
                            if (cont.isActive) {
                                cont.resume(
                                    GpsCoordinates(
                                        latitude = location.latitude,
                                        longitude = location.longitude,
                                        accuracy = location.accuracy,
                                        altitude = location.altitude,
                                        provider = location.provider ?: provider,
                                        timestamp = location.time
                                    )
                                )
                            }
                        }
                    } catch (_: SecurityException) {
                        if (cont.isActive) cont.resume(null)
                    } catch (_: Exception) {
                        if (cont.isActive) cont.resume(null)
                    }
                } else {
                    // API < 30: local var so it stays in scope for callbacks
                    var locationListener: LocationListener? = null

                    // Runs on every exit: the first valid fix, cancellation or timeout, and a
                    // failed request. This keeps the listener from getting updates after the wait
                    // ends.
                    fun cleanup() {
                        locationListener?.let {
                            try { locationManager.removeUpdates(it) } catch (_: Exception) {}
                        }
                    }

                    // The listener is assigned after cleanup is declared. cleanup reads the
                    // variable when it runs, so it sees this listener.
                    locationListener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Unlike the API 30 path, a stale update is ignored and the listener
                            // keeps waiting for the next one until the timeout.
                            if (!isLocationValidTime(location.time)) return
                            cleanup()
                            if (cont.isActive) {
                                cont.resume(
                                    GpsCoordinates(
                                        latitude = location.latitude,
                                        longitude = location.longitude,
                                        accuracy = location.accuracy,
                                        altitude = location.altitude,
                                        provider = location.provider ?: provider,
                                        timestamp = location.time
                                    )
                                )
                            }
                        }
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }

                    // A timeout from withTimeoutOrNull cancels this continuation, and the listener
                    // is removed here.
                    cont.invokeOnCancellation { cleanup() }

                    try {
                        // A minimum time of 0 and a minimum distance of 0 ask for updates as often
                        // as the provider gives them. Callbacks run on the main looper.
                        locationManager.requestLocationUpdates(
                            provider, 0L, 0f,
                            locationListener,
                            Looper.getMainLooper()
                        )
                    } catch (_: SecurityException) {
                        cleanup()
                        if (cont.isActive) cont.resume(null)
                    } catch (_: Exception) {
                        cleanup()
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }
    }

    /** بررسی تازگی زمان مکان: حداکثر 1 دقیقه قدیمی و حداکثر 2 دقیقه در آینده */
    private fun isLocationValidTime(locationTime: Long): Boolean {
        // Zero or negative times are rejected before the window check.
        if (locationTime <= 0L) return false
        val now = System.currentTimeMillis()
        val maxAgeMs = 60_000L
        val maxFutureMs = 120_000L
        // Example: with now = 1,000,000, times from 940,000 through 1,120,000 are accepted.
        return locationTime >= (now - maxAgeMs) && locationTime <= (now + maxFutureMs)
    }

    /**
     * Reads cached fixes without waiting and does not check freshness, so a fix of any age can be
     * returned.
     */
    fun getLastKnownLocation(context: Context): GpsCoordinates? {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        return try {
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // This return leaves the whole function with null, from inside the try.
            if (!isGpsEnabled && !isNetEnabled) return null

            val gpsLocation = if (isGpsEnabled) {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else null

            val netLocation = if (isNetEnabled) {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else null

            // The GPS fix is passed as loc1, so it wins ties and close calls in
            // chooseBestLocation.
            val bestLocation = chooseBestLocation(gpsLocation, netLocation) ?: return null

            GpsCoordinates(
                latitude = bestLocation.latitude,
                longitude = bestLocation.longitude,
                accuracy = bestLocation.accuracy,
                altitude = bestLocation.altitude,
                provider = bestLocation.provider ?: "unknown",
                timestamp = bestLocation.time
            )
        } catch (_: SecurityException) {
            // Permission revoked while reading cached fixes gives null, like any other failure.
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A fix more than two minutes newer wins outright. Otherwise loc1 wins if it is more accurate,
     * or if it is newer and less than about 201 m less accurate. Example: loc1 at 100,000 ms with
     * 30 m, loc2 at 50,000 ms with 10 m gives diff 50,000 and delta 20, so loc1 wins. With loc1 at
     * 250 m the delta is 240, so loc2 wins.
     */
    private fun chooseBestLocation(loc1: Location?, loc2: Location?): Location? {
        if (loc1 == null) return loc2
        if (loc2 == null) return loc1

        val diff = loc1.time - loc2.time
        val twoMin = 2 * 60 * 1000L
        // accuracy difference truncated to whole metres
        val accuracyDelta = (loc1.accuracy - loc2.accuracy).toInt()

        return when {
            diff > twoMin -> loc1
            diff < -twoMin -> loc2
            // Because of truncation, a loc1 less than 1 m more accurate gives delta 0. That does
            // not count as more accurate here.
            accuracyDelta < 0 -> loc1
            diff > 0 && accuracyDelta <= 200 -> loc1
            else -> loc2
        }
    }
}
