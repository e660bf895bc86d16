/*
 * Holds a created deeplink URL and its link id, both "" by default.
 */
package com.wellevex.nosdk.bean

class CreateDeeplinkData {

    var deeplinkUrl:String =""
    var linkID:String=""

    constructor()

    constructor(url:String,linkID:String){
       this.deeplinkUrl=url
       this.linkID=linkID
    }
}
