/*
 * Reads an OpenVPN profile from the app assets and uses it in three ways: connectVPN reads it and
 * starts the service, buildConfig puts credentials inline, and startVPN logs a masked copy. Each
 * call reopens the asset, and only connectVPN catches a failed read.
 */
package com.calrivio.vpn

import android.content.Context
import android.content.Intent
import android.util.Log

import kotlin.io.readText
import kotlin.io.use

class OpenVpnManager(private val context: Context) {

    fun readOvpnFile(): String {
        val inputStream = context.assets.open("hefavpn.ovpn")
        return inputStream.bufferedReader().use { it.readText() }
    }

    fun connectVPN() {

        try {
            readOvpnFile()

            Log.d("HefaVPN", "Starting OpenVPN...")


            val intent = Intent(context, HefaVpnService::class.java)

            context.startService(intent)


        } catch (e: Exception) {
            Log.e("HefaVPN", "VPN Error: ${e.message}")
        }
    }

    fun buildConfig(username: String, password: String): String {
        val base = readOvpnFile()

        // Every occurrence of the directive is replaced, and a profile without it comes back
        // unchanged; trimIndent drops the raw string's leading and trailing blank lines and its
        // shared indent.
        return base.replace(
            "auth-user-pass",
            """
        auth-user-pass
        <auth-user-pass>
        $username
        $password
        </auth-user-pass>
        """.trimIndent()
        )
    }

    fun startVPN(username: String, password: String) {
        val base = readOvpnFile()

        // The password is masked so it never reaches the log
        val config = base.replace(
            "auth-user-pass",
            "auth-user-pass\n<auth-user-pass>\n$username\n****\n</auth-user-pass>"
        )

        Log.d("HefaVPN", config)
    }

    fun stopVPN() {
        Log.d("HefaVPN", "VPN STOP")
    }
}
