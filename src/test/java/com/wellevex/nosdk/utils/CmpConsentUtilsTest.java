/*
 * Checks CmpConsentUtils.storeCmpValue, which takes a CMP page's JSON answer and writes IAB TCF
 * keys into the default SharedPreferences. It also checks getCmpExtraInfo, which returns the
 * stored parts as JSON for the page. pageAnswer builds that answer with a chosen CmpId. With 5,
 * the TC string, CMP id, vendor and purpose bit strings and the page language are stored and read
 * back. With 300, nothing is stored and getCmpExtraInfo stays null.
 */
package com.wellevex.nosdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellevex.iabtcf.TCFStringManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmpConsentUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The CMP page's answer, as its get_cmp_info handler hands it over. */
    private static String pageAnswer(int cmpId) throws Exception {
        // Purposes 1, 3, 4 and 7 and vendors 1 and 755 are the consents later checked as bit
        // positions in the stored strings.
        JSONObject core = new JSONObject()
                .put("Version", 2).put("CmpId", cmpId).put("CmpVersion", 3).put("ConsentScreen", 1)
                .put("ConsentLanguage", "EN").put("VendorListVersion", 120).put("TcfPolicyVersion", 4)
                .put("IsServiceSpecific", true).put("PublisherCC", "DE")
                .put("PurposesConsent", new JSONArray("[1,3,4,7]"))
                .put("VendorConsents", new JSONArray("[1,755]"));
        return new JSONObject().put("Core", core)
                .put("PublisherTC", new JSONObject().put("PubPurposesConsent", new JSONArray("[2]")).put("NumCustomPurposes", 0))
                .put("SaveExtraData", new JSONObject().put("string", new JSONObject().put("cmp_page_lang", "en")))
                .put("AdPartners", "1~89.2008").toString();
    }

    @Test
    public void thePagesAnswerIsStoredAsTcfKeysAndReadBackForThePage() throws Exception {
        CmpConsentUtils.storeCmpValue(app, pageAnswer(5));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the presence of IABTCF_TCString is checked, not its content.
        assertFalse(prefs.getString("IABTCF_TCString", "").isEmpty());
        assertEquals(5, prefs.getInt("IABTCF_CmpSdkID", 0));
        // TCF vendor bit strings start at vendor 1, so vendor 755 sits at index 754.
        assertEquals('1', prefs.getString("IABTCF_VendorConsents", "").charAt(754));
        // Purposes 1, 3, 4 and 7 set indexes 0, 2, 3 and 6, which gives 1011001 for the first
        // seven characters.
        assertEquals("1011001", prefs.getString("IABTCF_PurposeConsents", "").substring(0, 7));
        assertEquals("en", prefs.getString("cmp_page_lang", null));
        // Decoding the locally stored consent also shows vendor 755 as allowed.
        assertTrue(TCFStringManager.getLocalVendorConsent(app).getAllowedVendorIds().contains(755));

        // The extras rebuild Core, PublisherTC and AdPartners exactly as the page gave them.
        JSONObject extras = CmpConsentUtils.getCmpExtraInfo(app);
        JSONObject core = extras.getJSONObject("Core");
        assertEquals(5, core.getInt("CmpId"));
        assertEquals("DE", core.getString("PublisherCC"));
        assertEquals("[1,755]", core.getJSONArray("VendorConsents").toString());
        assertEquals("[1,3,4,7]", core.getJSONArray("PurposesConsent").toString());
        assertEquals("[2]", extras.getJSONObject("PublisherTC").getJSONArray("PubPurposesConsent").toString());
        assertEquals("1~89.2008", extras.getString("AdPartners"));
    }

    @Test
    public void anAnswerOfCmp300IsNotStoredAndNothingStoredGivesNoExtras() throws Exception {
        // Called before anything is stored in this test's fresh preferences, so this null is the
        // empty case.
        assertNull(CmpConsentUtils.getCmpExtraInfo(app));
        CmpConsentUtils.storeCmpValue(app, pageAnswer(300));
        // With CmpId 300, not even the TC string is written.
        assertNull(TCFStringManager.getLocalTcfString(app));
        assertNull(CmpConsentUtils.getCmpExtraInfo(app));
    }
}
