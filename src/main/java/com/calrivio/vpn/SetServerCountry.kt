/*
 * Publishes the GeoIP country, null included, as the view model's server country.
 */
package com.calrivio.vpn

internal fun VpnViewModel.setServerCountry(geoIpCountry: String?) {
    _serverCountry.value = geoIpCountry
}
