/*
 * Marks AdContainer implementations that present H5 ads, such as H5AdDialog.
 */
package com.wellevex.crosspromotion.ad.h5.view

import com.wellevex.crosspromotion.ad.AdContainer

internal interface H5AdContainer : AdContainer
