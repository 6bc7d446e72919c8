/*
 * Runs one Robolectric test that prepares a work folder, starts AccountStandIn on port 9080 with
 * two launch pictures and a camera with a generated card, then builds LoadingActivity. It then
 * lets the main looper run one real second at a time through TestHost, saving a snapshot whenever
 * the visible texts change, until the register view shows or 15 passes end; both servers are
 * stopped in finally.
 */
package com.dalrivo.smarthelmet;

import android.view.View;

import com.dalrivo.smarthelmet.page.activity.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import standin.account.AccountStandIn;
import standin.camera.CameraStandIn;

/**
 * The app's start (README): brings up the account server and camera stand-ins on 127.0.0.1,
 * opens LoadingActivity from the launcher intent the way the phone does, and runs it to its first
 * screens, printing each screen's texts and drawing it to target/start/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File work = new File("target/start").getAbsoluteFile();
        // Clears the previous run so only this run's pictures remain.
        TestHost.deleteTree(work);
        File launch = new File(work, "launch");
        // Different colours tell the two launch pictures apart on the saved screens.
        TestHost.writeJpeg(new File(launch, "page_1.jpg"), 0x1d4f91);
        TestHost.writeJpeg(new File(launch, "page_2.jpg"), 0x8a1d91);
        AccountStandIn account = AccountStandIn.start(9080, launch);
        CameraStandIn camera = TestHost.startCamera(TestHost.makeCard(new File(work, "card")), true);
        try {
            final LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, TestHost.launcher())
                    .setup().get();
            final View choices = activity.findViewById(R.id.tv_register);
            String last = "";
            // Stops when tv_register becomes visible, or after 15 passes otherwise; the test does
            // not fail either way.
            for (int second = 0; second < 15 && choices.getVisibility() != View.VISIBLE; second++) {
                TestHost.runFor(1000);
                last = show(activity, "t" + second, last);
            }
            // Always saved: last is empty and the list's string is at least "[]", so they never
            // match.
            show(activity, "choices", "");
        } finally {
            camera.stop();
            account.stop();
        }
    }

    private static String show(LoadingActivity activity, String name, String last) throws Exception {
        List<String> texts = TestHost.texts(activity.getWindow().getDecorView());
        String now = texts.toString();
        // Unchanged screens are skipped; for example, t3 gets a file only if its texts differ from
        // t2's.
        if (!now.equals(last)) {
            File png = new File("target/start/screen-" + name + ".png").getAbsoluteFile();
            TestHost.savePng(activity, png);
            System.out.println("[screen " + name + "] " + now + " -> " + png);
        }
        return now;
    }
}
