/*
 * Parcelable holder for a web URL plus two boolean switches. The URL is written as a string and
 * each switch as an int (1 true, 0 false), and CREATOR reads them back in that same order.
 */
package com.wellevex.nosdk.web

import android.os.Parcel
import android.os.Parcelable

data class OmniUrl(
    var url: String,
    var enableWebInterceptorRequest: Boolean = false,
    var appendAndroidPlatformParam: Boolean = false
) : Parcelable {

    override fun writeToParcel(out: Parcel, flag: Int) {
        out.apply {
            writeString(url)
            writeInt(if (enableWebInterceptorRequest) 1 else 0)
            writeInt(if (appendAndroidPlatformParam) 1 else 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OmniUrl> {
            override fun createFromParcel(parcel: Parcel): OmniUrl {
                // The reads must follow writeToParcel's order, and a null URL string makes the !!
                // throw.
                return OmniUrl(parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<OmniUrl?> {
                return arrayOfNulls(size)
            }
        }
    }

}
