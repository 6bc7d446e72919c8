/*
 * Screen that signs a user in, or registers them, with a one-time code sent to a phone number or
 * an email address. initIntent passes the mode flag, initView reads it, and onClick routes taps.
 * The code button runs sendVerifyCode, and a successful send starts a countdown through
 * countDownView, newTask and cancelTask, which share timer, task and time. The main button runs
 * register or login, but only once the agreement toggle is selected. Both paths check the account
 * the same way ("@" means email, otherwise 11 characters starting with "1"), then on success post
 * "sign_in" on EventBus, open MainActivity and finish.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.TextUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.widget.view.MultiFunctionEditText;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.EventBus;

/**
 * @description 登录Activity
 */
public class LoginActivity extends BaseActivity {

    @BindView(R.id.tv_account)
    protected MultiFunctionEditText accountEdit;

    @BindView(R.id.tv_verity_code)
    protected MultiFunctionEditText verityCodeEdit;

    @BindView(R.id.tv_get_verity_code)
    protected TextView getVerityCodeTv;

    @BindView(R.id.tv_btn)
    protected TextView btnTv;

    @BindView(R.id.iv_agree_state)
    protected ImageView agreeStateIv;

    @BindView(R.id.tv_agree_content)
    protected TextView agreeContentTv;

    /**
     * Read once in initView from the "isRegister" extra; it makes onClick call register() over
     * login() and picks the register variant of each code-sending call.
     */
    private boolean isRegister=false;

    /**
     * Replaced by a new Timer on every countDownView call; cancelTask and onDestroy cancel
     * whichever one is current.
     */
    private Timer timer;

    /**
     * Seconds left in the countdown. newTask resets it to 60, and each tick decrements before
     * displaying, so the first text shown is "59s".
     */
    private int time = 60;

    /**
     * Null while no countdown is armed. newTask builds a task only when this is null, and
     * cancelTask clears it so the next countdown gets a fresh one.
     */
    private TimerTask task = null;

