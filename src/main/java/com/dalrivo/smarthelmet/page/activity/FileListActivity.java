/*
 * Shows photos and videos stored either on the phone or on the connected device's SD card, in
 * tabbed FileListFragment pages. The fileFrom extra fixes the source. Local mode asks for storage
 * permission and then walks the video and image folders. Device mode registers a broadcast
 * receiver, asks ClientManager for the media list, and fills the pages when a JSON-updated
 * broadcast arrives. Activity-held lists carry the entries and loaders append to them, so each
 * reload empties them first. Event-bus tags trigger reloads, keep the select-all control in step,
 * and close the page when the SD card or the connection is lost.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.google.android.material.tabs.TabLayout;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.page.fragment.FileListFragment;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.widget.adapter.CustomFragmentPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 文件列表页面
 */
public class FileListActivity extends BaseActivity {

    /**
     * Tab bar whose tab indexes match fragmentList indexes, so tab i and page i always refer to
     * the same fragment.
     */
    @BindView(R.id.tab_layout_type)
    protected TabLayout typeTabLayout;
    @BindView(R.id.view_pager)
    protected ViewPager viewPager;

    /**
     * Its selected flag is the one record of the select-all state; changeSelectedStatus and the
     * select-all click both read it.
     */
    @BindView(R.id.iv_selected_state)
    protected ImageView selectedStateIv;
    @BindView(R.id.tv_selected_state)
    protected TextView selectedStateTv;

    /**
     * Icon and label switch between share for local files and download for device files in
     * initBottomMiddleBtnByFrom.
     */
    @BindView(R.id.iv_bottom_middle_btn)
    protected ImageView bottomMiddleBtnIv;
    @BindView(R.id.tv_bottom_middle_btn)
    protected TextView bottomMiddleBtnTv;

    private PermissionHelper permissionHelper;
    /**
     * Created on the first registerBroadcast call, which happens only in device mode; onDestroy
     * unregisters it only when it is non-null.
     */
    private MyBroadcastReceiver myBroadcastReceiver;

    private CustomFragmentPagerAdapter pagerAdapter;
    /**
     * The emergency page is created only for the device source, so in local mode
     * emergencyVideoFileListFragment stays null.
     */
    private FileListFragment photoFileListFragment, videoFileListFragment, emergencyVideoFileListFragment;

    /**
     * Entry lists handed to the fragments through setFileList; loaders append to them, so callers
     * clear them before each load.
     */
    private ArrayList<FileInfo> photoFileDataList = new ArrayList<>();
    private ArrayList<FileInfo> videoFileDataList = new ArrayList<>();

    private ArrayList<FileInfo> emergencyVideoFileDataList = new ArrayList<>();
    /**
     * Collects every device video, emergency or not, alongside the split lists.
     */
    private ArrayList<FileInfo> allVideoFileDataList = new ArrayList<>();

    /**
     * Parallel lists: title i labels fragment i. Both are built once in initFragment, before the
     * tabs and the pager read them.
     */
    private ArrayList<String> fragmentTitleList = new ArrayList<>();
    private ArrayList<Fragment> fragmentList = new ArrayList<>();

    /**
     * Compared against FILE_FROM_LOCAL and FILE_FROM_DEVICE. A value matching neither gets the
     * device title, the download button and no file loading.
     */
    private String fileFrom;

    /** 当前前后摄参数 0：前 1：后*/
    private int mCameraType;

    /**
     * Builds the launch intent. fileFrom should be one of the two source tags, since
     * getFileDataList switches on it and a switch on a null String throws NullPointerException.
     */
    public static Intent initIntent(Context context, String fileFrom){
        Intent intent = new Intent(context, FileListActivity.class);
        intent.putExtra("fileFrom", fileFrom);
        return intent;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_file_list;
    }

