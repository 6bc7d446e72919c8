package com.dalrivo.smarthelmet.account;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.LoadingActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.account.AccountStandIn;

/**
 * What the account tests share: the account server on 127.0.0.1:9080 (launch images from
 * launchDir) and the screens opened as the phone opens them.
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
        TestHost.close(opened);
        TestHost.stopCamera(null);
        if (server != null) server.stop();
    }

    /** Creates, starts and resumes the screen the intent names. */
    protected <T extends Activity> T open(Intent intent) {
        ActivityController<T> controller = TestHost.setup(intent);
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen that the app started last (waits for it). */
    protected <T extends Activity> T follow(Activity from) {
        return open(TestHost.nextStarted(from));
    }

    /** The app opened from the launcher icon. */
    protected LoadingActivity launch() {
        return open(TestHost.launcher());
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

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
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
