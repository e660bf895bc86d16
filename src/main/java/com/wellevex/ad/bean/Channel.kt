package com.wellevex.ad.bean

/**
 * Each mediation platform's own ad channel, as named in the server config's adsChannels lists.
 */
enum class Channel(val value: String) {
    Google("google"),
    Applovin("applovin"),
    IronSource("ironsource"),
}
