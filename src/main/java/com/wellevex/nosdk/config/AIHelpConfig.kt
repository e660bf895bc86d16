package com.wellevex.nosdk.config

/**
 * The AIHelp customer-service settings from the manifest meta-data.
 */
data class AIHelpConfig(val appKey: String, val domain: String, val appId: String)
