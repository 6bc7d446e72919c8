/*
 * Checks the rules the file lists rest on: how JSonManager orders and empties the camera's file
 * list, how files split into tabs and how select-all follows the rows, that deleting keeps the
 * other entries of that list, and where ItemDecorationUtil's dividers draw. JSonManager is a
 * singleton whose info list the app's lists also use, so cameraList() reads the same entries the
 * UI shows and a test can compare it before and after a UI action. The divider test lays out and
 * draws a small fixed list into a bitmap and samples its pixels.
 */
package com.dalrivo.smarthelmet.files;

import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.PhotoDisplayActivity;
import com.dalrivo.smarthelmet.util.ItemDecorationUtil;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the file lists rest on, their dividers included. */
public class FileListRulesTest extends FilesHost {

    /** The camera's list is kept newest first (an entry without an end time by its start); bad text empties it. */
    @Test
    public void mediaListIsNewestFirst() {
        // The times compared are A's end 09:00, B's start 10:00 (it has no end time) and C's end
        // 09:30, so newest first is B, C, A.
        JSonManager manager = JSonManager.getInstance();
        assertTrue(manager.parseMediaList("{\"file_list\":[{\"name\":\"A\",\"fileEndTime\":\"20240101090000\"},"
                + "{\"name\":\"B\",\"createTime\":\"20240101100000\"},{\"name\":\"C\",\"fileEndTime\":\"20240101093000\"}]}"));
        assertEquals(Arrays.asList("B", "C", "A"), cameraList());
        // Text that is not JSON makes the parse return false and leaves the list empty.
        assertFalse(manager.parseMediaList("<html>"));
        assertTrue(manager.getInfoList().isEmpty());
    }

    /**
     * Photos (emergency ones too) go to the photo tab; select-all follows the rows, the button
     * selects or clears every row, and another page starts unselected.
     */
    @Test
    public void tabsSplitByTypeAndSelectAllFollowsTheRows() throws Exception {
        makeCard();
        // Adds an emergency photo to the card; it must list first in the photo tab, while the
        // emergency tab stays empty.
        media("front/IMG_09_EME.JPG", 9);
        FileListActivity list = album(connected(), R.id.cl_device_file);
        waitNames(page(list, 2), "IMG_09_EME.JPG", "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        assertEquals(0, page(list, 1).getAdapter().getItemCount());

        RecyclerView videos = page(list, 0);
        waitNames(videos, "VID_08.AVI", "VID_07.AVI", "VID_06.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        TextView state = list.findViewById(R.id.tv_selected_state);
        // Six of the seven rows selected still offer "select all"; the seventh switches the label
        // to "cancel".
        select(videos, 0, 1, 2, 3, 4, 5);
        assertEquals(list.getString(R.string.selected_all), state.getText().toString());
        select(videos, 6);
        assertEquals(list.getString(R.string.cancel_selected_all), state.getText().toString());
        // Selecting row 3 again clears it, so the label goes back to "select all".
        select(videos, 3);
        assertEquals(list.getString(R.string.selected_all), state.getText().toString());

        // The button selects every row, and a second tap clears every row.
        tap(list, R.id.ll_selected_all);
        assertEquals(Arrays.asList(true, true, true, true, true, true, true), selected(videos));
        assertEquals(list.getString(R.string.cancel_selected_all), state.getText().toString());
        tap(list, R.id.ll_selected_all);
        assertEquals(Arrays.asList(false, false, false, false, false, false, false), selected(videos));

        // Select-all, then a switch to the photo tab: the label resets and the video rows are
        // unselected.
        tap(list, R.id.ll_selected_all);
        page(list, 2);
        assertEquals(list.getString(R.string.selected_all), state.getText().toString());
        assertEquals(Arrays.asList(false, false, false, false, false, false, false), selected(page(list, 0)));
    }

    /** Deleting camera entries from a page or the viewer drops just them from the camera's list; paging goes on. */
    @Test
    public void deletingCameraEntriesKeepsTheOthers() throws Exception {
        FileListActivity list = album(connected(), R.id.cl_device_file);
        RecyclerView videos = page(list, 0);
        waitNames(videos, "VID_08.AVI", "VID_07.AVI", "VID_06.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        // A copy of the camera's list before deleting; afterwards it must equal this copy minus
        // the deleted names, in the same order.
        List<String> expected = cameraList();
        select(videos, 0, 2);
        tap(list, R.id.ll_delete);
        tapInDialog(list.getString(R.string.confirm));
        waitNames(videos, "VID_07.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        expected.removeAll(Arrays.asList("VID_08.AVI", "VID_06.AVI"));
        assertEquals(expected, cameraList());
        // Paging after a delete still brings in the next files.
        pull(videos, -400);
        waitNames(videos, "VID_07.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI", "VID_01.AVI", "VID_00.AVI");

        RecyclerView photos = page(list, 2);
        waitNames(photos, "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        // Row 1 is IMG_05; deleting from the viewer drops just that name from the camera's list.
        tap(row(photos, 1));
        PhotoDisplayActivity viewer = follow();
        tap(viewer, R.id.ll_delete);
        tapInDialog(list.getString(R.string.confirm));
        waitFinished(viewer);
        back();
        waitNames(photos, "IMG_07.JPG", "IMG_03.JPG");
        expected.remove("IMG_05.JPG");
        assertEquals(expected, cameraList());
    }

    /** The row dividers keep the margins they are given at both ends. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersKeepTheirMargins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap below = drawRows(activity, ItemDecorationUtil.getHorDivider(activity, Color.RED, 4, 10, 20));
        // Row 0 ends at y = 10, so y = 12 lies in the divider below it: clear near both ends, red
        // in the middle.
        assertEquals(0, below.getPixel(5, 12));
        assertEquals(Color.RED, below.getPixel(50, 12));
        assertEquals(0, below.getPixel(85, 12));
        Bitmap beside = drawRows(activity, ItemDecorationUtil.getVerDivider(activity, Color.RED, 4, 10, 20));
        // x = 42 lies just right of the 40 px rows: clear near the top and bottom, red between.
        assertEquals(0, beside.getPixel(42, 5));
        assertEquals(Color.RED, beside.getPixel(42, 20));
        assertEquals(0, beside.getPixel(42, 40));
    }

    /** Two 40 x 10 px rows in a 100 x 50 px list with the divider, drawn. */
    private static Bitmap drawRows(Activity activity, RecyclerView.ItemDecoration divider) {
        // The list is measured and laid out by hand at 100 x 50 px, so the divider draws without
        // the list being in a window.
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(40, 10));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        rows.addItemDecoration(divider);
        rows.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 100, 50);
        // An ARGB_8888 bitmap starts fully transparent, so every pixel nothing drew over reads 0.
        Bitmap drawn = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        rows.draw(new Canvas(drawn));
        return drawn;
    }

    /**
     * Names in the order of JSonManager's current list.
     */
    private static List<String> cameraList() {
        List<String> names = new ArrayList<>();
        for (FileInfo info : JSonManager.getInstance().getInfoList()) names.add(info.getName());
        return names;
    }

    /**
     * A row counts as selected when its select icon view is selected.
     */
    private static List<Boolean> selected(RecyclerView rv) {
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            states.add(row(rv, i).findViewById(R.id.iv_file_select).isSelected());
        }
        return states;
    }
}