    @Override
    protected void initView() {
        super.initView();
        //获取文件来源
        fileFrom = getIntent().getStringExtra("fileFrom");

        permissionHelper = new PermissionHelper(permissionInterface);

        setTitleContent(getString("FILE_FROM_LOCAL".equals(fileFrom) ? R.string.local_file : R.string.device_file));

        // The camera-switch button appears only for device files when the device reports a rear
        // camera; every other case hides it.
        if ("FILE_FROM_DEVICE".equals(fileFrom)) {

            if (BaseApplication.getInstance().getDeviceSettingInfo().isExistRearView()) {

                setRightContent(getString(R.string.change_camera), 0);
                setRightBtnMargin(DensityUtil.dip2px(getActivityForNotNull(), 40.0F), 0);
                setRightVisible(View.VISIBLE);
            } else {
                setRightVisible(View.GONE);
            }
        } else {
            setRightVisible(View.GONE);
        }

        // Order matters: initTabLayout and initViewPager read the title and fragment lists that
        // initFragment builds.
        initFragment(); // 添加fragment
        initTabLayout(); // 初始化 tab标签组件
        initViewPager(); // 初始化 ViewPager
        initBottomMiddleBtnByFrom(); // 初始化 底部中间按钮
    }

    @Override
    protected void initData() {
        super.initData();

        // Loading starts 300 ms later on the main thread, after initView has created the fragments
        // that getFileDataList and its callbacks fill.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getFileDataList(); // 获取文件数据列表
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != myBroadcastReceiver) { // 注销广播
            unregisterReceiver(myBroadcastReceiver);
        }
    }

    /**
     * Flips mCameraType between 0 and 1; for example, 0 becomes 1 and the title reads rear camera.
     * It stores the value in the shared device settings so the next getFileDataList reads it back.
     * It then clears the lists and the selection and requests the new camera's files.
     */
    @Override
    protected void onRightBtnClick() {
        super.onRightBtnClick();

        if ("FILE_FROM_DEVICE".equals(fileFrom)) {

            //切换前后摄，并刷新设备文件
            if (0 == mCameraType) { // 前摄
                mCameraType = 1;
                setTitleContent(getString(R.string.rear_camera) + " " + getString(R.string.device_file));
            } else { // 后摄
                mCameraType = 0;
                setTitleContent(getString(R.string.front_camera) + " " + getString(R.string.device_file));
            }

            BaseApplication.getInstance().getDeviceSettingInfo().setCameraType(mCameraType);//保存当前设置的前后摄

            photoFileDataList.clear();
            emergencyVideoFileDataList.clear();
            videoFileDataList.clear();
            allVideoFileDataList.clear();

            changeSelectedStatus(false);

            getDeviceFileList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the grant result to PermissionHelper, which calls requestPermissionsSuccess or
        // requestPermissionsFail on the interface below.
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 权限监听
    PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {
        @Override
        public void requestPermissionsSuccess() {
            // Granted storage access is what lets the local folders be listed.
            getLocalFileList();
        }

        @Override
        public void requestPermissionsFail() {

            // On denial, Confirm opens the app's settings page with REQUEST_CODE_TO_GET_FILE_LIST,
            // so returning from it lands in onActivityResult and retries the load.
            DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.dialog_tips),
                    getString(R.string.file_permission_request_fail),
                    getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                        }
                    }, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.dismissDialog();
                            DeviceTools.goToAppDetailSetting(getActivityForNotNull(), getPermissionsRequestCode());
                        }
                    });
        }

        @Override
        public int getPermissionsRequestCode() {
            return Constants.REQUEST_CODE_TO_GET_FILE_LIST;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the result code, the load runs again; in local mode that requests the
        // permission again.
        if (Constants.REQUEST_CODE_TO_GET_FILE_LIST == requestCode) { // 请求权限回调
            getFileDataList(); // 获取文件数据列表
        }
    }

    /**
     * 获取文件列表
     */
    private void getFileDataList() {
        // Clearing first matters because every loader appends rather than replaces.
        photoFileDataList.clear();
        videoFileDataList.clear();
        emergencyVideoFileDataList.clear();
        allVideoFileDataList.clear();

        switch (fileFrom) {
            case "FILE_FROM_DEVICE":

                // The camera type comes from the shared settings, so a switch made earlier with
                // the right button carries over into this load.
                mCameraType = BaseApplication.getInstance().getDeviceSettingInfo().getCameraType();

                if (0 == mCameraType) {
                    setTitleContent(getString(R.string.front_camera) + " " + getString(R.string.device_file));
                } else {
                    setTitleContent(getString(R.string.rear_camera) + " " + getString(R.string.device_file));
                }

                // The receiver is registered before the request, since the reply arrives as a
                // device_file_json_updated broadcast.
                registerBroadcast(); //注册app广播
                getDeviceFileList(); //获取设备列表
                break;
            case "FILE_FROM_LOCAL":
                //请求存储权限，成功后读取本地文件
                permissionHelper.requestPermissions(getActivityForNotNull(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
        }
    }

    /**
     * 获取设备文件
     */
    private void getDeviceFileList() {

        // The request is sent only when the app records an SD card. The loading dialog shown here
        // is closed by updateFilesFromDeviceJSon or clearDataAndUpdate once the receiver hears
        // back.
        if (BaseApplication.getInstance().isSdcardExist()) {
            DialogUtil.showLoadingDialog(getActivityForNotNull(), "");

            LogUtil.e("mCameraType : "+ mCameraType);

            // The response code is ignored; the file list itself arrives later through
            // MyBroadcastReceiver.
            ClientManager.getClient().tryToRequestMediaFiles(mCameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                }
            });

        } else {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.sdcard_offline));
        }
    }

    /**
     * 获取手机本地文件
     */
    private void getLocalFileList() {
        // Videos and photos come from separate folders built by Constants.splicingFilePath. The
        // lists are not cleared here because getFileDataList already did so.
        recursiveFiles(new File(Constants.splicingFilePath("video", "", "")), videoFileDataList, true);
        recursiveFiles(new File(Constants.splicingFilePath("image", "", "")), photoFileDataList, false);

        // Only two pages exist in local mode, so the emergency list is not touched.
        photoFileListFragment.setFileList(photoFileDataList);
        videoFileListFragment.setFileList(videoFileDataList);
    }

    /**
     * 递归查找文件
     *
     * @param directory 要查找的根目录
     */
    private void recursiveFiles(File directory, ArrayList<FileInfo> fileDataList, boolean isVideo) {
        // listFiles returns null when the path is missing, is not a directory, or cannot be read,
        // which ends this branch quietly.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        if (files.length == 0) {
            LogUtil.e("该文件夹下没有文件");
        }

        // Depth-first walk that descends into subfolders in place, so a file in video/a/b.mp4
        // lands in the same list as video/c.mp4.
        for (File file : files) {
            if (file.isDirectory()) {
                recursiveFiles(file, fileDataList, isVideo);
            } else if (file.isFile()) {

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file.getName());
                fileInfo.setPath(file.getAbsolutePath());
                fileInfo.setSize(file.length());
                fileInfo.setCreateTime(Constants.formatYMD_HMS(new Date(file.lastModified())));
                // Source 1 marks a phone-local entry. isVideo comes from the root folder that
                // started the walk, not from the file's extension.
                fileInfo.setSource(1);
                fileInfo.setVideo(isVideo);

                fileDataList.add(fileInfo);
            } else {
                LogUtil.e("未知错误文件");
            }
        }
    }

    /**
     * 初始化fragment
     */
    private void initFragment() {
        // Pages are added in the order video, emergency (device only), photo, giving three tabs
        // for device files and two for local files.
        fragmentTitleList.add(getString(R.string.normal_video));
        videoFileListFragment = FileListFragment.getInstance(fileFrom, "FILE_TYPE_VIDEO");
        fragmentList.add(videoFileListFragment);

        if ("FILE_FROM_DEVICE".equals(fileFrom)) {

            fragmentTitleList.add(getString(R.string.emergency_video));
            // The emergency page uses the same video type tag as the normal page; it differs only
            // in the list it is given.
            emergencyVideoFileListFragment = FileListFragment.getInstance(fileFrom, "FILE_TYPE_VIDEO");
            fragmentList.add(emergencyVideoFileListFragment);
        }

        fragmentTitleList.add(getString(R.string.photo));
        photoFileListFragment = FileListFragment.getInstance(fileFrom, "FILE_TYPE_PHOTO");
        fragmentList.add(photoFileListFragment);
    }

    /**
     * 注册广播 监听设备camera回调
     */
    private void registerBroadcast() {

        if (myBroadcastReceiver == null) {//注册一些广播
            myBroadcastReceiver = new MyBroadcastReceiver();
        }

        // Four device actions are subscribed, but MyBroadcastReceiver acts only on format_sdcard
        // and device_file_json_updated.
        IntentFilter intentFilter = new IntentFilter("com.jieli.dv.running2_device_file_updated");
        intentFilter.addAction("com.jieli.dv.running2_format_sdcard");
        intentFilter.addAction("com.jieli.dv.running2_language_change");
        intentFilter.addAction("com.jieli.dv.running2_device_file_json_updated");
        registerReceiver(myBroadcastReceiver, intentFilter);
    }

    /**
     * 更新json数据
     * @param isUpdated true :有文件时才可更新，否则清空数据
     */
    private void updateFilesFromDeviceJSon(boolean isUpdated) {

        // Entries are appended, not replaced. getFileDataList, onRightBtnClick and
        // onDeviceFileList empty the lists before they request files.
        if (isUpdated) {

            // Entries are sorted by isVideo and then by type. For a list of one photo, one
            // emergency video and one normal video, the photo list gets 1 entry,
            // allVideoFileDataList gets 2, and the emergency and normal video lists get 1 each.
            List<FileInfo> list = JSonManager.getInstance().getInfoList();

            if(null != list && list.size() > 0) {

                for(FileInfo fileInfo : list) {

                    if(!fileInfo.isVideo()) { // 图片
                        photoFileDataList.add(fileInfo);
                    } else {

                        allVideoFileDataList.add(fileInfo);

                        if(fileInfo.getType() == Constants.RecordFileType.EMERGENCY) { // 紧急视频
                            emergencyVideoFileDataList.add(fileInfo);
                        } else {
                            videoFileDataList.add(fileInfo);
                        }
                    }
                }

                // The fragment updates and the dialog dismissal are posted to the main looper, so
                // they run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        photoFileListFragment.setFileList(photoFileDataList);
                        videoFileListFragment.setFileList(videoFileDataList);
                        emergencyVideoFileListFragment.setFileList(emergencyVideoFileDataList);

                        DialogUtil.dismissLoadingDialog();
                    }
                });
            } else {
                // A null or empty list from JSonManager is shown as no files.
                clearDataAndUpdate(); // 清空数据并刷新ui
            }
        } else {
            clearDataAndUpdate(); // 清空数据并刷新ui
        }
    }

    /**
     * 清空数据，并刷新ui
     */
    private void clearDataAndUpdate() {

        // Each list is emptied in place, or created if absent, so the fragments below always
        // receive a non-null list.
        if (null != photoFileDataList) {
            photoFileDataList.clear();
        } else {
            photoFileDataList = new ArrayList<>();
        }

        if (null != videoFileDataList) {
            videoFileDataList.clear();
        } else {
            videoFileDataList = new ArrayList<>();
        }

        if (null != emergencyVideoFileDataList) {
            emergencyVideoFileDataList.clear();
        } else {
            emergencyVideoFileDataList = new ArrayList<>();
        }

        if (null != allVideoFileDataList) {
            allVideoFileDataList.clear();
        } else {
            allVideoFileDataList = new ArrayList<>();
        }

        // The three pages get empty lists and the loading dialog is closed, which also ends the
        // spinner of any pending device request.
        photoFileListFragment.setFileList(photoFileDataList);
        videoFileListFragment.setFileList(videoFileDataList);
        emergencyVideoFileListFragment.setFileList(emergencyVideoFileDataList);

        DialogUtil.dismissLoadingDialog();
    }

    /**
     * 初始化 tab标签组件
     */
    private void initTabLayout() {
        // One custom tab per title, in the same order as fragmentList.
        for (int i = 0; i < fragmentTitleList.size(); i++) {
            TabLayout.Tab tab = typeTabLayout.newTab();
            tab.setCustomView(R.layout.view_file_list_main_tab_item);

            // The first tab is styled as selected by hand. TabLayout selects the first added tab
            // before the listener below is attached, so onTabSelected never styles it.
            if (0 == i) {
                tab.getCustomView().findViewById(R.id.fl_tab_parent)
                        .setBackgroundColor(ContextCompat.getColor(getActivityForNotNull(), R.color.red_ED2400));
                TextView tabContentTv = tab.getCustomView().findViewById(R.id.tv_tab_content);
                tabContentTv.setTextColor(ContextCompat.getColor(getActivityForNotNull(), R.color.white_FFFFFF));
                tabContentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_circle_white,0,0,0);
            }

            TextView tabContentTv = tab.getCustomView().findViewById(R.id.tv_tab_content);
            tabContentTv.setText(fragmentTitleList.get(i));

            typeTabLayout.addTab(tab);
        }

        typeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //tab选中的时候添加选中的标识字
                tab.getCustomView().findViewById(R.id.fl_tab_parent)
                        .setBackgroundColor(ContextCompat.getColor(getActivityForNotNull(), R.color.red_ED2400));

                TextView tabContentTv = tab.getCustomView().findViewById(R.id.tv_tab_content);
                tabContentTv.setTextColor(ContextCompat.getColor(getActivityForNotNull(), R.color.white_FFFFFF));
                tabContentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_circle_white,0,0,0);

                // The guard keeps a tab index beyond the pager's page count from reaching
                // setCurrentItem.
                if (tab.getPosition() < fragmentList.size()) {//viewpager的fragment的数量
                    viewPager.setCurrentItem(tab.getPosition(), true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //tab未选中的时候把选中的标识去掉
                tab.getCustomView().findViewById(R.id.fl_tab_parent)
                        .setBackgroundColor(ContextCompat.getColor(getActivityForNotNull(), R.color.transparent));

                // Unselected tabs return to a transparent background, red text and no dot icon,
                // undoing onTabSelected.
                TextView tabContentTv = tab.getCustomView().findViewById(R.id.tv_tab_content);
                tabContentTv.setTextColor(ContextCompat.getColor(getActivityForNotNull(), R.color.red_ED2400));
                tabContentTv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 初始化 ViewPager
     */
    private void initViewPager() {

        pagerAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(), fragmentList, fragmentTitleList);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps every page attached, including all three device pages, while another
        // one is on screen.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The last two scroll states decide how the tab indicator follows the pager.
            private int scrollState;
            private int previousScrollState;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // While the user drags, both flags are true, so the indicator and the tab text
                // track the finger. When the pager settles after a tab tap (previous state IDLE,
                // current SETTLING), both are false, so passing pages do not override the tab
                // already chosen.
                if (typeTabLayout != null) {
                    //同步tab指示器位置
                    typeTabLayout.setScrollPosition(position, positionOffset, (scrollState != ViewPager.SCROLL_STATE_SETTLING
                            || previousScrollState == ViewPager.SCROLL_STATE_DRAGGING), (scrollState != ViewPager.SCROLL_STATE_SETTLING || previousScrollState != ViewPager.SCROLL_STATE_IDLE));
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Changing page drops any selection: the select-all control resets and every
                // page's select-all flag is cleared.
                changeSelectedStatus(false); // 切换部分文件选择状态

                for (int i = 0; i < fragmentList.size(); i++) {
                    if(fragmentList.get(i) instanceof FileListFragment) {
                        ((FileListFragment)fragmentList.get(i)).changeSelectedAllStatus(false); // 切换全选文件选择状态
                    }
                }

                // The tab is synced only when it differs from the page and exists. The indicator
                // is moved here when the page changed without a drag, for example after a tab tap.
                if (typeTabLayout != null && typeTabLayout.getSelectedTabPosition() != position
                        && position < typeTabLayout.getTabCount()) {
                    final boolean updateIndicator = scrollState == ViewPager.SCROLL_STATE_IDLE
                            || (scrollState == ViewPager.SCROLL_STATE_SETTLING
                            && previousScrollState == ViewPager.SCROLL_STATE_IDLE);
                    typeTabLayout.selectTab(typeTabLayout.getTabAt(position), updateIndicator);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Shifts the current state into the previous one before storing the new state.
                previousScrollState = scrollState;
                scrollState = state;
            }
        });
    }

    /**
     * 初始化 底部中间按钮 by From
     */
    private void initBottomMiddleBtnByFrom() {
        bottomMiddleBtnIv.setImageResource("FILE_FROM_LOCAL".equals(fileFrom) ? R.mipmap.icon_share : R.mipmap.icon_download);
        bottomMiddleBtnTv.setText("FILE_FROM_LOCAL".equals(fileFrom) ? R.string.share : R.string.download);
    }

    @OnClick({R.id.ll_delete, R.id.ll_bottom_middle_btn, R.id.ll_selected_all})
    protected void onClick(View view) {

        // The pager's current index picks the fragment, which works because fragmentList and the
        // pages share the same order.
        FileListFragment fileListFragment = (FileListFragment)fragmentList.get(viewPager.getCurrentItem());

        switch (view.getId()) {
            case R.id.ll_delete: // 删除
                fileListFragment.deleteFiles();
                break;
            case R.id.ll_bottom_middle_btn: // 下载 or 分享
                if ("FILE_FROM_DEVICE".equals(fileFrom)) { // 下载，设备文件
                    fileListFragment.downloadSelectedFile();
                } else if ("FILE_FROM_LOCAL".equals(fileFrom)) { // 分享，手机本地文件
                    fileListFragment.shareFiles();
                }
                break;
            case R.id.ll_selected_all:  //选择全部 或 取消全部
                // Both calls read isSelected before changeSelectedStatus flips it, so the fragment
                // and the control get the same new value: off becomes on and on becomes off.
                fileListFragment.changeSelectedAllStatus(!selectedStateIv.isSelected());
                changeSelectedStatus(!selectedStateIv.isSelected());
                break;
        }
    }

    /**
     * 设备SD卡状态变化，SD卡不存在时关闭页面
     */
    @Subscriber(tag = "SD_CARD_STATUS_CHANGE")
    private void onSDCardStatusChange(boolean sdcardExist) {
        // Only a lost card closes the page; a card coming back is ignored.
        if (!sdcardExist) {
            finish();
        }
    }

    /**
     * 文件删除
     */
    @Subscriber(tag = "FILE_REFRESH")
    private void onFilesDelete(String message) {
        // Device mode ignores this event; only local lists are reread from disk.
        if ("FILE_FROM_LOCAL".equals(fileFrom)) { // 本地查看 刷新本地文件数据
            getFileDataList(); // 获取文件数据列表
        }
    }

    /**
     * 获取设备文件列表
     */
    @Subscriber(tag = "REFRESH_FILE_LIST")
    private void onDeviceFileList(String message) {
        if ("FILE_FROM_DEVICE".equals(fileFrom)) { // 视频查看
            // Emptied first, as in onRightBtnClick: the reply refills them with the whole list.
            photoFileDataList.clear();
            emergencyVideoFileDataList.clear();
            videoFileDataList.clear();
            allVideoFileDataList.clear();
            getDeviceFileList(); // 获取设备文件
        }
    }

    /**
     * 切换部分文件选择状态
     */
    @Subscriber(tag = "EVENT_BUS_TAG_CHANGE_SELECTED_ALL_STATUS")
    private void changeSelectedStatus(boolean selectedAll) {
        // A call with the current state, for example a repeat from the event bus, returns without
        // touching the label.
        if (selectedStateIv.isSelected() == selectedAll) {
            return;
        }

        selectedStateIv.setSelected(selectedAll);
        selectedStateTv.setText(getString(selectedAll ? R.string.cancel_selected_all : R.string.selected_all));
    }

    /**
     * 连接 state Change
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "DEVICE_CONNECT_CHANGE")
    private void onDeviceConnectChange(boolean isConnected) {
        // A disconnect matters only when device files are shown; local browsing stays open.
        if (!isConnected && "FILE_FROM_DEVICE".equals(fileFrom)) {
            finish();
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Runs for the actions registered in registerBroadcast. The file-updated and
         * language-change actions match no case and do nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null context or an empty action is dropped before the switch, which would throw on
            // a null String.
            if (null == context || TextUtils.isEmpty(action)) return;

            switch (action) {
                case "com.jieli.dv.running2_format_sdcard":
                    //弹出格式化成功toast
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.sd_format));
                    // After a format the card is empty, so the lists and pages are cleared without
                    // asking the device again.
                    clearDataAndUpdate(); // 清空数据并刷新ui
                    break;
                case "com.jieli.dv.running2_device_file_json_updated":
                    // A missing extra counts as false, which clears the pages instead of reading
                    // JSonManager.
                    boolean isUpdated = intent.getBooleanExtra("device_file_json_updated", false);

                    updateFilesFromDeviceJSon(isUpdated);
                    break;
            }
        }
    }
}
