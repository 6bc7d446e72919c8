/*
 * Drives the account flows end to end on Robolectric screens against the local account server that
 * Screens starts: launch images, registration and log-in by code, the agreement pages, the Mine
 * tab and profile, changing phone and e-mail, log-out, and language. Each test opens screens the
 * way the phone would, with launch() and then follow() for every activity the previous screen
 * started. Each test checks what the app stored under ACCOUNT_DATA in SpUtil. signIn and change
 * are shared walks through the log-in form and the four-step account update. text gives the Mine
 * tab label for a locale, so the language checks do not depend on the current configuration.
 */
package com.dalrivo.smarthelmet.account;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.waitForText;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.LoadingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.activity.WebViewActivity;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.sp.SpUtil;
import com.dalrivo.smarthelmet.widget.view.PhoneCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The account jobs, each from the launcher icon on, against the account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Screens {

    /** Launch images from the server under the countdown, then the choices; skip; a file that is no picture is passed over. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the pictures for real
    public void launchShowsServerImagesThenChoices() throws Exception {
        // Two JPEGs written into launchDir are the launch images the server offers; the test later
        // expects both of them copied into the app's AD folder.
        TestHost.writeJpeg(new File(launchDir, "page_1.jpg"), 0x1d4f91);
        TestHost.writeJpeg(new File(launchDir, "page_2.jpg"), 0x8a1d91);
        LoadingActivity loading = launch();
        ImageView image = loading.findViewById(R.id.iv_ad_display);
        TestHost.waitFor("a launch image", () -> image.getVisibility() == View.VISIBLE, 10000);
        // The countdown is read at the moment the first image becomes visible, so it must already
        // show 2 then.
        assertEquals("2", ((TextView) loading.findViewById(R.id.tv_count_down)).getText().toString());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // Both downloads land in the AD folder under the app directory, so an extra or missing
        // file changes this count.
        assertEquals(2, new File(DeviceTools.getAppDirectory(loading), "AD").listFiles().length);
        waitForChoices(loading);
        assertEquals(View.GONE, image.getVisibility());

        // A second launch with the same served images must bring up the choices as soon as skip is
        // tapped, without waiting, and must hide the image.
        LoadingActivity again = launch();
        View skip = again.findViewById(R.id.tv_skip);
        TestHost.waitFor("skip", () -> skip.isShown(), 10000);
        tap(skip);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_register).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.iv_ad_display).getVisibility());

        // A file that is not a JPEG joins the served set, and the launch must still end at the
        // choices rather than stall on it.
        TestHost.write(new File(launchDir, "page_3.jpg"), "not a picture".getBytes());
        waitForChoices(launch());
    }

    /** Gets a code for account on the log-in screen the choice opens, then signs in with it. */
    private MainActivity signIn(LoadingActivity loading, int choice, String account, boolean tryWrongCode) {
        waitForChoices(loading);
        tap(loading, choice);
        Activity login = follow(loading);
        type(login, R.id.tv_account, account);
        // server.lastCode(account) below reads the code that this request produced.
        tap(login, R.id.tv_get_verity_code);
        waitForToast(login.getString(R.string.send_code_success));
        // The agreement box must be ticked before submit sends anything; unticked, the form only
        // shows please_agree_first, as AccountRulesTest checks.
        tap(login, R.id.iv_agree_state);
        if (tryWrongCode) {
            // 12345 is a code the server never sent, so log-in must fail with login_err and leave
            // the form open for the real code.
            type(login, R.id.tv_verity_code, "12345");
            tap(login, R.id.tv_btn);
            waitForToast(login.getString(R.string.login_err));
        }
        type(login, R.id.tv_verity_code, server.lastCode(account));
        tap(login, R.id.tv_btn);
        MainActivity main = follow(login);
        // A successful log-in opens the main screen and closes both the log-in screen and the
        // launch screen behind it.
        TestHost.waitFor("the launch screen closes", () -> loading.isFinishing(), 10000);
        assertTrue(login.isFinishing());
        return main;
    }

    /** Register by phone and by e-mail. */
    @Test
    public void registerByPhoneAndByEmail() {
        for (String account : new String[]{"13800000002", "rider2@example.com"}) {
            // Clearing the stored account first means the contains check below can pass only if
            // this registration wrote it.
            SpUtil.remove("ACCOUNT_DATA");
            signIn(launch(), R.id.tv_register, account, false);
            assertTrue(SpUtil.getString("ACCOUNT_DATA").contains(account));
        }
    }

    /** Log in by phone and by e-mail; a wrong code is refused first. */
    @Test
    public void logInByPhoneAndByEmail() {
        // addUser returns the new account's id, and after log-in the stored ACCOUNT_DATA must
        // contain that id rather than only the phone or e-mail typed.
        String byPhone = server.addUser("13800000003", null, null);
        String byEmail = server.addUser(null, "rider3@example.com", null);
        signIn(launch(), R.id.tv_login, "13800000003", true);
        assertTrue(SpUtil.getString("ACCOUNT_DATA").contains(byPhone));
        SpUtil.remove("ACCOUNT_DATA");
        signIn(launch(), R.id.tv_login, "rider3@example.com", false);
        assertTrue(SpUtil.getString("ACCOUNT_DATA").contains(byEmail));
    }

    /** The agreement and privacy links open their pages under their titles. */
    @Test
    public void agreementLinksOpenTheirPages() {
        LoadingActivity loading = launch();
        waitForChoices(loading);
        tap(loading, R.id.tv_register);
        Activity login = follow(loading);
        TextView agreement = login.findViewById(R.id.tv_agree_content);
        Spanned text = (Spanned) agreement.getText();
        Set<String> titles = new HashSet<>();
        // Each clickable span in the agreement text is clicked directly, and each click must start
        // a WebViewActivity that follow then opens.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(agreement);
            WebViewActivity page = follow(login);
            String title = ((TextView) page.findViewById(R.id.tv_title)).getText().toString();
            // The page title must equal the exact text the link covers, cut from the span's start
            // to its end.
            assertEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString(), title);
            assertNotNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
            titles.add(title);
        }
        // Two distinct titles show that the two links open different pages: the service agreement
        // and the privacy policy.
        assertEquals(2, titles.size());
        assertTrue(titles.contains(login.getString(R.string.service_agreement)));
        assertTrue(titles.contains(login.getString(R.string.privacy_policy)));
    }

    /**
     * The Mine tab shows the server's nickname and account; the header opens the details; an
     * answer that comes after the tab closed is dropped.
     */
    @Test
    public void profileShowsTheAccount() throws InterruptedException {
        // mineTab launches already signed in, so no log-in form is involved and the nickname comes
        // from the server's record for this id.
        MainActivity main = mineTab(server.addUser("13800000005", null, "Rider Five"));
        waitForText(main.findViewById(R.id.tv_me_nickname), "Rider Five");
        assertEquals("13800000005", ((TextView) main.findViewById(R.id.me_tv_account)).getText().toString());
        tap(main, R.id.me_item_head);
        Activity info = follow(main);
        waitForText(info.findViewById(R.id.tv_user_nickname), "Rider Five");
        assertEquals("13800000005", ((TextView) info.findViewById(R.id.tv_user_phone)).getText().toString());

        // A second main screen is built and then destroyed before its main thread handles the
        // server's answer; with no assertion, the test passes as long as delivering that late
        // answer throws nothing.
        ActivityController<MainActivity> closed;
        synchronized (server) { // the server answers once the screen is up
            closed = Robolectric.buildActivity(MainActivity.class).setup();
        }
        Thread.sleep(500); // the answer waits for the main thread
        closed.destroy();
        // Runs the main looper so that the answer queued for the destroyed screen gets handled.
        TestHost.runFor(100);
    }

    /** Runs PhoneUpdateActivity's four steps from the account row to the new account. */
    private void change(Activity info, int row, String current, String next) {
        tap(info, row);
        Activity update = follow(info);
        // Step 1 must show a dialog while the code is being sent, and that dialog must be gone
        // once step 2 appears.
        update.findViewById(R.id.btn_step1_sure).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForVisible(update, R.id.layout_step_2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PhoneCode first = update.findViewById(R.id.pc_1);
        ((EditText) first.getChildAt(0)).setText(server.lastCode(current));
        waitForVisible(update, R.id.layout_step_3);
        type(update, R.id.edit_new_phone, next);
        tap(update, R.id.btn_step3_sure);
        waitForVisible(update, R.id.layout_step_4);
        PhoneCode second = update.findViewById(R.id.pc_2);
        ((EditText) second.getChildAt(0)).setText(server.lastCode(next));
        waitForToast(update.getString(R.string.phone_bind_success));
    }

    /** Change the bound phone and the e-mail; the profile shows the new ones. */
    @Test
    public void changePhoneAndEmail() {
        MainActivity main = mineTab(server.addUser("13800000006", "old6@example.com", "Rider Six"));
        // When a user has both a phone and an e-mail on record, the Mine tab shows the e-mail as
        // the account.
        waitForText(main.findViewById(R.id.me_tv_account), "old6@example.com");
        tap(main, R.id.me_item_head);
        Activity info = follow(main);
        change(info, R.id.ll_user_phone, "13800000006", "13800000016");
        waitForText(info.findViewById(R.id.tv_user_phone), "13800000016");
        change(info, R.id.ll_user_email, "old6@example.com", "new6@example.com");
        waitForText(info.findViewById(R.id.tv_user_email), "new6@example.com");
        // The Mine tab behind the details screen also refreshes to the new e-mail.
        waitForText(main.findViewById(R.id.me_tv_account), "new6@example.com");
    }

    /** Log out; the main screen closes and the launch screen shows the choices. */
    @Test
    public void logOut() {
        MainActivity main = mineTab(server.addUser("13800000007", null, null));
        tap(main, R.id.me_item_head);
        Activity info = follow(main);
        tap(info, R.id.tv_logout);
        // Logging out from the details screen ends with the launch screen started, found here
        // through follow(main), and the main screen finishing.
        LoadingActivity loading = follow(main);
        assertTrue(main.isFinishing());
        waitForChoices(loading);
        // Log-out leaves ACCOUNT_DATA as an empty string rather than keeping the old record.
        assertEquals("", SpUtil.getString("ACCOUNT_DATA"));
    }

    /** English and Chinese change the texts; the choice survives a restart. */
    @Test
    public void languageChoiceChangesTextsAndStays() {
        String id = server.addUser("13800000008", null, null);
        MainActivity main = mineTab(id);
        tap(main, R.id.me_item_language);
        Activity language = follow(main);
        tap(language, R.id.item_en);
        // Choosing a language starts a new screen, and that screen's visible texts must include
        // the Mine label in that language.
        assertTrue(TestHost.texts(follow(language).getWindow().getDecorView()).contains(text(Locale.ENGLISH)));
        tap(language, R.id.item_cn);
        assertTrue(TestHost.texts(follow(language).getWindow().getDecorView()).contains(text(Locale.SIMPLIFIED_CHINESE)));

        // a new start begins in the phone's language
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.ENGLISH);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        assertEquals(text(Locale.ENGLISH), resources.getString(R.string.main_tab_me));
        // A sign-in record of age 0 lets the next launch go straight to the main screen.
        signedIn(id, 0);
        LoadingActivity loading = launch();
        assertEquals(loading.getString(R.string.loading_skip), ((TextView) loading.findViewById(R.id.tv_skip)).getText().toString());
        MainActivity restarted = follow(loading);
        // Even with English resources, the restarted main screen shows the Chinese label, so the
        // last choice made in the language screen outlives the restart.
        assertTrue(TestHost.texts(restarted.getWindow().getDecorView()).contains(text(Locale.SIMPLIFIED_CHINESE)));
    }

    /** The Mine tab's label in that language. */
    private static String text(Locale locale) {
        // A separate configuration context gives the label in the requested locale whatever the
        // application's current configuration is; languageChoiceChangesTextsAndStays relies on
        // this after it changes that configuration.
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(configuration);
        return context.getString(R.string.main_tab_me);
    }
}
