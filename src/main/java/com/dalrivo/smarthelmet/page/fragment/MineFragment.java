/*
 * Shows the "me" screen: avatar, nickname, account, app version and menu rows for profile, device
 * settings and language. User data is first read as JSON from stored preferences and drawn. When
 * an account exists, it is then requested from the server by id. The isOverseas metadata chooses
 * between the user panel and a plain title. A "refresh_me" event reloads the stored account.
 * Device settings open only while the device is connected and not recording.
 */
package com.dalrivo.smarthelmet.page.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.corelink.widget.utils.DialogUtil;
import com.google.gson.Gson;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.activity.LanguageSettingActivity;
import com.dalrivo.smarthelmet.page.activity.UserInfoActivity;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.simple.eventbus.Subscriber;

public class MineFragment extends BaseFragment implements View.OnClickListener {


    private TextView me_tv_account;//手机号/邮箱
    private TextView tv_me_nickname;
    private ImageView iv_me_head;//头像

    private WxUserInfo userInfo;
    private TextView appVersionTv;

    private FrameLayout userInfoFl;
    private TextView normalTv;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_me;
    }

    @Override
    protected void initView(View root) {

        root.findViewById(R.id.me_item_head).setOnClickListener(this);
        iv_me_head = root.findViewById(R.id.iv_me_head);
        tv_me_nickname = root.findViewById(R.id.tv_me_nickname);
        me_tv_account = root.findViewById(R.id.me_tv_account);
        appVersionTv = root.findViewById(R.id.tv_app_version);
        userInfoFl = root.findViewById(R.id.fl_user_info);
        normalTv = root.findViewById(R.id.tv_normal_title);
        root.findViewById(R.id.me_item_dvr_setting).setOnClickListener(this);
        root.findViewById(R.id.me_item_manual).setOnClickListener(this);
        root.findViewById(R.id.me_item_me_help).setOnClickListener(this);
        root.findViewById(R.id.me_item_language).setOnClickListener(this);

        appVersionTv.setText(DeviceTools.getVerName(getActivityForNotNull()));
        // Only the exact metadata value "YES" counts as overseas; a missing or different value
        // shows the user panel and hides the plain title.
        boolean isOverSea = "YES".equals(DeviceTools.getAppMetaData(getActivityForNotNull().getApplicationContext(), "isOverseas"));
        userInfoFl.setVisibility(isOverSea ? View.GONE : View.VISIBLE);
        normalTv.setVisibility(isOverSea ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initData() {
        super.initData();
        // Stored data is drawn first so the screen is filled before the network call returns.
        localUserInfo();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // userInfo is null when no account JSON is stored, because Gson returns null for null or
        // empty input; then no server request is made.
        if (userInfo != null) {
            ApiController.getInstance().getUserInfo(userInfo.getId(), new NetClient.EntityCallBack<WxUserInfo>() {
                @Override
                public void onResponse(WxUserInfo wxUserInfo) {
                    // A null response keeps the current object, and the redraw that follows
                    // reloads userInfo from the stored JSON.
                    if (wxUserInfo != null) {
                        userInfo = wxUserInfo;
                    }
                    localUserInfo();
                }

                @Override
                public void onFailure(int errorCode) {
                }
            });
        }
    }

    private void localUserInfo() {
        String account = SpUtil.getString("ACCOUNT_DATA");
        // The stored value is parsed anew on every call, replacing whatever userInfo held before.
        userInfo = new Gson().fromJson(account, WxUserInfo.class);
        refreshView();
    }

    private void refreshView() {
        // Posted to the UI thread because this also runs from the network callback, which can
        // come after the fragment left its activity; then there is nothing to show.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no user, the views keep their layout defaults.
                if (userInfo != null) {
                    if (!TextUtils.isEmpty(userInfo.getAvatarUrl())) {
                        Glide.with(MineFragment.this.getContext()).load(userInfo.getAvatarUrl())
                                .into(iv_me_head);
                    }
                    // The email takes priority over the phone for the account line. Example: with
                    // an email, a phone and an empty nickname, both labels show the email. Without
                    // an email, both show the phone.
                    if (!TextUtils.isEmpty(userInfo.getEmail())) {
                        me_tv_account.setText(userInfo.getEmail());
                        if (TextUtils.isEmpty(userInfo.getNickName())) {
                            tv_me_nickname.setText(userInfo.getEmail());
                        }
                    } else {
                        me_tv_account.setText(userInfo.getPhone());
                        if (TextUtils.isEmpty(userInfo.getNickName())) {
                            tv_me_nickname.setText(userInfo.getPhone());
                        }
                    }
                    // A nickname, when set, always ends up in the name label, after any fallback
                    // above.
                    if (!TextUtils.isEmpty(userInfo.getNickName())) {
                        tv_me_nickname.setText(userInfo.getNickName());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_item_head:
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            case R.id.me_item_dvr_setting:
                if (ClientManager.getClient().isConnected()) {
                    // Record state 1 means recording; settings are then refused with a one-button
                    // dialog that only closes itself.
                    if (BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1) {
                        DialogUtil.showWeuiSingleBtnDialog(getActivityForNotNull(), getString(R.string.recording_cannot_set),
                                getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogUtil.dismissDialog();
                                    }
                                });
                        return;
                    }
                    startActivity(DeviceSettingActivity.class);
                } else {
                    // Without a connection, a toast is shown and nothing opens.
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.device_not_connect));
                }

                break;
            case R.id.me_item_language:
                startActivity(new Intent(getActivity(), LanguageSettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The posted string is not read; any event with this tag just redraws from the stored account.
     */
    @Subscriber(tag = "refresh_me")
    private void refresh(String hint) {
        localUserInfo();
    }
}
