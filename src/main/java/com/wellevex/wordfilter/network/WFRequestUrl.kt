/*
 * Holds a changeable base address, and the check URL is rebuilt from it on every read.
 */
package com.wellevex.wordfilter.network

object WFRequestUrl {
    
    @JvmStatic
    var baseUrl = "https://gate.example"
    
    val sensitivesUrl: String
        @JvmStatic
        get() {
            return "$baseUrl/filter/version/check"
        }
    
}
