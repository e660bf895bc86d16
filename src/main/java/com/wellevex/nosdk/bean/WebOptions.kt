/*
 * Carries the settings for a web view screen and makes them Parcelable so they can be passed
 * between Android components. writeToParcel stores the url as a string, then each flag as the int
 * 1 or 0, with safeInset last. The Parcel constructor and readFromParcel read the same fields back
 * in the same order. CREATOR lets the framework rebuild instances through that constructor.
 */
package com.wellevex.nosdk.bean

import android.os.Parcel
import android.os.Parcelable

data class WebOptions(
    var url: String = "",
    var webCancelable: Boolean = false,
    var hideBottomBar: Boolean = false,
    var enableBackButton: Boolean = true,
    var enableForwardButton: Boolean = true,
    var enableRefreshButton: Boolean = true,
    var enableCloseButton: Boolean = true,
    var disableBackKeyEvent: Boolean = false,
    var safeInset: Int = 0
) : Parcelable {

    /**
     * The read order must match writeToParcel exactly, because a Parcel is read sequentially and
     * any other order would assign values to the wrong properties. A null url becomes the text
     * "null" through toString().
     */
    constructor(source: Parcel) : this(
        url = source.readString().toString(),
        webCancelable = source.readInt() == 1,
        hideBottomBar = source.readInt() == 1,
        enableBackButton = source.readInt() == 1,
        enableForwardButton = source.readInt() == 1,
        enableRefreshButton = source.readInt() == 1,
        enableCloseButton = source.readInt() == 1,
        disableBackKeyEvent = source.readInt() == 1,
        safeInset = source.readInt()
    )

    /**
     * Overwrites this instance in place from the Parcel, using the same field order as the
     * constructor.
     */
    fun readFromParcel(dest: Parcel) {
        url = dest.readString().toString()
        webCancelable = dest.readInt() == 1
        hideBottomBar = dest.readInt() == 1
        enableBackButton = dest.readInt() == 1
        enableForwardButton = dest.readInt() == 1
        enableRefreshButton = dest.readInt() == 1
        enableCloseButton = dest.readInt() == 1
        disableBackKeyEvent = dest.readInt() == 1
        safeInset = dest.readInt()
    }

    /**
     * The url is left out of this string.
     */
    override fun toString(): String =
        "WebOptions(webCancelable=$webCancelable, hideBottomBar=$hideBottomBar, " +
                "enableBackButton=$enableBackButton, enableForwardButton=$enableForwardButton, " +
                "enableRefreshButton=$enableRefreshButton, enableCloseButton=$enableCloseButton, " +
                "disableBackKeyEvent=$disableBackKeyEvent, safeInset=$safeInset)"


    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(url)
        writeInt(if(webCancelable) 1 else 0)
        writeInt(if(hideBottomBar) 1 else 0)
        writeInt(if(enableBackButton) 1 else 0)
        writeInt(if(enableForwardButton) 1 else 0)
        writeInt(if(enableRefreshButton) 1 else 0)
        writeInt(if(enableCloseButton) 1 else 0)
        writeInt(if(disableBackKeyEvent) 1 else 0)
        writeInt(safeInset)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebOptions> = object : Parcelable.Creator<WebOptions> {
            override fun createFromParcel(source: Parcel): WebOptions = WebOptions(source)
            override fun newArray(size: Int): Array<WebOptions?> = arrayOfNulls(size)
        }
    }
}
