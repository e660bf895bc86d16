/*
 * Callback that receives one OpenAppData object through onOpenAppData.
 */
package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.OpenAppData

interface OnOpenAppListener {

    fun onOpenAppData(data: OpenAppData)

}
