package com.wellevex.ad.bean

/**
 * The reward a rewarded ad gave: its type and amount.
 */
class WellevexRewardItem(val type: String, val amount: Int) {
    override fun toString(): String = "WellevexRewardItem(type='$type', amount=$amount)"
}
