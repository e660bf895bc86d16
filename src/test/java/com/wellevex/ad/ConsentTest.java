/*
 * Robolectric tests of the SDK's UMP consent calls without ads init: a consent info request,
 * showing the form again, reading the consent status and resetting it, with each callback recorded
 * as a string and read back in order through next().
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The consent form (UMP) as the game asks for it; no ads init is needed. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private Activity activity;
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdTests.restart();
        activity = AdTests.gameActivity();
    }

    /**
     * Notes how many results exist, waits for one more and returns the first new one.
     */
    private String next() throws InterruptedException {
        int before = results.size();
        AdTests.waitFor(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void inTheEeaTheFormIsShownAndCanBeShownAgainUntilReset() throws Exception {
        WellevexAdSdk sdk = WellevexAdSdk.getInstance();
        // Status 0 before any request, 2 after the EEA debug request, 1 outside the EEA, and 0
        // again after resetUMP.
        assertEquals(0, sdk.getConsentStatus(activity));
        sdk.setUmpDebugMode("HASHED-DEVICE");
        sdk.requestConsentInfo(activity, false, (ok, code, msg) -> results.add(ok + " " + code + " " + msg));
        assertEquals("true 0 success", next());
        assertEquals(2, sdk.getConsentStatus(activity));
        sdk.representConsentForm(activity, (ok, code, msg) -> results.add(ok + " " + code));
        assertEquals("true 0", next());

        sdk.resetUMP(activity);
        assertEquals(0, sdk.getConsentStatus(activity));
    }

    @Test
    public void outsideTheEeaNoFormIsNeededAndThePrivacyFormCannotBeShown() throws Exception {
        WellevexAdSdk sdk = WellevexAdSdk.getInstance();
        // The flag is true here and false in the EEA test; the request still succeeds with code 0.
        sdk.requestConsentInfo(activity, true, (ok, code, msg) -> results.add(ok + " " + code));
        assertEquals("true 0", next());
        assertEquals(1, sdk.getConsentStatus(activity));
        sdk.representConsentForm(activity, (ok, code, msg) -> results.add(ok + " " + code));
        // The form cannot be shown here: the callback reports false with code 3.
        assertEquals("false 3", next());
    }
}
