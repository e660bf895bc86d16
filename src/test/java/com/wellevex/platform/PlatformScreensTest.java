/*
 * Drives the own-account login flow through WellevexLoginManager, LoginDelegateActivity,
 * WellevexLoginActivity and WellevexResetPasswordActivity against a StubServer. setUp writes the
 * server's base URL into a private static field of EnvApiManager. openLoginScreen starts a login
 * and keeps the manager, the delegate, its start request and the screen controller in fields.
 * Tests later hand the delegate's result to manager.onActivityResult, and the LoginCallback then
 * stores a user or an error text in result[0]. Server answers arrive off the main thread, so await
 * idles the main looper until a condition holds. count and last inspect the requests the server
 * has received, matched by path suffix.
 */
package com.wellevex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevex.common.env.EnvApiManager;
import com.wellevex.common.provider.OmniCommonToolInitProvider;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.model.AccountModel;
import com.wellevex.platform.model.ModelCallback;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.view.AgeGateDialog;
import com.wellevex.platform.view.activity.LoginDelegateActivity;
import com.wellevex.platform.view.activity.WellevexLoginActivity;
import com.wellevex.platform.view.activity.WellevexResetPasswordActivity;
import com.wellevex.platform.widget.AccountInputFilter;
import com.wellevex.platform.widget.PasswordInputFilter;
import com.wellevex.stubs.server.AccountServer;
import com.wellevex.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The own-account screens against the stand-in account server, from WellevexLoginManager.login on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformScreensTest.CaptchaBrowser.class)
public class PlatformScreensTest {

    /**
     * One address is used for the registered account and for every field typed with it.
     */
    private static final String MAIL = "ann@mail.example";

