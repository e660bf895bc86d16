/*
 * Converts consent data in both directions, between the locally stored IAB TCF string and a JSON
 * object with "Core", "Disclosed" and "PublisherTC" sections. getCmpExtraInfo decodes the stored
 * string into that JSON and adds the saved "AdPartners" text. storeCmpValue takes JSON in the same
 * shape, rebuilds the three builders and saves a new TC string. It then writes any typed
 * preference values from "SaveExtraData" and the ad-partner text. The two share local state: the
 * stored TC string, whose creation time is kept across saves, and the "CmpWebAdPartners"
 * preference.
 */
package com.wellevex.nosdk.utils

import android.content.Context
import android.preference.PreferenceManager
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.iabtcf.TCFStringManager
import com.wellevex.iabtcf.consent.implementation.v2.DisclosedVendorBuilder
import com.wellevex.iabtcf.consent.implementation.v2.PublisherTCBuilder
import com.wellevex.iabtcf.consent.implementation.v2.VendorConsentBuilder
import com.wellevex.nosdk.net.ServerTime
import java.util.Calendar
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

class CmpConsentUtils {
    companion object {

        /**
         * Returns null when no string is stored, or when any decode or JSON step throws. Each
         * section appears only when its decoder returned a non-null result.
         */
        @JvmStatic
        fun getCmpExtraInfo(context: Context): JSONObject? {
            val tcfString = TCFStringManager.getLocalTcfString(context)
            // An empty or whitespace-only string counts the same as a missing one.
            if (null == tcfString || tcfString.isBlank()) {
                LogUtils.d("CmpManager, Local tcf string is null or blank.")
                return null
            }

            try {
                // Each segment is decoded on its own, so a string without disclosed-vendor or
                // publisher data still yields the "Core" section.
                val vendorConsent = TCFStringManager.decodeVendorConsent(tcfString)
                val discloseVendor = TCFStringManager.decodeDisclosedVendor(tcfString)
                val publisherTC = TCFStringManager.decodePublisherTC(tcfString)

                val tcfJson = JSONObject()
                // These key names match the ones storeCmpValue reads, so this output can be fed
                // back into it.
                vendorConsent?.let { vendor ->
                    val coreObj = JSONObject().apply {
                        put("Version", vendor.version)
                        put("CmpId", vendor.cmpID)
                        put("CmpVersion", vendor.cmpVersion)
                        put("ConsentScreen", vendor.consentScreenID)
                        put("ConsentLanguage", vendor.consentLanguage)
                        put("VendorListVersion", vendor.vendorListVersion)
                        put("TcfPolicyVersion", vendor.tcfPolicyVersion)
                        put("IsServiceSpecific", vendor.isServiceSpecific)
                        put("UseNonStandardTexts", vendor.useNonStandardTexts())
                        put("SpecialFeatureOptIns", toJsonArray(vendor.specialFeatureOptInIds))
                        put("PurposesConsent", toJsonArray(vendor.allowedPurposesIds))
                        put("PurposesLITransparency", toJsonArray(vendor.purposesLITransparency))
                        put("PurposeOneTreatment", vendor.isPurposeOneTreatment)
                        put("PublisherCC", vendor.publisherCountryCode)
                        put("VendorConsents", toJsonArray(vendor.allowedVendorIds))
                        put("LegitimateInterestConsents", toJsonArray(vendor.allowedLegitimateInterestVendorIds))
                    }
                    tcfJson.put("Core", coreObj)
                }

                discloseVendor?.let { vendor ->
                    val disclosedObj = JSONObject().apply {
                        put("DisclosedVendors", toJsonArray(vendor.disclosedVendorIds))
                    }
                    tcfJson.put("Disclosed", disclosedObj)
                }

                publisherTC?.let { publisher ->
                    val publisherTCObj = JSONObject().apply {
                        put("PubPurposesConsent", toJsonArray(publisher.allowedPubPurposesIds))
                        put("PubPurposesLITransparency", toJsonArray(publisher.pubPurposesLITransparency))
                        put("NumCustomPurposes", publisher.numCustomPurpose)
                        put("CustomPurposesConsent", toJsonArray(publisher.allowedCustomPurposes))
                        put("CustomPurposesLITransparency", toJsonArray(publisher.customPurposesLITransparency))
                    }
                    tcfJson.put("PublisherTC", publisherTCObj)
                }

                //补充adPartners
                tcfJson.put("AdPartners", SpUtils.getString(context, "CmpWebAdPartners"))
                return tcfJson
            } catch (e: Exception) {
                LogUtils.e("CmpManager decode error", e)
            }
            return null
        }

        /**
         * This takes JSON in the shape built by getCmpExtraInfo and re-encodes it as a TC string.
         * Null or blank input is ignored.
         */
        @JvmStatic
        fun storeCmpValue(context: Context, tcfJsonStr : String?) {
            // The raw JSON is logged before validation, so blank input is logged too.
            LogUtils.d("CmpManager, save tcf string: $tcfJsonStr")
            if (null == tcfJsonStr || tcfJsonStr.isBlank()) return

            // lastUpdatedMills is the server time cut back to local midnight. For example, server
            // time 14:35:20.123 becomes 00:00:00.000 of the same day, in the device's default time
            // zone.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = ServerTime.getServerTime()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val lastUpdatedMills = calendar.timeInMillis

            // An existing local consent keeps its original creation time. On the first save, the
            // created and last-updated times are both that midnight value.
            val localVendorConsent = TCFStringManager.getLocalVendorConsent(context)
            var createdMills = lastUpdatedMills
            localVendorConsent?.let {
                createdMills = it.createdMills
            }

            try {
                val obj = JSONObject(tcfJsonStr)
                val coreObj = obj.optJSONObject("Core")
                // With CmpId 300, nothing at all is written: no TC string, no extra data and no ad
                // partners.
                if (null != coreObj && coreObj.optInt("CmpId") == 300) {
                    LogUtils.d("CmpManager, tcf string's cmpId is 300, pass.Don't save it.")
                    return
                }

                val vendorConsentBuilder = VendorConsentBuilder()
                // A missing "Core" leaves the builder unset, but the string is still saved.
                // Missing keys inside Core read as 0, "" or false through the opt getters.
                coreObj?.let {
                    vendorConsentBuilder.setVersion(it.optInt("Version"))
                    vendorConsentBuilder.setCreatedMills(createdMills)
                    vendorConsentBuilder.setLastUpdatedMills(lastUpdatedMills)
                    vendorConsentBuilder.setCmpID(it.optInt("CmpId"))
                    vendorConsentBuilder.setCmpVersion(it.optInt("CmpVersion"))
                    vendorConsentBuilder.setConsentScreenID(it.optInt("ConsentScreen"))
                    vendorConsentBuilder.setConsentLanguage(it.optString("ConsentLanguage"))
                    vendorConsentBuilder.setVendorListVersion(it.optInt("VendorListVersion"))
                    vendorConsentBuilder.setTcfPolicyVersion(it.optInt("TcfPolicyVersion"))
                    vendorConsentBuilder.setServiceSpecific(it.optBoolean("IsServiceSpecific"))
                    vendorConsentBuilder.setUseNonStandardTexts(it.optBoolean("UseNonStandardTexts"))
                    vendorConsentBuilder.setSpecialFeatureOptInIds(parseIntSet(it.optJSONArray("SpecialFeatureOptIns")))
                    vendorConsentBuilder.setAllowedPurposes(parseIntSet(it.optJSONArray("PurposesConsent")))
                    vendorConsentBuilder.setPurposesLITransparency(parseIntSet(it.optJSONArray("PurposesLITransparency")))
                    vendorConsentBuilder.setPurposeOneTreatment(it.optBoolean("PurposeOneTreatment"))
                    vendorConsentBuilder.setPublisherCountryCode(it.optString("PublisherCC"))
                    vendorConsentBuilder.setAllowedVendorIds(parseIntSet(it.optJSONArray("VendorConsents")))
                    vendorConsentBuilder.setLegitimateInterestVendorIds(parseIntSet(it.optJSONArray("LegitimateInterestConsents")))
                }

                var discloseBuilder: DisclosedVendorBuilder? = null
                // getJSONObject throws when "Disclosed" is absent or not an object. The exception
                // is caught so that only this segment is dropped and the save continues.
                try {
                    val disclosedObj = obj.getJSONObject("Disclosed")
                    discloseBuilder = DisclosedVendorBuilder()
                    discloseBuilder.setDisclosedVendorSet(parseIntSet(disclosedObj.optJSONArray("DisclosedVendors")))
                } catch (e: Exception) {
                    e.printStackTrace()
                    discloseBuilder = null
                }

                var publisherTCBuilder: PublisherTCBuilder? = null
                // Same pattern: a missing "PublisherTC" gives a null builder, and the string is
                // saved without that segment.
                try {
                    val publisherTCObj = obj.getJSONObject("PublisherTC")
                    publisherTCBuilder = PublisherTCBuilder()
                    publisherTCBuilder.setAllowedPubPurposeIds(parseIntSet(publisherTCObj.optJSONArray("PubPurposesConsent")))
                    publisherTCBuilder.setPubPurposesLITransparency(parseIntSet(publisherTCObj.optJSONArray("PubPurposesLITransparency")))
                    publisherTCBuilder.setAllowedCustomPurposesIds(parseIntSet(publisherTCObj.optJSONArray("CustomPurposesConsent")))
                    publisherTCBuilder.setCustomPurposesLITransparency(parseIntSet(publisherTCObj.optJSONArray("CustomPurposesLITransparency")))
                    publisherTCBuilder.setNumCustomPurposes(publisherTCObj.optInt("NumCustomPurposes"))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    publisherTCBuilder = null
                }

                // The TC string is written before the extra data and ad partners. A later failure
                // therefore leaves the new string saved.
                TCFStringManager.saveTcfString(context, vendorConsentBuilder, discloseBuilder, publisherTCBuilder)

                //保存自定义Extra数据
                saveExtraData(context, obj.optJSONObject("SaveExtraData"))

                // The key must be present to overwrite the stored text. An explicit empty string
                // still replaces the old value.
                if (obj.has("AdPartners")) {
                    SpUtils.putString(context, "CmpWebAdPartners", obj.optString("AdPartners"))
                }
                LogUtils.d("CmpManager saveTCFString success.")
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("CmpManager saveTCFString failed.", e)
            }
        }

        /**
         * Writes each entry of the "int", "string" and "bool" objects into the default
         * SharedPreferences under its own key. A null object writes nothing.
         */
        private fun saveExtraData(context: Context, extraData: JSONObject?) {
            if (null == extraData) return

            //{"int":{"key1":value1, "key2":value2}, "string":{"key":"value"}, "bool":{"key":true}}
            LogUtils.d("saveExtraData => $extraData")

            try {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                // All puts go through one editor and are committed together by apply, so an
                // exception before apply discards the whole batch.
                val editor = sp.edit()
                extraData.optJSONObject("int")?.apply {
                    val iterator = keys()
                    iterator?.let {
                        while (it.hasNext()) {
                            val key = it.next()
                            // A value that cannot be read as an int is stored as 0, since optInt
                            // falls back to 0.
                            editor.putInt(key, optInt(key))
                        }
                    }
                }
                extraData.optJSONObject("string")?.apply {
                    val iterator = keys()
                    iterator?.let {
                        while (it.hasNext()) {
                            val key = it.next()
                            editor.putString(key, optString(key))
                        }
                    }
                }
                extraData.optJSONObject("bool")?.apply {
                    val iterator = keys()
                    iterator?.let {
                        while (it.hasNext()) {
                            val key = it.next()
                            // Non-boolean values fall back to false, except the strings "true" and
                            // "false", which optBoolean accepts.
                            editor.putBoolean(key, optBoolean(key))
                        }
                    }
                }
                editor.apply()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Null gives an empty set. Entries that are not numeric become 0 and duplicates collapse:
         * [1, "x", 1] gives {1, 0}, while "3" is coerced to 3.
         */
        private fun parseIntSet(arr: JSONArray?): Set<Int> {
            val result = HashSet<Int>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    result.add(arr.optInt(i))
                }
            }
            return result
        }

        /**
         * Null gives an empty array. The element order follows the set's iteration order, which
         * HashSet does not keep sorted.
         */
        private fun toJsonArray(set: Set<Int>?): JSONArray {
            val arr = JSONArray()
            set?.forEach { arr.put(it) }
            return arr
        }
    }
}
