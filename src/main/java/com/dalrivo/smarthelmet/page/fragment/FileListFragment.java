/*
 * Shows a list of files, either from the connected device or stored locally, as videos or photos,
 * and lets the user open, select, share, delete and download them. For device files the full list
 * given to setFileList is kept in allFileDataList and shown in pages of PAGE_COUNT rows through
 * fileDataList, which the adapter displays. Refresh and load more drive putFileDataList, which
 * then asks for thumbnails of videos not yet in the image cache. Selection is stored on each
 * FileInfo; share, delete and download first copy the selected loaded rows into
 * selectedFileDataList, which the download sequence then works through from its head. Deletions
 * come back through the FILE_DELETE event or, for device files, through FILES_DELETE commands that
 * the observer receives between onResume and onPause.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.activity.PhotoDisplayActivity;
import com.dalrivo.smarthelmet.page.activity.videoplayer.DeviceVideoPlayActivity;
import com.dalrivo.smarthelmet.page.activity.videoplayer.LocalVideoPlayerActivity;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.ItemDecorationUtil;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;
import com.dalrivo.smarthelmet.util.dvr.thumb.DeviceThumbHelper;
import com.dalrivo.smarthelmet.util.dvr.thumb.OnRequestListener;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.widget.adapter.FileListAdapter;
import com.dalrivo.smarthelmet.widget.dialog.DownloadDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.util.ArrayList;

import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.listener.OnLoadingListener;
import org.mom.imageloader.core.model.UriInfo;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * <p>File list fragment</p>
 *
 */

public class FileListFragment extends BaseFragment {

    @BindView(R.id.smart_refresh)
    protected SmartRefreshLayout smartRefreshLayout;

    @BindView(R.id.rv_file_list)
    protected RecyclerView fileListRv;

    private FileListAdapter fileListAdapter;

    /**
     * Rows added per page for device files; local files are shown all at once.
     */
    private static final int PAGE_COUNT = 7;

    /**
     * Rows shown by the list. It is passed to the adapter in initRv and changed in place, with
     * notifyDataSetChanged after each change.
     */
    private ArrayList<FileInfo> fileDataList = new ArrayList<>();
    /**
     * Complete list last passed to setFileList; device pages are copied from it by index.
     */
    private ArrayList<FileInfo> allFileDataList = new ArrayList<>();
    /**
     * Selected rows captured by getSelectedFileDataList. The download sequence removes from its
     * head, and the FILES_DELETE handler removes entries the device reports as deleted.
     */
    private ArrayList<FileInfo> selectedFileDataList = new ArrayList<>();

    /**
     * Index in allFileDataList where the next page begins.
     */
    private int startIndex = 0;

    private PermissionHelper permissionHelper;

    private String fileFrom;
    private String fileType;

    /**
     * Starts true so getThumbs does nothing until a device list is resumed, and again after
     * onPause.
     */
    private boolean isPause = true;

    /**
     * The arguments are read back in initView. The code compares fileFrom with FILE_FROM_DEVICE or
     * FILE_FROM_LOCAL and fileType with FILE_TYPE_VIDEO or FILE_TYPE_PHOTO, so any other value
     * turns those branches off.
     */
    public static FileListFragment getInstance(String fileFrom, String fileType) {
        FileListFragment fragment = new FileListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileFrom", fileFrom);
        bundle.putString("fileType", fileType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_file_list;
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);

        // Read before initRv, which needs fileFrom for the adapter and to decide whether paging is
        // enabled; this assumes arguments were set, as getInstance does.
        fileFrom = getArguments().getString("fileFrom");
        fileType = getArguments().getString("fileType");

        initRv();
    }

