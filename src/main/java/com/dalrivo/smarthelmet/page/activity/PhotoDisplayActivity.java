/*
 * Shows one photo, either fetched over HTTP from the connected camera or decoded from a local
 * file, and lets the user step to neighbouring photos, delete it, and download or share it. The
 * fileFrom extra picks the mode: FILE_FROM_DEVICE sends display, download and delete through the
 * device client, the image loader and the command bus, while FILE_FROM_LOCAL works on the file
 * path directly. The neighbour list starts empty and is filled only by RETURN_FILE_LIST event
 * posts. Deleting a device photo takes two steps: the send reply raises a loading dialog, then the
 * FILES_DELETE command observer closes it and finishes the screen.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.listener.OnLoadingListener;
import org.mom.imageloader.core.model.UriInfo;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class PhotoDisplayActivity extends BaseActivity {

    @BindView(R.id.iv_photo_display)
    protected ImageView photoDisplayIv;
    @BindView(R.id.iv_download)
    protected ImageView downloadIv;

    /**
     * Photo on screen now; the step buttons replace it, and the delete, download and share actions
     * all act on whichever photo it holds.
     */
    protected FileInfo fileInfo;

    /**
     * Neighbour list used by the step buttons; onReturnFileList appends to it and nothing clears
     * it, so a repeated RETURN_FILE_LIST post adds the same entries again.
     */
    protected ArrayList<FileInfo> fileInfoList = new ArrayList<>();

    /**
     * Either FILE_FROM_DEVICE or FILE_FROM_LOCAL; any other value sets only the title, leaving the
     * image, the action icon and confirmed deletes without effect.
     */
    protected String fileFrom;

    private PermissionHelper permissionHelper;

    /**
     * initView reads both extras back under these same keys, and fileInfo must be non-null because
     * display starts with its name.
     */
    public static Intent initIntent(Context context, String fileFrom, FileInfo fileInfo) {
        Intent intent = new Intent(context, PhotoDisplayActivity.class);
        intent.putExtra("fileFrom", fileFrom);
        intent.putExtra("fileInfo", fileInfo);
        return intent;
    }

    @Override
    protected void initView() {
        super.initView();
        fileFrom = getIntent().getStringExtra("fileFrom");
        fileInfo = getIntent().getParcelableExtra("fileInfo");
        // Asks for the neighbour list before display. The reply, if any, is handled by
        // onReturnFileList, and until it comes the step buttons report first and last file.
        EventBus.getDefault().post("", "GET_FILE_LIST");
        initImageDisplay();
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            downloadIv.setImageResource(R.mipmap.icon_download_black);
        } else if ("FILE_FROM_LOCAL".equals(fileFrom)) {
            downloadIv.setImageResource(R.mipmap.icon_share_black);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        permissionHelper = new PermissionHelper(permissionInterface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is needed only to finish device deletes, so it is attached only while the
        // screen is visible; a FILES_DELETE reply that arrives while paused is not seen here.
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            CommandBus.getInstance().register(iObserver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            CommandBus.getInstance().unregister(iObserver);
        }
    }

    private void initImageDisplay() {
        setTitleContent(fileInfo.getName());
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
            // A cached key is displayed without a URL. Otherwise a placeholder shows while
            // getDeviceImage loads under the same key, which is the key this isCached check tests.
            if (ImageLoader.getInstance().isCached(fileInfo.generateKey())) {
                UriInfo info = new UriInfo();
                info.setKey(fileInfo.generateKey());
                ImageLoader.getInstance().displayImage(photoDisplayIv, info);
            } else {
                photoDisplayIv.setImageResource(R.mipmap.icon_file_list_display);
                getDeviceImage();
            }
        } else if ("FILE_FROM_LOCAL".equals(fileFrom)) {
            // decodeFile returns null when the file is missing or can't be decoded, which leaves
            // the view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(fileInfo.getPath());
            photoDisplayIv.setImageBitmap(bitmap);
        }
    }

    private void getDeviceImage() {
        // The photo URL is the device client's address on port 8080 plus the file's device path;
        // downloadDeviceFile builds the same URL.
        String url = ApiUtil.formatUrl(ClientManager.getClient().getAddress(), 8080, fileInfo.getPath());
        UriInfo info = new UriInfo();
        info.setKey(fileInfo.generateKey());
        info.setUrl(url);
        ImageLoader.getInstance().displayImage(photoDisplayIv, info);
    }

    /**
     * Linear search by equals; a photo not in the list, and any photo when the list is empty,
     * counts as index 0. Example: with a list of 3 that lacks the current photo, next shows item 1
     * and previous reports first file.
     */
    private int judgeFileInfoIndex() {
        int index = 0;
        for (int i = 0; i < fileInfoList.size(); i++) {
            if (fileInfoList.get(i).equals(fileInfo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The confirmation dialog comes before either delete path; cancel only closes it.
     */
    private void delete() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.title_tips), String.format(getString(R.string.delete_hint), fileInfo.getName()),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                            deleteDeviceFile();
                        } else if ("FILE_FROM_LOCAL".equals(fileFrom)) {
                            deleteLocalFile();
                        }
                    }
                });
    }

    private void deleteDeviceFile() {
        ArrayList<String> list = new ArrayList<>();
        list.add(fileInfo.getPath());
        // Only the current photo's device path is sent, as a one-element list.
        ClientManager.getClient().tryToDeleteFile(list, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // Wait for the device's FILES_DELETE confirmation
                if (code == 1) {
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                } else {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
                }
            }
        });
    }

    private void deleteLocalFile() {
        File file = new File(fileInfo.getPath());
        // Success posts the deleted FileInfo under FILE_DELETE and closes the screen; failure
        // keeps the photo shown.
        if (file.delete()) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_success));
            EventBus.getDefault().post(fileInfo, "FILE_DELETE");
            finish();
        } else {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
        }
    }

    /**
     * Starts the device download chain: a granted permission leads through permissionInterface to
     * downloadFile's confirmation and then downloadDeviceFile, while a refusal offers the app
     * settings instead.
     */
    private void download() {
        permissionHelper.requestPermissions(getActivityForNotNull(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionHelper receives every result here; it learns the download request code through
        // getPermissionsRequestCode.
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void downloadFile() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.title_tips), String.format(getString(R.string.download_file_hint), fileInfo.getName()),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        downloadDeviceFile();
                    }
                });
    }

    private void downloadDeviceFile() {
        String address = ClientManager.getClient().getAddress();
        String fileName = ApiUtil.getDownloadFilename(fileInfo);
        // The save path is built by Constants.splicingFilePath from image/<UUID>, the photo's
        // camera folder and the downloads folder, then the download file name is appended. A file
        // already at that path counts as saved, and nothing is fetched.
        String checkFileName = Constants.splicingFilePath("image" + File.separator + BaseApplication.getInstance().getUUID(),
                ApiUtil.checkCameraDir(fileInfo), Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
        final File file = new File(checkFileName);
        if (file.exists()) {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.saved));
        } else {
            UriInfo info = new UriInfo();
            info.setSavePath(checkFileName);
            info.setKey(fileInfo.generateKey());
            info.setUrl(ApiUtil.formatUrl(address, 8080, fileInfo.getPath()));
            // The loader writes to savePath. The loading dialog spans from started to failed or
            // complete, and on success the gallery is told about the new file.
            ImageLoader.getInstance().downloadImage(info, new OnLoadingListener() {
                @Override
                public void onLoadingStarted(UriInfo uriInfo, View view) {
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                }

                @Override
                public void onLoadingFailed(UriInfo uriInfo, View view, String failReason) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.download_fail));
                    DialogUtil.dismissLoadingDialog();
                }

                @Override
                public void onLoadingComplete(UriInfo uriInfo, View view, Bitmap bitmap) {
                    DialogUtil.dismissLoadingDialog();
                    DeviceTools.notificationGallery(file, getActivityForNotNull(), false);
                    ToastUtil.show(getApplicationContext(), getString(R.string.download_complete));
                }
            });
        }
    }

    @OnClick({R.id.iv_download, R.id.iv_last, R.id.iv_next, R.id.ll_delete})
    protected void onClick(View v) {
        // iv_download downloads device photos and shares local ones, and it shares only when a
        // network is available.
        switch (v.getId()) {
            case R.id.iv_download:
                if ("FILE_FROM_DEVICE".equals(fileFrom)) {
                    download();
                } else if ("FILE_FROM_LOCAL".equals(fileFrom)) {
                    if (DeviceTools.isNetworkAvailable(getActivityForNotNull())) {
                        Constants.initShareFileIntent(getActivityForNotNull(), fileInfo.getPath(), "FILE_TYPE_PHOTO");
                    } else {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.network_not_available));
                    }
                }
                break;
            case R.id.iv_last:
                int index1 = judgeFileInfoIndex();
                // Bounds come from judgeFileInfoIndex. Index 0 or an empty list blocks previous;
                // the last index blocks next, and so does an empty list, since 0 >= size minus
                // one, which is -1.
                if (index1 <= 0) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.is_first_file));
                } else {
                    fileInfo = fileInfoList.get(index1 - 1);
                    initImageDisplay();
                }
                break;
            case R.id.iv_next:
                int index2 = judgeFileInfoIndex();
                if (index2 >= fileInfoList.size() - 1) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.is_last_file));
                } else {
                    fileInfo = fileInfoList.get(index2 + 1);
                    initImageDisplay();
                }
                break;
            case R.id.ll_delete:
                delete();
                break;
        }
    }

    @Subscriber(tag = "RETURN_FILE_LIST")
    private void onReturnFileList(ArrayList<FileInfo> list) {
        this.fileInfoList.addAll(list);
    }

    /**
     * Success opens the download confirmation; failure shows a dialog whose confirm button opens
     * the app's detail settings.
     */
    PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {

        @Override
        public void requestPermissionsSuccess() {
            downloadFile();
        }

        @Override
        public void requestPermissionsFail() {
            DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.dialog_tips),
                    getString(R.string.file_permission_request_fail), getString(R.string.cancel), new View.OnClickListener() {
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

        @Override
        public int getPermissionsRequestCode() {
            return Constants.REQUEST_CODE_TO_DOWNLOAD_FILE;
        }
    };

    /**
     * Reacts only to FILES_DELETE replies. An error-free one posts the photo on screen now, which
     * is the one being deleted while the loading dialog blocks navigation; an error one lifts the
     * dialog and says the delete failed.
     */
    private IObserver<CmdInfo> iObserver = new IObserver<CmdInfo>() {
        @Override
        public void onCommand(CmdInfo cmd) {
            switch (cmd.getErrorType()) {
                case 0:
                    switch (cmd.getTopic()) {
                        case "FILES_DELETE":
                            DialogUtil.dismissLoadingDialog();
                            EventBus.getDefault().post(fileInfo, "FILE_DELETE");
                            finish();
                            break;
                    }
                    break;
                default:
                    if ("FILES_DELETE".equals(cmd.getTopic())) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.delete_fail));
                    }
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_photo_display;
    }
}
