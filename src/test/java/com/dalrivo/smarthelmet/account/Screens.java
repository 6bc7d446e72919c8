package com.dalrivo.smarthelmet.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.LoadingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.account.AccountStandIn;

/**
 * What the account tests share: the account server on 127.0.0.1:9080 (launch images from
 * launchDir), the screens opened as the phone opens them, and taps.
 */
public abstract class Screens {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected AccountStandIn server;
    protected File launchDir;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        launchDir = tmp.newFolder("launch");
        server = AccountStandIn.start(9080, launchDir);
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        TestHost.stopServices();
        ClientManager.release();
        if (server != null) server.stop();
    }

    /** Creates, starts and resumes the screen the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            // MainActivity listens for the camera service 300 ms after it starts.
            if (controller.get() instanceof MainActivity) TestHost.runFor(400);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the app started last (waits for it). */
    protected <T extends Activity> T follow(Activity from) {
        final Intent[] next = new Intent[1];
        TestHost.waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        return open(next[0]);
    }

    /** The app opened from the launcher icon. */
    protected LoadingActivity launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalrivo.smarthelmet", LoadingActivity.class.getName()));
    }

    /** The launch screen shows the register and log-in choices. */
    protected static void waitForChoices(LoadingActivity loading) {
        View register = loading.findViewById(R.id.tv_register);
        TestHost.waitFor("the register and log-in choices", () -> register.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.tv_login).getVisibility());
    }

    /** The app remembers the account with this id, logged in ageMs ago. */
    protected static void signedIn(String id, long ageMs) {
        SpUtil.putString("ACCOUNT_DATA", "{\"id\":\"" + id + "\"}");
        SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis() - ageMs);
    }

    /** Launches as a signed-in user and opens the Mine tab. */
    protected MainActivity mineTab(String id) {
        signedIn(id, 0);
        MainActivity main = follow(launch());
        tap(main, R.id.ll_mine);
        return main;
    }

    protected static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    protected static void tap(View view) {
        view.performClick();
        TestHost.runFor(0);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the shown view under root whose text is text (dialog buttons have no ids). */
    protected static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + TestHost.texts(root));
        tap(view);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static void waitForText(TextView view, String text) {
        TestHost.waitFor("\"" + text + "\"", () -> text.contentEquals(view.getText()), 10000);
    }

    protected static void waitForToast(String text) {
        TestHost.waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    protected static void waitForVisible(Activity activity, int id) {
        View view = activity.findViewById(id);
        TestHost.waitFor("view shown", () -> view.getVisibility() == View.VISIBLE, 10000);
    }

    /** Receives one answer of ApiController. */
    protected static class Answer<T> implements NetClient.EntityCallBack<T> {
        volatile boolean done;
        volatile T data;
        volatile Integer failure;

        @Override
        public void onFailure(int code) {
            failure = code;
            done = true;
        }

        @Override
        public void onResponse(T data) {
            this.data = data;
            done = true;
        }

        Answer<T> await() {
            TestHost.waitFor("the server's answer", () -> done, 10000);
            return this;
        }
    }
}
