package com.wellevex.nosdk.web

/**
 * What an OmniWeb page is for: a plain page with the operation bar, or web pay with the pay bar.
 */
enum class OmniWebType {
    DEFAULT,
    PAY
}
