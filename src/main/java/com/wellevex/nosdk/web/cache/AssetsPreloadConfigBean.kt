package com.wellevex.nosdk.web.cache

/**
 * One entry of the preset web resources (assets omniweb/preload/sdk/preload_config.json): the page
 * it serves, its zip in that folder, and the config URL that later updates it.
 */
class AssetsPreloadConfigBean {
    var webUrl: String = ""
    var source: String = ""
    var preloadUrl: String = ""

    override fun toString(): String = "AssetsPreloadConfigBean(webUrl=$webUrl, source=$source, preloadUrl=$preloadUrl)"
}
