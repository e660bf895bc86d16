/*
 * Parcelable bundle of options for a web screen: back navigation, menu items, orientation, page
 * type, colours, safe margin and an intercept configuration string. writeToParcel and CREATOR
 * handle the ten fields in one fixed order, with booleans as 1/0 ints and enums by name. Adding or
 * reordering a field means changing both methods together.
 */
package com.wellevex.nosdk.web

import android.os.Parcel
import android.os.Parcelable

data class OmniWebOptions(
    var enableWebBack: Boolean = true,
    var showRefreshMenuItem: Boolean = false,
    var showShareMenuItem: Boolean = false,
    var orientation: OmniWebOrientation = OmniWebOrientation.FULL_SENSOR,
    var type: OmniWebType = OmniWebType.DEFAULT,
    var backgroundColor: String = "#ffffff",
    var topBarColor: String = "",
    var titleColor: String = "",
    var openSafeMargin: Boolean = true,
    var interceptConfig: String = ""
) : Parcelable {

    override fun writeToParcel(out: Parcel, flag: Int) {
        out.apply {
            writeInt(if (enableWebBack) 1 else 0)
            writeInt(if (showRefreshMenuItem) 1 else 0)
            writeInt(if (showShareMenuItem) 1 else 0)
            // Enums are written as their constant names, and valueOf on the reading side throws if
            // a name no longer matches a constant.
            writeString(orientation.name)
            writeString(type.name)
            writeString(backgroundColor)
            writeString(topBarColor)
            writeString(titleColor)
            writeInt(if (openSafeMargin) 1 else 0)
            writeString(interceptConfig)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OmniWebOptions> {
            override fun createFromParcel(parcel: Parcel): OmniWebOptions {
                // Each string read uses !!, so a null at any string position throws. Empty
                // strings, such as the default topBarColor, read back as empty.
                return OmniWebOptions(
                    enableWebBack = parcel.readInt() != 0,
                    showRefreshMenuItem = parcel.readInt() != 0,
                    showShareMenuItem = parcel.readInt() != 0,
                    orientation = OmniWebOrientation.valueOf(parcel.readString()!!),
                    type = OmniWebType.valueOf(parcel.readString()!!),
                    backgroundColor = parcel.readString()!!,
                    topBarColor = parcel.readString()!!,
                    titleColor = parcel.readString()!!,
                    openSafeMargin = parcel.readInt() != 0,
                    interceptConfig = parcel.readString()!!
                )
            }

            // The returned array's elements all start as null.
            override fun newArray(size: Int): Array<OmniWebOptions?> {
                return arrayOfNulls(size)
            }
        }
    }
}
