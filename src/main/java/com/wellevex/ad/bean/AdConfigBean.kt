/*
 * Fastjson bean that maps the mediationConf key to mediationConfig, which stays null when the key
 * is absent.
 */
package com.wellevex.ad.bean

import com.alibaba.fastjson.annotation.JSONField

class AdConfigBean {

    @JSONField(name = "mediationConf")
    var mediationConfig: AdMediationConfigBean? = null

}