    /**
     * The flag is stored under the same "isRegister" key that initView reads, where a missing
     * extra falls back to false, meaning login.
     */
    public static Intent initIntent(Context context,boolean isRegister) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isRegister",isRegister);
        return intent;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        // Assigned before the super call so the value is already in place when the inherited
        // initView runs.
        isStatusBarDark=false;
        super.initView();
        isRegister=getIntent().getBooleanExtra("isRegister",false);
        accountEdit.setEditTextDefault(1, false, true, R.string.account_hint);
        verityCodeEdit.setEditTextDefault(2, false, true, R.string.verity_code_hint);
        // Both modes share this layout; only this label and the branch taken in onClick and
        // sendVerifyCode differ.
        btnTv.setText(isRegister ? R.string.register : R.string.login);
        putAgreeContent();
    }

    /**
     * @description 填入用户协议标题
     */
    private void putAgreeContent() {
        // Maps each phrase that should be tappable to its span; Constants.putClickableSpan applies
        // them inside the agreen_content text.
        HashMap<String, CharacterStyle> map = new HashMap<>();
        // Tapping the service-agreement phrase opens WebViewActivity with that phrase as its
        // title.
        map.put(getString(R.string.service_agreement), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(WebViewActivity.initIntent(getActivityForNotNull(), getString(R.string.service_agreement),
                        "http://www.agreement.example/page-12020.html"));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // The default link drawing is replaced without calling super, so the phrase takes
                // the blue_4ABEEF color and is not underlined.
                ds.setColor(ContextCompat.getColor(getActivityForNotNull(), R.color.blue_4ABEEF));
            }
        });
        // Same behaviour as the service-agreement span, for the privacy-policy phrase.
        map.put(getString(R.string.privacy_policy), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(WebViewActivity.initIntent(getActivityForNotNull(), getString(R.string.privacy_policy),
                        "http://www.agreement.example/page-12020.html"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(getActivityForNotNull(), R.color.blue_4ABEEF));
            }
        });
        Constants.putClickableSpan(agreeContentTv, getString(R.string.agreen_content), map);
    }

    /**
     * @description 获取验证码倒计时开始
     */
    private void newTask() {
        // time is reset to 60 only when a new task is built, so a countdown already armed keeps
        // its count.
        if (task==null){
            time = 60;
            task = new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks arrive on the Timer's own thread, so the decrement and the text
                    // change are moved to the UI thread, and time is only touched there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With a 1000 ms period the labels run 59s, 58s and so on; on the 60th
                            // tick time reaches 0, "0s" is set, and cancelTask at once replaces it
                            // with the get_verify_code label.
                            time--;
                            getVerityCodeTv.setText(time + "s");
                            if(time<=0) cancelTask();
                        }
                    });
                }
            };
        }
    }

    /**
     * @description 取消任务
     */
    private void cancelTask() {
        // Cancelling the Timer stops any further ticks; the label is then restored and the button
        // re-enabled, since onClick disabled it when the send began.
        if (timer!=null){
            timer.cancel();
        }
        task=null;
        getVerityCodeTv.setText(getString(R.string.get_verify_code));
        getVerityCodeTv.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown's thread ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * @description 获取验证码之后显示倒计时
     */
    private void countDownView() {
        // A new Timer each time is needed because a cancelled Timer throws IllegalStateException
        // if asked to schedule again.
        timer = new Timer();
        newTask();
        // Delay 0 and period 1000 ms, so the first tick runs immediately and the rest follow once
        // a second.
        timer.schedule(task, 0, 1000);
    }

    /**
     * @description 发送验证码
     */
    private void sendVerifyCode() {
        // Every early return below re-enables the code button, because onClick disabled it before
        // calling this method.
        String account = accountEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getString(R.string.tip_account_null), Toast.LENGTH_SHORT).show();
            getVerityCodeTv.setEnabled(true);
            return;
        }
        // An account containing "@" must pass TextUtil.isEmail; anything else must be exactly 11
        // characters and start with "1", so "12345678901" passes and "1234567890" fails.
        if(account.contains("@")){
            if(!TextUtil.isEmail(account)){
                Toast.makeText(this, getString(R.string.tip_email_wrong), Toast.LENGTH_SHORT).show();
                getVerityCodeTv.setEnabled(true);
                return;
            }
        }else{
            if(account.length()!=11 || !account.startsWith("1")){
                Toast.makeText(this, getString(R.string.tip_phone_wrong), Toast.LENGTH_SHORT).show();
                getVerityCodeTv.setEnabled(true);
                return;
            }
        }
        // Chooses the email or phone endpoint, then the register or login variant of each; all
        // four callbacks behave the same.
        if(TextUtil.isEmail(account)){
            if(isRegister){
                ApiController.getInstance().sendEmailCodeRegister(account, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        // On success the button stays disabled; cancelTask re-enables it when the
                        // countdown ends.
                        ToastUtil.show(LoginActivity.this, getString(R.string.send_code_success));
                        countDownView();
                    }

                    @Override
                    public void onFailure(int status) {
                        ToastUtil.show(LoginActivity.this,getString(R.string.send_code_err));
                        // The re-enable is posted to the main looper so the view is touched on the
                        // UI thread, whichever thread delivers the failure.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getVerityCodeTv.setEnabled(true);
                            }
                        });
                    }
                });
            }else{
                ApiController.getInstance().sendEmailCodeLogin(account, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        ToastUtil.show(LoginActivity.this, getString(R.string.send_code_success));
                        countDownView();
                    }

                    @Override
                    public void onFailure(int status) {
                        ToastUtil.show(LoginActivity.this,getString(R.string.send_code_err));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getVerityCodeTv.setEnabled(true);
                            }
                        });
                    }
                });
            }
        }else{
            if(isRegister){
                ApiController.getInstance().sendCodeRegister(account, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        ToastUtil.show(LoginActivity.this, getString(R.string.send_code_success));
                        countDownView();
                    }

                    @Override
                    public void onFailure(int status) {
                        ToastUtil.show(LoginActivity.this,getString(R.string.send_code_err));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getVerityCodeTv.setEnabled(true);
                            }
                        });
                    }
                });
            }else{
                ApiController.getInstance().sendCodeLogin(account, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        ToastUtil.show(LoginActivity.this, getString(R.string.send_code_success));
                        countDownView();
                    }

                    @Override
                    public void onFailure(int status) {
                        ToastUtil.show(LoginActivity.this,getString(R.string.send_code_err));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getVerityCodeTv.setEnabled(true);
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * @description 注册
     */
    private void register() {
        // Runs the same account checks as sendVerifyCode, but there is no button to re-enable; a
        // non-empty code is also required.
        String account = accountEdit.getText().toString();
        if (account == null || "".equals(account)) {
            Toast.makeText(this, getString(R.string.tip_account_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if(account.contains("@")){
            if(!TextUtil.isEmail(account)){
                Toast.makeText(this, getString(R.string.tip_email_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            if(!account.startsWith("1") || account.length()!=11){
                Toast.makeText(this, getString(R.string.tip_phone_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String verifyCode = verityCodeEdit.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, getString(R.string.verity_code_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        // The user info carries only the email or the phone; the code is passed separately to
        // addByEmail or addByPhone.
        WxUserInfo userInfo = new WxUserInfo();
        if(account.contains("@")){
            userInfo.setEmail(account);
            ApiController.getInstance().addByEmail(verifyCode, userInfo, new NetClient.EntityCallBack<WxUserInfo>() {
                @Override
                public void onResponse(WxUserInfo wxUserInfo) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.register_success));
                    // An empty payload under the "sign_in" tag notifies subscribers; finish then
                    // removes this screen so Back does not return to it.
                    EventBus.getDefault().post("","sign_in");
                    startActivity(MainActivity.class);
                    finish();
                }

                @Override
                public void onFailure(int status) {
                    // On failure the screen and its inputs stay as they are, so the user can
                    // correct them and retry.
                    ToastUtil.show(LoginActivity.this, getString(R.string.register_err));
                }
            });
        }else{
            userInfo.setPhone(account);
            ApiController.getInstance().addByPhone(verifyCode, userInfo, new NetClient.EntityCallBack<WxUserInfo>() {
                @Override
                public void onResponse(WxUserInfo wxUserInfo) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.register_success));
                    EventBus.getDefault().post("","sign_in");
                    startActivity(MainActivity.class);
                    finish();
                }

                @Override
                public void onFailure(int status) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.register_err));
                }
            });
        }
    }

    /**
     * @description 登录
     */
    private void login() {
        // Mirrors register's checks; it differs only in the server calls and in opening
        // MainActivity before posting "sign_in".
        String account = accountEdit.getText().toString();
        if (account == null || "".equals(account)) {
            Toast.makeText(this, getString(R.string.tip_account_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if(account.contains("@")){
            if(!TextUtil.isEmail(account)){
                Toast.makeText(this, getString(R.string.tip_email_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            if(!account.startsWith("1") || account.length()!=11){
                Toast.makeText(this, getString(R.string.tip_phone_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String verifyCode = verityCodeEdit.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, getString(R.string.verity_code_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        if(account.contains("@")){
            ApiController.getInstance().checkLoginByEmailCode(account, verifyCode, new NetClient.EntityCallBack<WxUserInfo>() {
                @Override
                public void onResponse(WxUserInfo wxUserInfo) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.login_success));
                    startActivity(MainActivity.class);
                    EventBus.getDefault().post("","sign_in");
                    finish();
                }

                @Override
                public void onFailure(int status) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.login_err));
                }
            });
        }else{
            ApiController.getInstance().checkLoginByPhoneCode(account, verifyCode, new NetClient.EntityCallBack<WxUserInfo>() {
                @Override
                public void onResponse(WxUserInfo wxUserInfo) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.login_success));
                    startActivity(MainActivity.class);
                    EventBus.getDefault().post("","sign_in");
                    finish();
                }

                @Override
                public void onFailure(int status) {
                    ToastUtil.show(LoginActivity.this, getString(R.string.login_err));
                }
            });
        }
    }

    /**
     * One handler for the three bound clickable views, dispatched by view id.
     */
    @OnClick({R.id.tv_get_verity_code, R.id.tv_btn, R.id.iv_agree_state})
    protected void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_verity_code:
                // Disabled before validation so it can't be tapped again while a send is in
                // progress; sendVerifyCode re-enables it on every failure path.
                getVerityCodeTv.setEnabled(false);
                sendVerifyCode();
                break;
            case R.id.tv_btn:
                // The toggle's selected state is the only record of agreement, and it must be set
                // before either register or login can run.
                if (!agreeStateIv.isSelected()) {
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.please_agree_first));
                    return;
                }
                if (isRegister) {
                    register();
                } else {
                    login();
                }
                break;
            case R.id.iv_agree_state:
                agreeStateIv.setSelected(!agreeStateIv.isSelected());
                break;
        }
    }

}
