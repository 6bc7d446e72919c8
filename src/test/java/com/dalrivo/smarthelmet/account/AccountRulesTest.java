/*
 * Checks the rules the account screens depend on, namely how long a login lasts and the sign-in
 * form's local checks. It also calls ApiController directly to get answers and failures that no
 * screen triggers. Every direct call goes through answer, which hands a fresh Answer to a lambda
 * wrapping the API method and blocks until a callback fills it in. Each line can therefore read
 * data or failure as if the call were synchronous. Results are read from the server's request
 * count, the stored ACCOUNT_DATA and the latest toast.
 */
package com.dalrivo.smarthelmet.account;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.page.activity.LoginActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The rules the account jobs rest on, and ApiController's calls that no screen makes. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends Screens {

    /**
     * One shared ApiController instance serves every direct call in these tests, and each call
     * reaches the local server.
     */
    private final ApiController api = ApiController.getInstance();

    /** A login is kept for 90 days; after that the launch screen asks again. */
    @Test
    public void loginExpiresAfter90Days() {
        String id = server.addUser("13800000011", null, null);
        // A login 89 days old still opens the main screen, while one 91 days old sends the launch
        // screen back to the choices and clears ACCOUNT_DATA, so the cut-off lies between the two.
        signedIn(id, TimeUnit.DAYS.toMillis(89));
        assertTrue(follow(launch()) instanceof MainActivity);
        signedIn(id, TimeUnit.DAYS.toMillis(91));
        waitForChoices(launch());
        assertEquals("", SpUtil.getString("ACCOUNT_DATA"));
    }

    /** The sign-in form's checks each give their message and send nothing. */
    @Test
    public void signInChecksSendNothing() {
        Activity login = open(LoginActivity.initIntent(RuntimeEnvironment.getApplication(), true));
        // Every case below must be rejected before any request is sent, so the server's count
        // afterwards must equal this snapshot.
        int requests = server.requestCount();
        expect(login, "", R.id.tv_get_verity_code, R.string.tip_account_null);
        // Ten digits is too short, and eleven digits starting with 2 is refused too, so both the
        // length and the leading digit are checked.
        expect(login, "1380000001", R.id.tv_get_verity_code, R.string.tip_phone_wrong);
        expect(login, "23800000012", R.id.tv_get_verity_code, R.string.tip_phone_wrong);
        expect(login, "rider12@", R.id.tv_get_verity_code, R.string.tip_email_wrong);
        // Without the agreement ticked, submit stops at please_agree_first; after ticking, a short
        // phone gets tip_phone_wrong, and a valid phone with the code field never filled gets
        // verity_code_hint.
        expect(login, "13800000012", R.id.tv_btn, R.string.please_agree_first);
        tap(login, R.id.iv_agree_state);
        expect(login, "1380000001", R.id.tv_btn, R.string.tip_phone_wrong);
        expect(login, "13800000012", R.id.tv_btn, R.string.verity_code_hint);
        // Gives any stray request time to reach the server before the count is compared.
        TestHost.runFor(300);
        assertEquals(requests, server.requestCount());
    }

    /** Types the account, taps the button and finds the message. */
    private static void expect(Activity login, String account, int button, int message) {
        type(login, R.id.tv_account, account);
        tap(login, button);
        // The typed account serves as the assertion message, so a failure names the input that got
        // the wrong toast.
        assertEquals(account, login.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Refusals, yes/no answers, HTTP errors and an unreachable server reach the callbacks. */
    @Test
    public void apiFailuresReachOnFailure() {
        // An unknown id, and then a code that was never sent, both end in onFailure with -1 rather
        // than in onResponse.
        assertEquals(-1, (int) answer((Answer<WxUserInfo> a) -> api.getUserInfo("404", a)).failure);
        WxUserInfo user = new WxUserInfo();
        user.setPhone("13800000013");
        assertEquals(-1, (int) answer((Answer<WxUserInfo> a) -> api.addByPhone("123456", user, a)).failure);
        // isPhoneExist and checkPhoneCode answer through onResponse with a Boolean, so a wrong
        // code comes back as FALSE data, not as a failure.
        assertEquals(Boolean.FALSE, answer((Answer<Boolean> a) -> api.isPhoneExist("13800000013", a)).data);
        server.addUser("13800000013", null, null);
        assertEquals(Boolean.TRUE, answer((Answer<Boolean> a) -> api.isPhoneExist("13800000013", a)).data);
        assertEquals(Boolean.FALSE, answer((Answer<Boolean> a) -> api.checkPhoneCode("13800000013", "12345", a)).data);

        AtomicInteger status = new AtomicInteger();
        // Asks for a launch image that does not exist; the raw download callback receives the 404
        // response itself, and status stays 0 until one of the two callbacks runs.
        NetClient.getNetClient().downloadFile("http://127.0.0.1:9080/launch/none.jpg", new HashMap<>(),
                new NetClient.CallBack() {
                    @Override
                    public void onFailure(int code) {
                        status.set(code);
                    }

                    @Override
                    public void onResponse(Response response) {
                        status.set(response.code());
                    }
                });
        TestHost.waitFor("the download's answer", () -> status.get() != 0, 10000);
        assertEquals(404, status.get());

        // Setting server to null keeps closeScreens from stopping it a second time, and with
        // nothing listening the call must end in failure -1.
        server.stop();
        server = null;
        assertEquals(-1, (int) answer((Answer<String> a) -> api.sendCodeLogin("13800000013", a)).failure);
    }

    /** fileUpload, checkLoginByCode, saveUserInfo and the password codes work against the server. */
    @Test
    public void callsNoScreenMakes() throws Exception {
        String id = server.addUser("13800000014", "rider14@example.com", null);
        File photo = TestHost.writeJpeg(new File(tmp.getRoot(), "avatar.jpg"), 0x336699);
        // The URL returned by the upload must serve back exactly the uploaded bytes.
        String url = answer((Answer<String> a) -> api.fileUpload(photo, a)).data;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), response.body().bytes());
        }

        // A login code must be sent first, so that server.lastCode has a code to pass to
        // checkLoginByCode.
        answer((Answer<String> a) -> api.sendCodeLogin("13800000014", a));
        WxUserInfo user = answer((Answer<WxUserInfo> a) -> api.checkLoginByCode(server.lastCode("13800000014"), a)).data;
        assertEquals(id, user.getId());
        // checkLoginByCode also stores the account under ACCOUNT_DATA, as the log-in screen does.
        assertTrue(SpUtil.getString("ACCOUNT_DATA").contains(id));
        assertEquals(id, answer((Answer<WxUserInfo> a) -> api.saveUserInfo(user, a)).data.getId());

        // Each password-code call only has to make the server record a code, one for the phone and
        // one for the e-mail.
        answer((Answer<String> a) -> api.sendCodeUpdatePwd("13800000014", a));
        assertNotNull(server.lastCode("13800000014"));
        answer((Answer<String> a) -> api.sendEmailCodeUpdatePwd("rider14@example.com", a));
        assertNotNull(server.lastCode("rider14@example.com"));
    }

    /**
     * Wraps one ApiController call so that answer can hand it a typed Answer.
     */
    private interface Call<T> {
        void make(Answer<T> answer);
    }

    /**
     * Makes the call, then blocks in await for up to 10 seconds until either callback has run; the
     * returned Answer holds either data or failure.
     */
    private static <T> Answer<T> answer(Call<T> call) {
        Answer<T> answer = new Answer<>();
        call.make(answer);
        return answer.await();
    }
}
