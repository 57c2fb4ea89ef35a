// Stand-in for the device's VpnService.Builder: under Robolectric, the String overload of addAddress
// throws NoSuchMethodError (Android's numeric address parser is not in the JVM), so it is routed to
// the InetAddress overload. establish() records the VPN asked for and, as the framework does here,
// gives no interface.
// Registered for the tests and the start command in src/test/resources/robolectric.properties.
package com.garmevan.accelerator.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor

import java.net.InetAddress

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        established += builder
        return null
    }

    companion object {
        /** Every builder whose VPN the app asked for, oldest first; a test clears it. */
        val established = mutableListOf<VpnService.Builder>()
    }
}
