/*
 * Parses OpenVPN config text into a single shared VpnProfile, which OpenVpn reads through
 * getProfile.
 */
package com.rentenix.openvpn

import com.rentenix.openvpn.core.ConfigParser
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader

object ProfileLoader {

    private var profile: VpnProfile? = null

    @JvmStatic
    fun loadProfile(config: String) {
        val inputStream = ByteArrayInputStream(config.toByteArray())
        val isr = InputStreamReader(inputStream)
        val cp = ConfigParser()
        var vpnProfile: VpnProfile? = null
        try {
            cp.parseConfig(isr)
            isr.close()

            vpnProfile = cp.convertProfile()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ConfigParser.ConfigParseError) {
            e.printStackTrace()
        }
        // A failed parse leaves vpnProfile null, so this clears any profile loaded earlier.
        this.profile = vpnProfile
    }

    fun getProfile(): VpnProfile? {
        return profile
    }
}