    /** Plays the browser for CaptchaHelper's hidden WebView: loads the stand-in page and follows its redirect. */
    @Implements(WebView.class)
    public static class CaptchaBrowser extends ShadowWebView {
        /**
         * The shadow is created by Robolectric, not by the test, so it reaches the server through
         * this static field, which setUp assigns.
         */
        static StubServer server;
        /**
         * The real WebView behind the shadow is the view handed to its client.
         */
        @RealObject WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The call to super keeps the shadow's own record of the loaded URL.
            super.loadUrl(url);
            // Only the path of the requested URL is kept and put after the server's base. "/a/b"
            // becomes base + "a/b", since substring(1) drops the leading slash.
            String page = http(server.baseUrl() + Uri.parse(url).getPath().substring(1), null);
            // The DOTALL regex takes the text after "url=" up to the next double quote and hands
            // it to the client as a navigation: a page holding url=X" yields X. If nothing
            // matches, replaceAll returns the whole page unchanged.
            getWebViewClient().shouldOverrideUrlLoading(view, page.replaceAll("(?s).*url=([^\"]+)\".*", "$1"));
        }
    }

    private StubServer server;
    private WellevexLoginManager manager;
    private LoginDelegateActivity delegate;
    private ShadowActivity.IntentForResult started;
    private ActivityController<WellevexLoginActivity> screenController;
    /**
     * A one-slot array lets the anonymous callback store the result: a WellevexUser on success, or
     * the error text on failure.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider.class); // as Android does at app start
        server = new StubServer();
        CaptchaBrowser.server = server;
        // The field is private and static, so reflection sets it on a null instance.
        Field base = EnvApiManager.class.getDeclaredField("wellevexLoginBaseUrl");
        base.setAccessible(true);
        base.set(null, server.baseUrl().substring(0, server.baseUrl().length() - 1));
        // With the captcha on, reset and contact requests carry a g_recaptcha_response. The tests
        // check that it is not empty.
        CaptchaHelper.setCaptchaEnabled(true);
        AccountServer.registerApp("game-app-id", "game-app-secret"); // the game's app, as its manifest names it
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mailLoginReturnsTheUserThroughLoginCallback() throws Exception {
        // The account is made through AccountModel before the screen opens, and its id is later
        // compared with the logged-in user's id.
        String id = register(MAIL, "secret1");
        WellevexLoginActivity screen = openLoginScreen();
        type(screen, R.id.et_account, MAIL);
        type(screen, R.id.et_password, "secret1");
        screen.findViewById(R.id.btn_submit).performClick();

        // The delegate finishes once it has the login result. Robolectric does not pass that
        // result to the host, so the test hands the delegate's code and intent to the manager with
        // the original request code.
        await(delegate::isFinishing);
        manager.onActivityResult(started.requestCode, shadowOf(delegate).getResultCode(),
                shadowOf(delegate).getResultIntent());
        WellevexUser user = (WellevexUser) result[0];
        assertEquals(MAIL, user.getJvUserAccount());
        assertEquals(id, user.getJvUserId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginErrorsShowTheCodesMessagesAndBackCancels() throws Exception {
        register(MAIL, "secret1");
        WellevexLoginActivity screen = openLoginScreen();
        // Empty fields are refused on the screen itself: count proves that no login request
        // reached the server.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_account, MAIL);
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("/login/mail"));

        type(screen, R.id.et_password, "wrong12");
        screen.findViewById(R.id.btn_submit).performClick();
        // Wrong-password and unknown-account messages come from server answers, so the test waits
        // for them rather than checking at once.
        awaitToast("Wrong email address or password.");
        type(screen, R.id.et_account, "bob@mail.example");
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast("This account does not exist.");

        // Back, then destroying the screen, makes the delegate finish with a cancel. The manager
        // reports that cancel through onFailure as "login cancel".
        screen.findViewById(R.id.btn_back).performClick();
        screenController.destroy();
        assertTrue(delegate.isFinishing());
        manager.onActivityResult(started.requestCode, shadowOf(delegate).getResultCode(),
                shadowOf(delegate).getResultIntent());
        assertEquals("login cancel", result[0]);
    }

    @Test
    public void registerGoesThroughTheAgeGateAndReportsTheAge() throws Exception {
        WellevexLoginActivity screen = openLoginScreen();
        screen.findViewById(R.id.tv_register).performClick();
        // The age gate appears only after an asynchronous step, so the test waits for it to be the
        // latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AgeGateDialog);
        AgeGateDialog gate = (AgeGateDialog) ShadowDialog.getLatestDialog();
        gate.findViewById(R.id.btn_confirm).performClick();
        // Confirming with no row chosen only shows a toast and leaves the gate open.
        assertEquals("Please tap an age row first.", ShadowToast.getTextOfLatestToast());
        LinearLayout rows = gate.findViewById(R.id.line_selector_container);
        // The third row is chosen; the save request checked below reports it as "18+" with type 1.
        rows.getChildAt(2).performClick();
        gate.findViewById(R.id.btn_confirm).performClick();

        assertEquals("Register", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        type(screen, R.id.et_account, MAIL);
        type(screen, R.id.et_password, "secret1");
        screen.findViewById(R.id.btn_submit).performClick();
        // Submitting the form is refused until the privacy box is checked.
        assertEquals("Please accept the EULA and Privacy Policy.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.cb_privacy).performClick();
        screen.findViewById(R.id.btn_submit).performClick();

        await(delegate::isFinishing);
        manager.onActivityResult(started.requestCode, shadowOf(delegate).getResultCode(),
                shadowOf(delegate).getResultIntent());
        String id = ((WellevexUser) result[0]).getJvUserId();
        // The age is saved in its own request after the login result, so the test waits for
        // exactly one such request. Its GJVID must be the new user's id.
        await(() -> count("/account/age/save") == 1);
        JSONObject saved = new JSONObject(last("/account/age/save"));
        assertEquals(id, saved.getString("GJVID"));
        assertEquals("18+", saved.getString("age"));
        assertEquals(1, saved.getInt("type"));
    }

    @Test
    public void aMinorCannotRegisterAndTheAnswerIsKept() throws Exception {
        WellevexLoginActivity screen = openLoginScreen();
        screen.findViewById(R.id.tv_register).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AgeGateDialog);
        AgeGateDialog gate = (AgeGateDialog) ShadowDialog.getLatestDialog();
        ((LinearLayout) gate.findViewById(R.id.line_selector_container)).getChildAt(0).performClick();
        gate.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Sorry, you cannot register an account.", ShadowToast.getTextOfLatestToast());
        assertEquals("Log in", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        // The toasts are reset, so the toast that follows can only come from the second tap. That
        // tap refuses again without a second init/info request, so the first answer is kept.
        ShadowToast.reset();
        screen.findViewById(R.id.tv_register).performClick();
        assertEquals("Sorry, you cannot register an account.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("/account/init/info"));
    }

    @Test
    public void passwordResetTakesThreeStepsAgainstTheServer() throws Exception {
        register(MAIL, "secret1");
        WellevexLoginActivity screen = openLoginScreen();
        type(screen, R.id.et_account, MAIL);
        screen.findViewById(R.id.tv_forgot_password).performClick();
        // The reset screen is started for a result. Robolectric does not launch it, so it is built
        // by hand from the intent that was started.
        ShadowActivity.IntentForResult resetStart = shadowOf(screen).getNextStartedActivityForResult();
        WellevexResetPasswordActivity reset = Robolectric.buildActivity(WellevexResetPasswordActivity.class,
                resetStart.intent).setup().get();
        View next = reset.findViewById(R.id.btn_next);

        // The first step sends a prepare request, whose captcha token comes from the redirect that
        // CaptchaBrowser follows. When it succeeds, the code field appears.
        next.performClick();
        await(() -> reset.findViewById(R.id.et_code).getVisibility() == View.VISIBLE);
        assertTrue(new JSONObject(last("/simple/reset/prepare")).getString("g_recaptcha_response").length() > 0);
        type(reset, R.id.et_code, "x");
        next.performClick();
        awaitToast("The verification code is wrong.");
        // The real code is read from the server's mailbox for the address, under data.text in the
        // JSON answer.
        String code = new JSONObject(http(server.baseUrl() + "stub/mailbox?to=" + MAIL, null))
                .getJSONObject("data").getString("text");
        type(reset, R.id.et_code, code);
        next.performClick();
        await(() -> reset.findViewById(R.id.password_area).getVisibility() == View.VISIBLE);

        type(reset, R.id.et_password, "secret1");
        type(reset, R.id.et_password_re, "secret1");
        next.performClick();
        // Reusing the old password is refused by the server, so this toast is awaited; the
        // mismatch below is caught on the screen and shows at once.
        awaitToast("The new password must differ from the old one.");
        type(reset, R.id.et_password, "newpass1");
        next.performClick();
        assertEquals("The two passwords do not match.", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.et_password_re, "newpass1");
        next.performClick();
        await(() -> "Done".equals(((TextView) reset.findViewById(R.id.tv_title)).getText().toString()));

        // On the done step, next finishes the screen with RESULT_OK. Passing that result to the
        // login screen fills the account field with the address.
        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        shadowOf(screen).receiveResult(resetStart.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        assertEquals(MAIL, ((EditText) screen.findViewById(R.id.et_account)).getText().toString());
        type(screen, R.id.et_password, "newpass1");
        // Logging in with the new password succeeds, proving the server changed it.
        screen.findViewById(R.id.btn_submit).performClick();
        await(delegate::isFinishing);
    }

    @Test
    public void contactUsSendsTheMailAndRefusesAShortText() throws Exception {
        WellevexLoginActivity screen = openLoginScreen();
        screen.findViewById(R.id.tv_contact_us).performClick();
        type(screen, R.id.et_account, MAIL);
        type(screen, R.id.et_content, "Too short");
        screen.findViewById(R.id.btn_submit).performClick();
        // "Too short" has nine characters, so it is refused on the screen and no request is sent.
        // The later text has 24 characters and is accepted.
        assertEquals("Your comment must be longer than ten characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("/contact/us"));

        type(screen, R.id.et_content, "The game does not start.");
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast("Your message has been sent.");
        JSONObject sent = new JSONObject(last("/contact/us"));
        assertEquals(MAIL, sent.getString("mail"));
        assertEquals("The game does not start.", sent.getString("content"));
        // The mail request also carries a captcha token from CaptchaBrowser.
        assertTrue(sent.getString("g_recaptcha_response").length() > 0);
    }

    @Test
    public void inputFiltersDropSpacesAndWhatAPasswordMayNotHold() {
        PasswordInputFilter password = new PasswordInputFilter();
        // Under the InputFilter rule, "" drops the whole input and null keeps it as typed. The
        // password filter drops input with a space or a non-ASCII letter and returns "a#1" as it
        // was given.
        assertEquals("", password.filter("ab c", 0, 4, null, 0, 0));
        assertEquals("", password.filter("pässe", 0, 5, null, 0, 0));
        assertEquals("a#1", password.filter("a#1", 0, 3, null, 0, 0));
        // The account filter strips spaces and line breaks, turning " a b\n" into "ab". For input
        // it leaves as it is, it returns null.
        assertEquals("ab", new AccountInputFilter().filter(" a b\n", 0, 5, null, 0, 0).toString());
        assertNull(new AccountInputFilter().filter("ab", 0, 2, null, 0, 0));
    }

    @Test
    public void registerOpensTheFormWhenTheServerSendsNoAgeSettings() throws Exception {
        // This route answers the age settings request with no settings, so tapping register opens
        // the form with no gate.
        server.route("/account_v2/public/api/v1/account/init/info",
                r -> new StubServer.Answer(200, "{\"status\":200,\"msg\":\"ok\"}"));
        WellevexLoginActivity screen = openLoginScreen();
        screen.findViewById(R.id.tv_register).performClick();
        await(() -> "Register".equals(((TextView) screen.findViewById(R.id.tv_title)).getText().toString()));
    }

    /** Starts the login as the game does and returns the login screen that the delegate opens. */
    private WellevexLoginActivity openLoginScreen() {
        // A plain activity plays the game's host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new WellevexLoginManager(host);
        manager.setLoginCallback(new LoginCallback() {
            @Override
            public void onSuccess(WellevexUser user) {
                result[0] = user;
            }

            @Override
            public void onFailure(String errorMessage) {
                result[0] = errorMessage;
            }
        });
        // login starts the delegate for a result. The test builds the delegate from that intent,
        // and then builds the login screen from the activity that the delegate starts next.
        manager.login(host);
        started = shadowOf(host).getNextStartedActivityForResult();
        delegate = Robolectric.buildActivity(LoginDelegateActivity.class, started.intent).setup().get();
        screenController = Robolectric.buildActivity(WellevexLoginActivity.class,
                shadowOf(delegate).getNextStartedActivity()).setup();
        return screenController.get();
    }

    /** An account made earlier, by the app's own register request. */
    private String register(String mail, String password) throws Exception {
        Object[] answer = new Object[1];
        new AccountModel(RuntimeEnvironment.getApplication()).register(mail, password, new ModelCallback() {
            @Override
            public void onSuccess(Bundle success) {
                // On success the user comes back in the Bundle under "WellevexUser".
                answer[0] = success.getSerializable("WellevexUser");
            }

            @Override
            public void onFailure(String failure) {
                answer[0] = failure;
            }
        });
        await(() -> answer[0] != null);
        // If register reports a failure, the string in answer[0] makes this cast throw and fails
        // the test.
        return ((WellevexUser) answer[0]).getJvUserId();
    }

    /**
     * Only the end of the path is matched, so callers need not give the full prefix of a route.
     */
    private int count(String pathEnd) {
        int n = 0;
        for (StubServer.Received r : server.received) {
            if (r.path.endsWith(pathEnd)) n++;
        }
        return n;
    }

    /**
     * Returns the body of the latest matching request, or null when there is none.
     */
    private String last(String pathEnd) {
        String body = null;
        for (StubServer.Received r : server.received) {
            if (r.path.endsWith(pathEnd)) body = r.bodyText();
        }
        return body;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper until the condition holds: server answers come back on other threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds of sleep, each round idling the main
        // looper so posted answers can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a time-out fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A body turns the request into a POST through setDoOutput; without one it is a GET. Any
     * failure, including an error status that makes getInputStream throw, is rethrown unchecked,
     * so lambdas and the shadow can call this.
     */
    static String http(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
