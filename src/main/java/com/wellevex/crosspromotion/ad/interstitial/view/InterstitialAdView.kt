package com.wellevex.crosspromotion.ad.interstitial.view

/**
 * The interstitial view as InterstitialAdLoader holds it: the same contract as AdContainer.
 */
typealias InterstitialAdView = AdContainer
