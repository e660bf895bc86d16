/*
 * Builds a dot-joined consent string from a required vendor consent builder and optional disclosed
 * vendor and publisher TC builders, stores it in default shared preferences under the IABTCF_
 * keys, and decodes stored strings back into typed segments. saveTcfString is the writing entry
 * point: it calls createTCFV2String for the combined string and writes the separate flag and
 * binary-string values in the same editor. getLocalVendorConsent reads that stored string back and
 * hands it to decodeVendorConsent. decodeVendorConsent, decodeDisclosedVendor and
 * decodePublisherTC all go through the private decode, which picks a segment by the value of its
 * leading bits rather than by its position.
 */
package com.wellevex.iabtcf

import android.content.Context
import android.preference.PreferenceManager
import com.wellevex.iabtcf.consent.Bits
import com.wellevex.iabtcf.consent.implementation.v2.DisclosedVendor
import com.wellevex.iabtcf.consent.implementation.v2.DisclosedVendorBuilder
import com.wellevex.iabtcf.consent.implementation.v2.PublisherTC
import com.wellevex.iabtcf.consent.implementation.v2.PublisherTCBuilder
import com.wellevex.iabtcf.consent.implementation.v2.VendorConsent
import com.wellevex.iabtcf.consent.implementation.v2.VendorConsentBuilder
import com.wellevex.iabtcf.utils.BinaryStringUtils
import com.wellevex.iabtcf.utils.LogUtils
import com.wellevex.iabtcf.utils.TCFEncoder
import kotlin.jvm.JvmStatic

object TCFStringManager {
    /**
     * TCF data store keys
     */
    private const val TCF_V2_STRING = "IABTCF_TCString"
    /**
     * TCF data store keys
     */
    private const val VERSION_V2 = "IABTCF_PolicyVersion"
    /**
     * TCF data store keys
     */
    private const val CONSENT_VENDOR_IDS = "IABTCF_VendorConsents"
    /**
     * TCF data store keys
     */
    private const val LEGITIMATE_INTEREST_VENDOR_IDS = "IABTCF_VendorLegitimateInterests"
    /**
     * TCF data store keys
     */
    private const val CONSENT_PURPOSE_IDS = "IABTCF_PurposeConsents"
    /**
     * TCF data store keys
     */
    private const val LEGITIMATE_INTEREST_PURPOSE_IDS = "IABTCF_PurposeLegitimateInterests"
    /**
     * TCF data store keys
     */
    private const val CMP_SDK_ID = "IABTCF_CmpSdkID"
    /**
     * TCF data store keys
     */
    private const val CMP_SDK_VERSION = "IABTCF_CmpSdkVersion"
    /**
     * TCF data store keys
     */
    private const val GDPR_APPLIES = "IABTCF_gdprApplies"
    /**
     * TCF data store keys
     */
    private const val PUBLISHER_CC = "IABTCF_PublisherCC"
    /**
     * TCF data store keys
     */
    private const val PUBLISHER_LI = "IABTCF_PublisherLegitimateInterests"
    /**
     * TCF data store keys
     */
    private const val PUBLISHER_CONSENT = "IABTCF_PublisherConsent"
    /**
     * TCF data store keys
     */
    private const val PUBLISHER_CUSTOM_PURPOSES_CONSENTS = "IABTCF_PublisherCustomPurposesConsents"
    /**
     * TCF data store keys
     */
    private const val PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTEREST = "IABTCF_PublisherCustomPurposesLegitimateInterests"
    private const val SPECIAL_FEATURES_OPT_INS = "IABTCF_SpecialFeaturesOptIns"
    private const val USE_NON_STANDARD_TEXTS = "IABTCF_UseNonStandardTexts"
    private const val USE_NON_STANDARD_STACKS = "IABTCF_UseNonStandardStacks"
    /**
     * Publisher Purpose One Treatment flag
     */
    private const val PURPOSE_ONE_TREATMENT = "IABTCF_PurposeOneTreatment"

    /**
     * Returns an empty string, after logging, when the vendor consent has no byte array or when
     * any encode step throws, so callers never get a partial result. The null check and the first
     * encode each call vendorConsent.toByteArray() separately.
     */
    @JvmStatic
    fun createTCFV2String(vendorConsent: VendorConsentBuilder,
        disclosedVendorVendor: DisclosedVendorBuilder?,
        publisherTC: PublisherTCBuilder?): String {
        var tcfV2String = ""
        try {
            if (vendorConsent.toByteArray() == null) {
                LogUtils.e("VendorConsent is invalid.")
                return tcfV2String
            }
            // Built separately so that a failure part way through yields an empty string
            var encoded = TCFEncoder.encode(vendorConsent.toByteArray())
            // Segments are always appended in this order, each after a dot. With all three
            // builders the result looks like "A.B.C"; with no disclosed vendor it is "A.C"; with
            // only vendor consent it is "A".
            if (disclosedVendorVendor != null) {
                encoded += ".${TCFEncoder.encode(disclosedVendorVendor.toByteArray())}"
            }

            if (publisherTC != null) {
                encoded += ".${TCFEncoder.encode(publisherTC.toByteArray())}"
            }
            tcfV2String = encoded
        } catch (e: Exception) {
            LogUtils.e("create TCF String error", e)
        }
        return tcfV2String
    }

