package se.cyvadex.bbk

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves a name to the addresses of one IP family only: IPv6 when [forceIpv6], else IPv4.
 */
class ForcedFamilyDns(private val forceIpv6: Boolean) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).filter { if (forceIpv6) it is Inet6Address else it is Inet4Address }
}