    @Override
    protected void initData() {
        super.initData();

        // Its callbacks go to permissionInterface, which the download flow depends on.
        permissionHelper = new PermissionHelper(permissionInterface);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only device lists listen for device commands and fetch thumbnails; local lists skip all
        // of this.
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            CommandBus.getInstance().register(iObserver);
            LogUtil.e("register");

            isPause = false;

            // Requests thumbnails for rows already loaded, since isPause kept earlier calls from
            // doing so.
            getThumbs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering stops FILES_DELETE handling while paused, and setting isPause makes later
        // getThumbs calls return at once.
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            CommandBus.getInstance().unregister(iObserver);
            LogUtil.e("unregister");

            isPause = true;
        }
    }

    private void initRv() {
        fileListRv.setLayoutManager(new LinearLayoutManager(getActivityForNotNull()));
        fileListRv.setFocusable(false);
        fileListRv.setFocusableInTouchMode(false);
        // A transparent 1 dp divider that only spaces the rows apart.
        fileListRv.addItemDecoration(ItemDecorationUtil.getHorDivider(getActivityForNotNull(), Color.TRANSPARENT, DensityUtil.dip2px(getActivityForNotNull(), 1)));
        fileListAdapter = new FileListAdapter(getActivityForNotNull(), fileDataList, fileFrom);
        fileListAdapter.openLoadAnimation(false);
        fileListAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(FileInfo fileInfo) {
                // Video rows open the device or local player depending on the source. Photo rows
                // open one viewer that is told the source. Other types do nothing.
                if ("FILE_TYPE_VIDEO".equals(fileType)) {
                    if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                        Intent intent = DeviceVideoPlayActivity.initIntent(getActivityForNotNull(), fileInfo);
                        startActivity(intent);
                    } else {
                        Intent intent = LocalVideoPlayerActivity.initIntent(getActivityForNotNull(), fileInfo);
                        startActivity(intent);
                    }
                } else if ("FILE_TYPE_PHOTO".equals(fileType)) {
                    Intent intent = PhotoDisplayActivity.initIntent(getActivityForNotNull(), fileFrom, fileInfo);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemSelectedClick(FileInfo fileInfo) {
                // Toggles selection on the row's own object, then redraws and reports whether
                // every loaded row is now selected.
                fileInfo.setSelected(!fileInfo.isSelected());
                fileListAdapter.notifyDataSetChanged();

                checkDeviceAllSelectedStatus();
            }
        });

        fileListRv.setAdapter(fileListAdapter);

        // Only device lists page: refresh reloads from the first page and load more appends the
        // next one.
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            smartRefreshLayout.setRefreshHeader(new ClassicsHeader(getActivityForNotNull()));
            smartRefreshLayout.setRefreshFooter(new ClassicsFooter(getActivityForNotNull()));
            smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshlayout) {
                    // Advance first, then append the next slice. The loaded rows are the first
                    // entries of allFileDataList, also after a delete.
                    startIndex = fileDataList.size();
                    putFileDataList();
                }

                @Override
                public void onRefresh(RefreshLayout refreshlayout) {
                    // Refresh restarts paging from the first row of the kept list.
                    startIndex = 0;
                    fileDataList.clear();
                    // With nothing kept, REFRESH_FILE_LIST asks for a new list instead. This
                    // branch does not finish the refresh itself; putFileDataList does that once
                    // setFileList supplies data.
                    if (allFileDataList.isEmpty()) {
                        EventBus.getDefault().post("", "REFRESH_FILE_LIST");
                    } else {
                        putFileDataList();
                    }
                }
            });
        } else {
            // Local lists show everything at once, so both pull gestures are turned off.
            smartRefreshLayout.setEnableRefresh(false);
            smartRefreshLayout.setEnableLoadMore(false);
        }
    }

    /**
     * Replaces the kept list and restarts from page one. setNoMoreData(false) re-enables load more
     * after an earlier page reported the end.
     */
    public void setFileList(ArrayList<FileInfo> list) {
        allFileDataList.clear();
        allFileDataList.addAll(list);

        startIndex = 0;
        fileDataList.clear();
        smartRefreshLayout.setNoMoreData(false);
        putFileDataList();
    }

    private void putFileDataList() {
        // Posted to the main looper because callers may be off the main thread and the adapter and
        // refresh layout must be touched there. The slice uses startIndex as it is when the
        // runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                    // Copies up to PAGE_COUNT rows starting at startIndex. With 10 files and
                    // startIndex 7, end is min(14, 10) = 10, so rows 7 to 9 are added.
                    int end = Math.min(startIndex + PAGE_COUNT, allFileDataList.size());
                    for (int i = startIndex; i < end; i++) {
                        fileDataList.add(allFileDataList.get(i));
                    }
                    fileListAdapter.notifyDataSetChanged();

                    smartRefreshLayout.finishRefresh();

                    // No more data once the next page would pass the end. With 14 files and
                    // startIndex 7: 14 > 14 is false, so one more empty load is allowed. At
                    // startIndex 14, 21 > 14 ends paging.
                    smartRefreshLayout.finishLoadMore(0, true, startIndex + PAGE_COUNT > allFileDataList.size());

                    // The new rows may include uncached videos, so their thumbnails are requested.
                    getThumbs();
                } else {
                    // Local files arrive as one full list, so it is appended whole and load more
                    // is marked as finished.
                    fileDataList.addAll(allFileDataList);
                    fileListAdapter.notifyDataSetChanged();

                    smartRefreshLayout.finishRefresh();

                    smartRefreshLayout.finishLoadMore(0, true, true);
                }
            }
        });
    }

    /**
     * Collects loaded video rows whose thumbnail key is not yet in the image cache and asks the
     * device helper for their covers; photo rows are not requested here.
     */
    private void getThumbs() {
        if (isPause) return;
        if (fileDataList == null || fileDataList.size() <= 0) return;

        ArrayList<FileInfo> videoFileDataList = new ArrayList<>();
        for (FileInfo fileInfo : fileDataList) {
            if (!ImageLoader.getInstance().isCached(fileInfo.generateKey())) {
                if (fileInfo.isVideo()) {
                    LogUtil.e("get thumbs : " + fileInfo.getName());
                    videoFileDataList.add(fileInfo);
                }
            }
        }

        // Nothing is requested when every loaded video is already cached.
        if (videoFileDataList.size() <= 0) return;

        // Ends the running thumbnail work and clears its queue before queuing this set.
        DeviceThumbHelper.getInstance().closeThumbnail();
        DeviceThumbHelper.getInstance().clearThumbQueueTask();
        DeviceThumbHelper.getInstance().requestVideoCoverThumb(videoFileDataList, new OnRequestListener<FileInfo>() {
            @Override
            public void onStart() {
                LogUtil.e("get thumbs start ");
            }

            @Override
            public void onCompleted(FileInfo fileInfo, byte[] data) {
                LogUtil.e("get thumbs onCompleted  " + fileInfo.getName());
                loadVideoThumb(fileInfo, data);
            }

            @Override
            public void onFailure(String reason) {
            }
        });
    }

    /**
     * Feeds the bytes to the image loader under fileInfo.generateKey(), the same key getThumbs
     * checks, so the row is skipped next time. On success the whole list is redrawn.
     */
    private void loadVideoThumb(final FileInfo fileInfo, byte[] jpeg) {
        UriInfo uriInfo = new UriInfo();
        uriInfo.setKey(fileInfo.generateKey());
        uriInfo.setJpeg(jpeg);
        ImageLoader.getInstance().loadImage(uriInfo, new OnLoadingListener() {
            @Override
            public void onLoadingStarted(UriInfo uriInfo, View view) {
            }

            @Override
            public void onLoadingFailed(UriInfo uriInfo, View view, String failReason) {
                LogUtil.e("file name : " + fileInfo.getName() + " , failReason : " + failReason);
            }

            @Override
            public void onLoadingComplete(UriInfo uriInfo, View view, Bitmap loadedImage) {
                refreshAdapter();
            }
        });
    }

    /**
     * Also called after each thumbnail is decoded, so rows can show the cached image.
     */
    public void refreshAdapter() {
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets or clears selection on loaded rows only, then redraws. An exception from the redraw is
     * printed, not thrown.
     */
    public void changeSelectedAllStatus(boolean isSelected) {
        for (FileInfo fileInfo : fileDataList) {
            fileInfo.setSelected(isSelected);
        }
        try {
            fileListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts whether every loaded row is selected. For example, 3 rows with 2 selected posts false,
     * and an empty list also posts false.
     */
    private void checkDeviceAllSelectedStatus() {
        if (fileDataList.isEmpty()) {
            EventBus.getDefault().post(false, "EVENT_BUS_TAG_CHANGE_SELECTED_ALL_STATUS");
            return;
        }

        boolean isAllSelected = true;

        for (FileInfo fileInfo : fileDataList) {
            if (!fileInfo.isSelected()) {
                isAllSelected = false;
            }
        }

        EventBus.getDefault().post(isAllSelected, "EVENT_BUS_TAG_CHANGE_SELECTED_ALL_STATUS");
    }

    /**
     * Rebuilds the selection from loaded rows, keeping their order; share, delete and download all
     * call it first.
     */
    private void getSelectedFileDataList() {
        selectedFileDataList.clear();
        for (FileInfo fileInfo : fileDataList) {
            if (fileInfo.isSelected()) {
                selectedFileDataList.add(fileInfo);
            }
        }
    }

    public void shareFiles() {
        getSelectedFileDataList();
        if (selectedFileDataList.isEmpty()) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.please_select_files_first));
            return;
        }

        // One file goes through the single-file share intent and more go through the list intent;
        // fileType is passed on to both.
        if (selectedFileDataList.size() == 1) {
            Constants.initShareFileIntent(getActivityForNotNull(), selectedFileDataList.get(0).getPath(), fileType);
        } else {
            ArrayList<String> filePathList = new ArrayList<>();
            for (int i = 0; i < selectedFileDataList.size(); i++) {
                filePathList.add(selectedFileDataList.get(i).getPath());
            }
            Constants.initShareFileListIntent(getActivityForNotNull(), filePathList, fileType);
        }
    }

    /**
     * Asks for confirmation before deleting. The confirm branch picks device or local deletion by
     * fileFrom, and any other source does nothing.
     */
    public void deleteFiles() {
        getSelectedFileDataList();
        if (selectedFileDataList.isEmpty()) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.please_select_files_first));
            return;
        }

        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.title_tips), getString(R.string.delete_file_list_hint),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                            deleteDeviceFiles();
                        } else if ("FILE_FROM_LOCAL".equals(fileFrom)) {
                            deleteLocalFiles();
                        }
                    }
                });
    }

    /**
     * Rows are removed per path by the FILES_DELETE handler in iObserver. After an accepted
     * request (response 1), the loading dialog is closed and the select-all state recomputed after
     * 3000 ms in any case. Other responses say the delete failed.
     */
    private void deleteDeviceFiles() {
        ArrayList<String> list = new ArrayList<>();
        for (FileInfo fileInfo : selectedFileDataList) {
            list.add(fileInfo.getPath());
        }
        ClientManager.getClient().tryToDeleteFile(list, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code == 1) {
                    // Dismissed by the FILES_DELETE handler when a report arrives, or by the timer
                    // below.
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkDeviceAllSelectedStatus();
                            DialogUtil.dismissLoadingDialog();
                        }
                    }, 3000);
                } else {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
                }
            }
        });
    }

    /**
     * Rows are not removed here; FILE_REFRESH is posted so the list is rebuilt from storage.
     */
    private void deleteLocalFiles() {
        for (FileInfo fileInfo : selectedFileDataList) {
            new File(fileInfo.getPath()).delete();
        }
        EventBus.getDefault().post("", "FILE_REFRESH");
    }

    /**
     * Captures the selection now, then requests storage write permission. The download starts from
     * permissionInterface once permission is granted and the user confirms.
     */
    public void downloadSelectedFile() {
        getSelectedFileDataList();

        if (selectedFileDataList.isEmpty()) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.please_select_files_first));
            return;
        }

        permissionHelper.requestPermissions(getActivityForNotNull(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so permissionHelper can call back into permissionInterface.
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Callbacks for the storage permission request made in downloadSelectedFile; its request code
     * ties the result to that request.
     */
    PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {
        @Override
        public int getPermissionsRequestCode() {
            return Constants.REQUEST_CODE_TO_DOWNLOAD_FILE;
        }

        @Override
        public void requestPermissionsSuccess() {
            showDownloadCheckDialog();
        }

        @Override
        public void requestPermissionsFail() {
            // When permission is refused, the user may open the app's settings page to grant it
            // there.
            DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.dialog_tips), getString(R.string.file_permission_request_fail),
                    getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                        }
                    }, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                            DeviceTools.goToAppDetailSetting(getActivityForNotNull(), 0);
                        }
                    });
        }
    };

    /**
     * On confirm, selectedFileDataList is downloaded as videos or photos depending on fileType.
     */
    private void showDownloadCheckDialog() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.title_tips), getString(R.string.download_file_list_hint),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();

                        if ("FILE_TYPE_VIDEO".equals(fileType)) {
                            downloadVideo();
                        } else if ("FILE_TYPE_PHOTO".equals(fileType)) {
                            downloadPhoto();
                        }
                    }
                });
    }

    /**
     * Downloads the head of the queue in a DownloadDialog, and each completion, whether it
     * succeeded or not, moves to the next file. onStop does not advance, so a stopped download
     * leaves the rest of the queue undone.
     */
    private void downloadVideo() {
        if (selectedFileDataList.isEmpty()) return;

        DownloadDialog downloadDialog = DownloadDialog.newInstance(selectedFileDataList.get(0));
        downloadDialog.setOnDownloadStateListener(new DownloadDialog.OnDownloadStateListener() {
            @Override
            public void onCompletion(boolean isSuccess) {
                downloadNext();
            }

            @Override
            public void onStop() {
            }
        });
        downloadDialog.show(getChildFragmentManager(), "DownloadDialog");
    }

    /**
     * Downloads the head of the queue as a photo. If the target file already exists, the download
     * is skipped and the queue moves on.
     */
    private void downloadPhoto() {
        if (selectedFileDataList.isEmpty()) return;

        FileInfo fileInfo = selectedFileDataList.get(0);

        String address = ClientManager.getClient().getAddress();
        String saveFilename = ApiUtil.getDownloadFilename(fileInfo);
        // The target path is built from an image folder keyed by the application's UUID, the
        // camera directory for the file and a Download folder, followed by the download file name.
        String savePath = Constants.splicingFilePath("image" + File.separator + BaseApplication.getInstance().getUUID(), ApiUtil.checkCameraDir(fileInfo), "Download") + File.separator + saveFilename;
        final File saveFile = new File(savePath);

        if (saveFile.exists()) {
            downloadNext();
        } else {
            UriInfo uriInfo = new UriInfo();
            uriInfo.setSavePath(savePath);
            uriInfo.setKey(fileInfo.generateKey());
            // The photo is fetched from the device address on port 8080 at the file's path.
            uriInfo.setUrl(ApiUtil.formatUrl(address, 8080, fileInfo.getPath()));
            ImageLoader.getInstance().downloadImage(uriInfo, new OnLoadingListener() {
                @Override
                public void onLoadingStarted(UriInfo uriInfo, View view) {
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                }

                @Override
                public void onLoadingFailed(UriInfo uriInfo, View view, String failReason) {
                    // A failed photo is skipped, and the queue still advances.
                    DialogUtil.dismissLoadingDialog();
                    downloadNext();
                }

                @Override
                public void onLoadingComplete(UriInfo uriInfo, View view, Bitmap loadedImage) {
                    DialogUtil.dismissLoadingDialog();

                    // Lets the gallery pick up the saved file.
                    DeviceTools.notificationGallery(saveFile, getActivityForNotNull(), false);

                    downloadNext();
                }
            });
        }
    }

    /**
     * Drops the finished head of the queue, then either starts the next file or, once the queue is
     * empty, clears all selections and shows a completion toast. With 3 selected photos the size
     * goes 2, 1, 0 across three calls, and the third call shows the toast.
     */
    private void downloadNext() {
        selectedFileDataList.remove(0);
        if (selectedFileDataList.size() == 0) {
            // Posted to the main looper because this can be reached from download callbacks, while
            // the adapter and the toast need the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    changeSelectedAllStatus(false);
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.download_complete));
                }
            });
        } else {
            if ("FILE_TYPE_VIDEO".equals(fileType)) {
                downloadVideo();
            } else if ("FILE_TYPE_PHOTO".equals(fileType)) {
                downloadPhoto();
            }
        }
    }

    /**
     * Removes rows equal to fileInfo from the loaded and full lists. Only loaded rows are
     * searched, so a matching entry not yet paged in stays in allFileDataList.
     */
    @Subscriber(tag = "FILE_DELETE")
    private void onFileDelete(FileInfo fileInfo) {
        for (int i = 0; i < fileDataList.size(); i++) {
            FileInfo info = fileDataList.get(i);
            if (info.equals(fileInfo)) {
                fileDataList.remove(i);
                allFileDataList.remove(info);
                if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                    // Removed by entry: the full list's indexes differ from fileDataList's.
                    JSonManager.getInstance().getInfoList().remove(fileInfo);
                    ImageLoader.getInstance().remove(fileInfo.generateKey());
                }
                // Steps back so the row that shifted into index i is checked as well.
                i--;
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }

    @Subscriber(tag = "GET_FILE_LIST")
    private void onGetFileListRequest(String string) {
        // Only the page on screen answers (the pager shows only its menu): the asker is the photo
        // or video viewer opened from that page, which walks the list it gets.
        if (!isMenuVisible()) return;
        EventBus.getDefault().post(fileDataList, "RETURN_FILE_LIST");
    }

    /**
     * Receives device commands while registered between onResume and onPause; commands that report
     * an error are ignored.
     */
    private IObserver<CmdInfo> iObserver = new IObserver<CmdInfo>() {
        @Override
        public void onCommand(CmdInfo cmdInfo) {
            if (cmdInfo.getErrorType() != 0) {
                return;
            }

            switch (cmdInfo.getTopic()) {
                case "FILES_DELETE":
                    // Closes the loading dialog from deleteDeviceFiles as soon as any delete
                    // report arrives.
                    DialogUtil.dismissLoadingDialog();
                    String path = cmdInfo.getParams().get("path");
                    // Rows are matched only while a delete selection is pending; otherwise the
                    // select-all state is just recomputed.
                    if (!TextUtils.isEmpty(path) && fileDataList != null && fileDataList.size() > 0 && selectedFileDataList != null && selectedFileDataList.size() > 0) {
                        for (int i = 0; i < fileDataList.size(); i++) {
                            FileInfo info = fileDataList.get(i);
                            if (path.equals(info.getPath())) {
                                fileDataList.remove(i);
                                allFileDataList.remove(info);
                                selectedFileDataList.remove(info);
                                // Removed by entry: the full list's indexes differ from fileDataList's.
                                JSonManager.getInstance().getInfoList().remove(info);
                                ImageLoader.getInstance().remove(info.generateKey());
                                fileListAdapter.notifyDataSetChanged();
                            }
                        }
                        // The report that empties the selection finishes the delete, so the
                        // select-all state is posted again.
                        if (selectedFileDataList.isEmpty()) {
                            checkDeviceAllSelectedStatus();
                            DialogUtil.dismissLoadingDialog();
                        }
                    } else {
                        checkDeviceAllSelectedStatus();
                        DialogUtil.dismissLoadingDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
