/*
 * Checks IPv6 reachability through model.probeUrl; cacheBuster makes each request URL distinct.
 */
package se.cyvadex.bbk

internal fun probeIpv6(model: BbkViewModel, cacheBuster: Long): Boolean =
    model.probeUrl("https://ipv6.measure.example/1x1pixel.jpg?t=$cacheBuster")