    /**
     * Every value is staged on one editor and written by the single apply() at the end, which is
     * asynchronous. Keys whose source set is null are not written and are not removed either, so
     * any value saved earlier under that key stays in place.
     */
    @JvmStatic
    fun saveTcfString(context: Context,
        vendorConsent: VendorConsentBuilder,
        disclosedVendorVendor: DisclosedVendorBuilder?,
        publisherTC: PublisherTCBuilder?) {
        val storage = PreferenceManager.getDefaultSharedPreferences(context)
        storage.edit().apply {
            putInt(CMP_SDK_ID, vendorConsent.cmpID)
            putInt(CMP_SDK_VERSION, vendorConsent.cmpVersion)
            putInt(VERSION_V2, vendorConsent.tcfPolicyVersion)
            // Written as 1 on every save, whatever the builders contain.
            putInt(GDPR_APPLIES, 1)
            putString(PUBLISHER_CC, vendorConsent.publisherCountryCode)
            putInt(PURPOSE_ONE_TREATMENT, if (vendorConsent.purposeOneTreatment) 1 else 0)
            putInt(USE_NON_STANDARD_TEXTS, if (vendorConsent.useNonStandardTexts) 1 else 0)
            putInt(USE_NON_STANDARD_STACKS, if (vendorConsent.useNonStandardTexts) 1 else 0)
            // This can store an empty string when createTCFV2String fails; getLocalVendorConsent
            // later treats a blank string as no consent.
            putString(TCF_V2_STRING, createTCFV2String(vendorConsent, disclosedVendorVendor, publisherTC))

            vendorConsent.allowedVendorIds?.let {
                putString(CONSENT_VENDOR_IDS,
                    BinaryStringUtils.transSetToBinaryString(it))
            }
            vendorConsent.legitimateInterestVendorIds?.let {
                putString(LEGITIMATE_INTEREST_VENDOR_IDS,
                    BinaryStringUtils.transSetToBinaryString(it))
            }

            vendorConsent.allowedPurposes?.let {
                putString(CONSENT_PURPOSE_IDS,
                    BinaryStringUtils.transSetToBinaryString(it))
            }
            vendorConsent.purposesLITransparency?.let {
                putString(LEGITIMATE_INTEREST_PURPOSE_IDS,
                    BinaryStringUtils.transSetToBinaryString(it))
            }
            vendorConsent.specialFeatureOptInIds?.let {
                putString(SPECIAL_FEATURES_OPT_INS,
                    BinaryStringUtils.transSetToBinaryString(it))
            }
            // With a null publisherTC, the safe call skips both publisher keys, so only
            // vendor-side values are refreshed.
            publisherTC?.allowedPubPurposeIds?.let {
                putString(PUBLISHER_CONSENT,
                    BinaryStringUtils.transSetToBinaryString(it))
            }
            publisherTC?.pubPurposesLITransparency?.let {
                putString(PUBLISHER_LI,
                    BinaryStringUtils.transSetToBinaryString(it))
            }

            // Custom purpose keys are written only for a positive count. A null publisherTC counts
            // as 0, so with no publisher TC both custom keys are skipped. The count is passed
            // along with each set.
            val numCustomPurposes = publisherTC?.numCustomPurposes ?: 0
            if (numCustomPurposes > 0) {
                publisherTC?.allowedCustomPurposesIds?.let {
                    putString(PUBLISHER_CUSTOM_PURPOSES_CONSENTS,
                        BinaryStringUtils.transSetToBinaryString(numCustomPurposes, it))
                }
                publisherTC?.customPurposesLITransparency?.let {
                    putString(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTEREST,
                        BinaryStringUtils.transSetToBinaryString(numCustomPurposes, it))
                }
            }
        }.apply()
    }

    /**
     * Uses the literal key, which has the same value as TCF_V2_STRING. Returns null when nothing
     * has been saved yet.
     */
    @JvmStatic
    fun getLocalTcfString(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("IABTCF_TCString", null)
    }

    @JvmStatic
    fun getLocalVendorConsent(context: Context): VendorConsent? {
        // A blank stored string is treated the same as a missing one, and both give null.
        getLocalTcfString(context)?.let {
            if (it.isNotBlank()) {
                return decodeVendorConsent(it)
            }
        }
        return null
    }

    /**
     * Returns null when no segment carries type 0 or when decoding throws; the exception is
     * printed, not rethrown.
     */
    @JvmStatic
    fun decodeVendorConsent(tcfString: String): VendorConsent? {
        try {
            val bits = decode(tcfString, 0)
            if (bits != null) {
                return VendorConsent(bits)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun decodeDisclosedVendor(tcfString: String): DisclosedVendor? {
        try {
            val bits = decode(tcfString, 1)
            if (bits != null) {
                return DisclosedVendor(bits)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun decodePublisherTC(tcfString: String): PublisherTC? {
        try {
            val bits = decode(tcfString, 3)
            if (bits != null) {
                return PublisherTC(bits)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Splits the string on dots and decodes each piece in order. Pieces that decode to no data are
     * skipped. It returns the first piece whose leading value equals type, or null if none match.
     * For example, given "A.C" with a type 3 publisher segment in C, decodePublisherTC finds C
     * even though it sits in the second position.
     */
    private fun decode(tcfString: String, type: Int): Bits? {
        if (tcfString.isBlank()) {
            return null
        }
        val tcStrings = tcfString.split(".")

        // The loop variable shadows the parameter name, so inside the loop tcfString is a single
        // piece, not the whole input.
        for (tcfString in tcStrings) {
            val data = TCFEncoder.decode(tcfString)
            if (data.isNotEmpty()) {
                val bits = Bits(data)
                // This compares bits.getInt(0, 3) with the requested type. Two segments with the
                // same value here mean only the earlier one can ever be returned.
                if (bits.getInt(0, 3) == type) {
                    return bits
                }
            }
        }
        return null
    }
}
