/*
 * Runs one test per user job on the Album tab's file lists, on top of FilesHost's camera, card
 * folder and UI helpers. A test starts from connected() or offline(), opens a folder tile with
 * album(), picks a tab's list with page(), and checks rows with waitNames, which waits until the
 * row names match in order. Jobs covered are listing camera and phone files, deleting,
 * downloading, sharing and the photo viewer; each one checks both the rows and the files on the
 * card or the phone. The two private helpers at the end unwrap a share chooser and compare a
 * shared uri's bytes with a file.
 */
package com.dalrivo.smarthelmet.files;

import static com.dalrivo.smarthelmet.TestHost.dialogShows;
import static com.dalrivo.smarthelmet.TestHost.tap;
import static com.dalrivo.smarthelmet.TestHost.tapInDialog;
import static com.dalrivo.smarthelmet.TestHost.waitFor;
import static com.dalrivo.smarthelmet.TestHost.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.TestHost;
import com.dalrivo.smarthelmet.page.activity.FileListActivity;
import com.dalrivo.smarthelmet.page.activity.MainActivity;
import com.dalrivo.smarthelmet.page.activity.PhotoDisplayActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The Album tab's file lists, one test per job. */
public class FileListJobsTest extends FilesHost {

    /** The camera's files by tab, newest first, with thumbnails; refresh, paging, rear camera. */
    @Test
    public void cameraFilesAreListed() throws Exception {
        // Opens the list for the camera's folder tile; its title names the front camera first.
        FileListActivity list = album(connected(), R.id.cl_device_file);
        TextView title = list.findViewById(R.id.tv_title);
        assertEquals(list.getString(R.string.front_camera) + " " + list.getString(R.string.device_file), title.getText().toString());

        RecyclerView videos = page(list, 0);
        // The first page holds seven videos, newest first; pulling with -400 loads the next page,
        // adding VID_01 and VID_00.
        waitNames(videos, "VID_08.AVI", "VID_07.AVI", "VID_06.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        waitThumbs(videos);
        pull(videos, -400);
        waitNames(videos, "VID_08.AVI", "VID_07.AVI", "VID_06.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI",
                "VID_01.AVI", "VID_00.AVI");
        // Tab 2 holds the photos, tab 1 the emergency clips.
        RecyclerView photos = page(list, 2);
        waitNames(photos, "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        waitThumbs(photos);

        // The camera stores an emergency clip; pulling the empty emergency tab reads the card again.
        RecyclerView emergency = page(list, 1);
        assertEquals(0, emergency.getAdapter().getItemCount());
        TestHost.writeAvi(new File(card, "front/VID_30_EME.AVI"), 2, 10);
        // Pulling with +400 refreshes, so the clip written to the card just now appears.
        pull(emergency, 400);
        waitNames(emergency, "VID_30_EME.AVI");
        // The photo tab is unchanged after the emergency tab's refresh.
        waitNames(page(list, 2), "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");

        // The right-hand title button switches to the rear camera, whose tabs list the card's rear
        // files.
        tap(list, R.id.tv_right);
        assertEquals(list.getString(R.string.rear_camera) + " " + list.getString(R.string.device_file), title.getText().toString());
        waitNames(page(list, 0), "VID_20.AVI");
        waitNames(page(list, 1), "VID_21_EME.AVI");
        waitNames(page(list, 2), "IMG_22.JPG");
    }

    /** With no card the folder says so; while recording it asks first, stops, then opens. */
    @Test
    public void noCardOrRecordingIsSaidFirst() throws Exception {
        MainActivity main = connected();
        // Waits until the app has taken in the card's removal, so the tap below sees it gone.
        camera.setCardPresent(false);
        waitFor("card out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BaseApplication.getInstance().isSdcardExist();
            }
        });
        tapFolder(main, R.id.cl_device_file);
        // With no card, the tap gives the offline toast and opens nothing.
        assertEquals(main.getString(R.string.sdcard_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        camera.setCardPresent(true);
        // Starts recording from the client; the wait below needs both the card back and a record
        // state of 1 before the tile is tapped.
        ClientManager.getClient().tryToRecordVideo(true, null);
        waitFor("recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.getInstance().isSdcardExist()
                        && BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1;
            }
        });
        tap(main, R.id.cl_device_file);
        // While recording, the tile asks first and opens nothing until confirmed.
        assertTrue(dialogShows(main.getString(R.string.stop_recording_tips)));
        assertNull(shadowOf(main).getNextStartedActivity());
        tapInDialog(main.getString(R.string.confirm));
        final FileListActivity list = follow();
        // Confirming stops recording on the camera, whose VIDEO_CTRL status is now "0", and then
        // opens the list.
        assertEquals("0", camera.getSetting("VIDEO_CTRL", "status"));
        waitFor("rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(page(list, 0)).size() == 7;
            }
        });
        // Seven rows: the clip just stopped is row 0, so VID_08 comes second.
        assertEquals("VID_08.AVI", names(page(list, 0)).get(1)); // after the clip just stopped
    }

    /** The phone's videos and photos under the app's folders. */
    @Test
    public void phoneFilesAreListed() throws Exception {
        // No camera: only the phone's folders are listed.
        MainActivity main = offline();
        phoneFile("video", "VID_A.AVI");
        // Files in nested folders under the app's video folder are listed too.
        phoneFile("video", "u1/Media/cut/VID_B.AVI");
        File photo = phoneFile("image", "u1/Media/Download/IMG_A.JPG");
        // GregorianCalendar counts months from 0, so month 0 is January; the row must show this
        // local time as year-month-day hour:minute:second.
        photo.setLastModified(new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTimeInMillis());
        FileListActivity list = album(main, R.id.cl_local_file);
        assertEquals(list.getString(R.string.local_file), ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        // Sorted because the order of the phone's videos is not part of the rule.
        assertEquals(Arrays.asList("VID_A.AVI", "VID_B.AVI"), sorted(names(page(list, 0))));
        RecyclerView photos = page(list, 1);
        assertEquals(Arrays.asList("IMG_A.JPG"), names(photos));
        // The row shows the file's own size and date.
        assertEquals(Formatter.formatFileSize(list, photo.length()), ((TextView) row(photos, 0).findViewById(R.id.tv_file_size)).getText().toString());
        assertEquals("2024-01-02 03:04:05", ((TextView) row(photos, 0).findViewById(R.id.tv_file_time)).getText().toString());
    }

    /** Selected camera files leave the list and the card; so do the phone's. */
    @Test
    public void selectedFilesAreDeleted() throws Exception {
        MainActivity main = connected();
        FileListActivity list = album(main, R.id.cl_device_file);
        RecyclerView videos = page(list, 0);
        waitNames(videos, "VID_08.AVI", "VID_07.AVI", "VID_06.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        // Rows 0 and 2 are VID_08 and VID_06.
        select(videos, 0, 2);
        tap(list, R.id.ll_delete);
        tapInDialog(list.getString(R.string.confirm));
        waitNames(videos, "VID_07.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI");
        // The next page and a refresh show each remaining file once, and no deleted one.
        pull(videos, -400);
        waitNames(videos, "VID_07.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI", "VID_01.AVI", "VID_00.AVI");
        pull(videos, 400);
        waitNames(videos, "VID_07.AVI", "VID_05.AVI", "VID_04.AVI", "VID_03.AVI", "VID_02.AVI", "VID_01.AVI", "VID_00.AVI");
        // Deleted files are gone from the card; a file that was not selected stays.
        assertFalse(new File(card, "front/VID_08.AVI").exists());
        assertFalse(new File(card, "front/VID_06.AVI").exists());
        assertTrue(new File(card, "front/VID_07.AVI").exists());

        RecyclerView photos = page(list, 2);
        waitNames(photos, "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        // Select-all then delete empties the photo tab.
        tap(list, R.id.ll_selected_all);
        tap(list, R.id.ll_delete);
        tapInDialog(list.getString(R.string.confirm));
        waitNames(photos);
        // The card's front folder keeps only the seven videos not deleted; all photos are gone
        // from it.
        assertEquals(Arrays.asList("VID_00.AVI", "VID_01.AVI", "VID_02.AVI", "VID_03.AVI", "VID_04.AVI", "VID_05.AVI",
                "VID_07.AVI"), sorted(Arrays.asList(new File(card, "front").list())));

        File a = phoneFile("image", "IMG_A.JPG");
        File b = phoneFile("image", "IMG_B.JPG");
        // Closes the camera list and returns to the main screen before opening the phone list.
        list.finish();
        back();
        FileListActivity local = album(main, R.id.cl_local_file);
        photos = page(local, 1);
        // Row order on the phone list is not fixed, so the row to keep is looked up; with two
        // rows, 1 - keep is the other one.
        int keep = names(photos).indexOf("IMG_A.JPG");
        select(photos, 1 - keep);
        tap(local, R.id.ll_delete);
        tapInDialog(local.getString(R.string.confirm));
        waitNames(photos, "IMG_A.JPG");
        assertTrue(a.exists());
        assertFalse(b.exists());
    }

    /** Selected camera photos land in the app's image folder and in the phone's list. */
    @Test
    public void cameraPhotosAreDownloaded() throws Exception {
        MainActivity main = connected();
        FileListActivity list = album(main, R.id.cl_device_file);
        RecyclerView photos = page(list, 2);
        waitNames(photos, "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        select(photos, 0, 2);
        tap(list, R.id.ll_bottom_middle_btn);
        tapInDialog(list.getString(R.string.confirm));
        waitForToast(list.getString(R.string.download_complete));
        // The download folder is built from the app's image folder, the install UUID, then
        // Media/Download.
        File saved = new File(Constants.splicingFilePath("image" + File.separator + BaseApplication.getInstance().getUUID(),
                "Media", "Download"));
        assertEquals(Arrays.asList("IMG_03.JPG", "IMG_07.JPG"), sorted(Arrays.asList(saved.list())));
        // The downloaded photo is a byte-for-byte copy of the card's file.
        assertArrayEquals(Files.readAllBytes(new File(card, "front/IMG_07.JPG").toPath()),
                Files.readAllBytes(new File(saved, "IMG_07.JPG").toPath()));

        list.finish();
        back();
        FileListActivity local = album(main, R.id.cl_local_file);
        // Downloads show in the phone's photo list.
        assertEquals(Arrays.asList("IMG_03.JPG", "IMG_07.JPG"), sorted(names(page(local, 1))));
    }

    /** The share intent carries the selected phone files. */
    @Test
    public void phoneFilesAreShared() throws Exception {
        MainActivity main = offline();
        File a = phoneFile("image", "IMG_A.JPG");
        File b = phoneFile("image", "IMG_B.JPG");
        FileListActivity list = album(main, R.id.cl_local_file);
        RecyclerView photos = page(list, 1);
        int rowA = names(photos).indexOf("IMG_A.JPG");
        // One selected file is shared with ACTION_SEND and a single stream uri.
        select(photos, rowA);
        tap(list, R.id.ll_bottom_middle_btn);
        Intent send = shared(list);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertContent(a, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Selecting the other row as well gives two files, so the share becomes
        // ACTION_SEND_MULTIPLE.
        select(photos, 1 - rowA);
        tap(list, R.id.ll_bottom_middle_btn);
        send = shared(list);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The uris follow row order, so uri rowA is file a.
        assertContent(a, uris.get(rowA));
        assertContent(b, uris.get(1 - rowA));
    }

    /** The photo viewer walks the list, downloads, deletes (a refusal is told); a phone photo is shared. */
    @Test
    public void photoViewerWalksDownloadsAndDeletes() throws Exception {
        MainActivity main = connected();
        FileListActivity list = album(main, R.id.cl_device_file);
        RecyclerView photos = page(list, 2);
        waitNames(photos, "IMG_07.JPG", "IMG_05.JPG", "IMG_03.JPG");
        // Row 1 of the newest-first photos is IMG_05.
        tap(row(photos, 1));
        PhotoDisplayActivity viewer = follow();
        TextView title = viewer.findViewById(R.id.tv_title);
        assertEquals("IMG_05.JPG", title.getText().toString());
        waitPicture(viewer.findViewById(R.id.iv_photo_display));
        tap(viewer, R.id.iv_next);
        assertEquals("IMG_03.JPG", title.getText().toString());
        tap(viewer, R.id.iv_next);
        // At the last photo, next only shows a toast and the title stays.
        assertEquals(viewer.getString(R.string.is_last_file), ShadowToast.getTextOfLatestToast());
        assertEquals("IMG_03.JPG", title.getText().toString());
        tap(viewer, R.id.iv_last);
        // Two steps back from IMG_03 pass IMG_05 and reach IMG_07, the first photo.
        tap(viewer, R.id.iv_last);
        assertEquals("IMG_07.JPG", title.getText().toString());
        tap(viewer, R.id.iv_last);
        assertEquals(viewer.getString(R.string.is_first_file), ShadowToast.getTextOfLatestToast());

        // Downloads the photo shown, IMG_07, into the phone's download folder.
        tap(viewer, R.id.iv_download);
        tapInDialog(viewer.getString(R.string.confirm));
        waitForToast(viewer.getString(R.string.download_complete));
        File saved = new File(Constants.splicingFilePath("image" + File.separator + BaseApplication.getInstance().getUUID(),
                "Media", "Download"), "IMG_07.JPG");
        assertTrue(saved.exists());

        // The camera refuses to delete a photo gone from its card: the viewer says so and stays.
        File photo = new File(card, "front/IMG_07.JPG");
        File away = new File(tmp.getRoot(), "IMG_07.JPG");
        // Moving the file off the card makes the camera's delete fail; it is moved back
        // afterwards.
        assertTrue(photo.renameTo(away));
        tap(viewer, R.id.ll_delete);
        tapInDialog(viewer.getString(R.string.confirm));
        waitForToast(viewer.getString(R.string.delete_fail));
        // On the failure the confirm dialog is closed and the viewer stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(viewer.isFinishing());
        assertTrue(away.renameTo(photo));

        tap(viewer, R.id.ll_delete);
        tapInDialog(viewer.getString(R.string.confirm));
        // The second delete succeeds: the viewer closes and, after going back, the list has
        // dropped the photo, also after a refresh.
        waitFinished(viewer);
        assertFalse(new File(card, "front/IMG_07.JPG").exists());
        back();
        waitNames(photos, "IMG_05.JPG", "IMG_03.JPG");
        pull(photos, 400);
        waitNames(photos, "IMG_05.JPG", "IMG_03.JPG");

        // The phone's copy: share it, then delete it.
        list.finish();
        back();
        FileListActivity local = album(main, R.id.cl_local_file);
        RecyclerView phonePhotos = page(local, 1);
        // The phone list shows only the copy downloaded above.
        waitNames(phonePhotos, "IMG_07.JPG");
        tap(row(phonePhotos, 0));
        viewer = follow();
        tap(viewer, R.id.iv_download);
        // On a phone photo the download button shares; with no network that has internet it shows
        // only a toast.
        assertEquals(viewer.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet); // the phone's mobile data
        tap(viewer, R.id.iv_download);
        // Now the button starts a chooser whose stream is the downloaded file.
        assertContent(saved, shared(viewer).getParcelableExtra(Intent.EXTRA_STREAM));
        tap(viewer, R.id.ll_delete);
        tapInDialog(viewer.getString(R.string.confirm));
        // Deleting a phone photo closes the viewer at once and removes the file.
        assertTrue(viewer.isFinishing());
        assertFalse(saved.exists());
        back();
        waitNames(phonePhotos);
    }

    /** The intent the chooser the screen started is sharing. */
    private static Intent shared(Activity activity) {
        // The first activity the screen started must be a chooser; the intent it wraps is
        // returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The receiver reading the uri gets the file's bytes. */
    private static void assertContent(File file, Uri uri) throws Exception {
        // Reads the uri through the app's ContentResolver, as a receiving app would.
        InputStream in = BaseApplication.getInstance().getContentResolver().openInputStream(uri);
        // The buffer is one byte larger than the file, so a longer stream shows up as a length
        // mismatch instead of being cut to size.
        byte[] bytes = new byte[(int) file.length() + 1];
        int n = 0;
        // Reads until read returns 0 or -1; once the buffer is full the requested length is 0,
        // which also ends the loop.
        for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0; ) n += r;
        in.close();
        assertArrayEquals(Files.readAllBytes(file.toPath()), Arrays.copyOf(bytes, n));
    }

    private static List<String> sorted(List<String> names) {
        // Sorts a copy, so the caller's list is left as it was.
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }
}
