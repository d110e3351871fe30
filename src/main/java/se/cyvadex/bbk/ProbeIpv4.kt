package se.cyvadex.bbk

// Reachability check of the IPv4-only pixel; the cache buster keeps the request uncached.
internal fun probeIpv4(model: BbkViewModel, cacheBuster: Long): Boolean =
    model.probeUrl("https://ipv4.measure.example/1x1pixel.jpg?t=$cacheBuster")
