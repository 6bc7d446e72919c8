/*
 * Every display reads the stored account JSON again instead of keeping a copy, so what shows is
 * whatever was last written to preferences. initData sends one detail request for the stored id
 * and redraws on the UI thread when it answers. onResume and the "refresh_me" event redraw too,
 * and empty values show placeholder strings. Log-out deletes two preference keys, posts an event
 * and closes the screen.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * The signed-in account: nickname, phone and email. The phone and email rows open
 * PhoneUpdateActivity; log-out forgets the account and posts "logout".
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView nicknameTv;
    private TextView phoneTv;
    private TextView emailTv;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void initView() {
        super.initView();
        backIv.setImageDrawable(getDrawable(R.mipmap.userinfo_back));
        setTitleContent(getString(R.string.account_info));
        setRightVisible(View.GONE);
        nicknameTv = findViewById(R.id.tv_user_nickname);
        phoneTv = findViewById(R.id.tv_user_phone);
        emailTv = findViewById(R.id.tv_user_email);
        findViewById(R.id.ll_user_phone).setOnClickListener(this);
        findViewById(R.id.ll_user_email).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
    }

    /**
     * Asks the server for the account's details; ApiController stores them under ACCOUNT_DATA.
     */
    @Override
    protected void initData() {
        super.initData();
        WxUserInfo userInfo = readUserInfo();
        // With no stored id, as when signed out, no request is made and the screen keeps what
        // showUserInfo drew.
        if (userInfo == null || TextUtils.isEmpty(userInfo.getId())) {
            return;
        }
        ApiController.getInstance().getUserInfo(userInfo.getId(), new NetClient.EntityCallBack<WxUserInfo>() {
            @Override
            public void onResponse(WxUserInfo data) {
                // runOnUiThread runs the redraw at once when already on the UI thread and posts it
                // otherwise, so the views are only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUserInfo();
                    }
                });
            }

            @Override
            public void onFailure(int code) {
                // On failure the screen keeps the stored values; only a log line is written.
                LogUtil.e("user detail failed: " + code);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on each resume picks up changes made while PhoneUpdateActivity was on top.
        showUserInfo();
    }

    private WxUserInfo readUserInfo() {
        // Gson gives null for the empty string of a signed-out app.
        return new Gson().fromJson(SpUtil.getString("ACCOUNT_DATA"), WxUserInfo.class);
    }

    private void showUserInfo() {
        // An answer to the request can arrive after finish(); this check skips touching the views
        // then.
        if (isFinishing()) {
            return;
        }
        WxUserInfo userInfo = readUserInfo();
        String nickName = userInfo == null ? null : userInfo.getNickName();
        String phone = userInfo == null ? null : userInfo.getPhone();
        String email = userInfo == null ? null : userInfo.getEmail();
        // Null and empty both count as unset: a nickname of "" shows the account_not_set text.
        nicknameTv.setText(TextUtils.isEmpty(nickName) ? getString(R.string.account_not_set) : nickName);
        phoneTv.setText(TextUtils.isEmpty(phone) ? getString(R.string.account_not_linked) : phone);
        emailTv.setText(TextUtils.isEmpty(email) ? getString(R.string.account_not_linked) : email);
    }

    private void openUpdate(boolean isPhone) {
        Intent intent = new Intent(this, PhoneUpdateActivity.class);
        // true opens the phone form, false the email form.
        intent.putExtra(PhoneUpdateActivity.KEY_UPDATE_PHONE, isPhone);
        startActivity(intent);
    }

    /**
     * Without ACCOUNT_DATA and LAST_LOGIN_TIME the launch screen counts the app as signed out;
     * MainActivity answers "logout" by going back to it.
     */
    private void logout() {
        SpUtil.remove("ACCOUNT_DATA");
        SpUtil.remove("LAST_LOGIN_TIME");
        // The keys are removed before the post, so a subscriber that reads preferences already
        // sees the app as signed out; the empty string carries nothing.
        EventBus.getDefault().post("", "logout");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_phone:
                openUpdate(true);
                break;
            case R.id.ll_user_email:
                openUpdate(false);
                break;
            case R.id.tv_logout:
                logout();
                break;
        }
    }

    /**
     * PhoneUpdateActivity posts "refresh_me" after it changed the stored account.
     */
    @Subscriber(tag = "refresh_me")
    private void refresh(String hint) {
        // The hint is not used; the redraw reads preferences again.
        showUserInfo();
    }
}
