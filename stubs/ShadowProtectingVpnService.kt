/*
 * Stand-in for VpnService.protect(DatagramSocket), which needs the phone's network stack
 * (Robolectric throws NoSuchMethodError there). There is no tun to escape here, so every socket is
 * protected. Extends Robolectric's own shadow to keep its prepare() and protect(Socket).
 */
package com.solvalor.whatsapp.stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
