package com.wellevex.crosspromotion.bean

/**
 * Result of the init request (ApiUrl.getInitUrl) as InitListener receives it. Nothing in the module
 * reads a field of it.
 */
class InitResultData
