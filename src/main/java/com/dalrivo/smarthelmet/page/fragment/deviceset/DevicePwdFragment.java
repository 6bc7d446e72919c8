/*
 * Lets the user change the device's access-point password from a settings screen. It asks the
 * client for AP info, and the AP_SSID_INFO reply, received through CommandBus while the fragment
 * is between onStart and onStop, fills currentSsid and currentPwd and caches the password under
 * the SSID in SpUtil. The toolbar Save button checks the two fields, then a confirm dialog leads
 * to an old-password prompt, and only a matching entry sends tryToSetApAccount. A successful set
 * raises isChanged, so the next AP_SSID_INFO reply shows the success toast again.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import org.simple.eventbus.EventBus;

/**
 * 设备密码
 */
public class DevicePwdFragment extends BaseFragment implements IObserver<CmdInfo> {

    @BindView(R.id.pwd_setting_et)
    protected EditText pwdEditText;

    @BindView(R.id.pwd_setting_comfir_et)
    protected EditText pwdConfirmEditText;

    /**
     * Null until the first AP_SSID_INFO reply; onCommand never leaves currentPwd null after that,
     * turning a missing value into an empty string.
     */
    private String currentSsid;
    private String currentPwd;

    /**
     * Set only after a successful set command and cleared by the next AP_SSID_INFO reply.
     */
    private boolean isChanged = false;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_pwd;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
    }

    @Override
    protected void initData() {
        super.initData();
        // The response code is ignored; the SSID and password come back later as a command to
        // onCommand.
        ClientManager.getClient().tryToRequestApInfo(new SendResponse() {
            @Override
            public void onResponse(Integer code) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so commands are only handled while the fragment is
        // started.
        CommandBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    /**
     * Does nothing unless the host is a DeviceSettingActivity, whose title and right-hand Save
     * button it sets up.
     */
    private void initToolbar() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.device_password));
            activity.setRightVisible(View.VISIBLE);
            activity.setRightContent(getString(R.string.save), 0);
            activity.setRightBtnMargin(DensityUtil.dip2px(getActivityForNotNull(), 40.0F), DensityUtil.dip2px(getActivityForNotNull(), 4.0F));
            activity.getRightTv().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pwd = pwdEditText.getText().toString();
                    String pwdConfirm = pwdConfirmEditText.getText().toString();

                    // With both fields empty, a device that already has no password gives the
                    // "same as old" toast; a device with a password goes on, and the empty trimmed
                    // field later removes its password.
                    if (pwd.length() == 0 && pwdConfirm.length() == 0) {
                        if (TextUtils.isEmpty(currentPwd)) {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.new_and_old_pwd_consistent));
                        } else {
                            showIfEffectImmediatelyDialog();
                        }
                    } else if (!pwd.equals(pwdConfirm)) {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.pwd_check_fail));
                    } else if (currentPwd != null && currentPwd.equals(pwd)) {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.new_and_old_pwd_consistent));
                    } else if (pwd.length() < 8) {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.pwd_lenth_limits));
                    } else {
                        showIfEffectImmediatelyDialog();
                    }
                }
            });
        }
    }

    private void showIfEffectImmediatelyDialog() {
        // Confirm always passes true to showPwdInputDialog, so a change started here asks for
        // immediate effect.
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                getString(R.string.dialog_tips),
                getString(R.string.change_name_tip),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                        // The password prompt is posted 300 ms later on the main looper instead of
                        // being opened inside the click that dismisses this dialog.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPwdInputDialog(true);
                            }
                        }, 300);
                    }
                });
    }

    private void showPwdInputDialog(final boolean immediateEffect) {
        DialogUtil.showWeuiEditTextDialog(getActivityForNotNull(), getString(R.string.input_old_pwd), "",
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Relies on DialogUtil passing the dialog's EditText as the clicked view;
                        // any other view would throw ClassCastException.
                        String input = ((EditText) v).getText().toString();
                        if (checkPassword(currentPwd, input)) {
                            handlePasswordEffect(immediateEffect);
                        } else {
                            ToastUtil.show(getActivityForNotNull(), getString(R.string.input_pld_pws_error));
                        }
                        // The prompt closes on a wrong entry as well, so the user must press Save
                        // again to retry.
                        DialogUtil.dismissDialog();
                    }
                });
    }

    /**
     * Accepts either both empty or an exact match: old "" with input "" gives true, old "abc" with
     * input "" gives false, old "abc" with input "abc" gives true.
     */
    private boolean checkPassword(String oldPassword, String input) {
        return (TextUtils.isEmpty(input) && TextUtils.isEmpty(oldPassword))
                || (!TextUtils.isEmpty(input) && input.equals(oldPassword));
    }

    private void handlePasswordEffect(final boolean immediately) {
        if (immediately)
            DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
        // Sent trimmed, so " pass1234 " in the field sets "pass1234".
        String password = pwdEditText.getText().toString().trim();
        LogUtil.e("currentSsid : " + currentSsid);
        ClientManager.getClient().tryToSetApAccount(currentSsid, password, immediately, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // Only code 1 counts as success; any other code closes the loading dialog and
                // shows the failure toast.
                if (code != 1) {
                    if (immediately)
                        DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
                } else {
                    isChanged = true;
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));

                    if (immediately) {
                        // Broadcasts the account change, then drops the password cached under the
                        // old SSID in SpUtil.
                        BaseApplication.getInstance().sendBroadcast(new Intent("com.jieli.dv.running2_account_change"));
                        SpUtil.remove(currentSsid);
                    } else {
                        // After 600 ms it closes the client, removes the current network and posts
                        // false on DEVICE_CONNECT_CHANGE, so listeners treat the device as
                        // disconnected.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ClientManager.getClient().close();
                                Constants.removeCurrentNetwork(getActivityForNotNull());
                                EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                            }
                        }, 600);
                    }
                }
            }
        });
    }

    @Override
    public void onCommand(CmdInfo cmd) {
        // Any non-zero error type shows the failure toast, whatever the topic.
        if (cmd.getErrorType() == 0) {
            if ("AP_SSID_INFO".equals(cmd.getTopic())) {
                if (isChanged) {
                    isChanged = false;
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
                }
                currentSsid = cmd.getParams().get("ssid");
                currentPwd = cmd.getParams().get("pwd");
                // A missing pwd, or the text "null" in its place, becomes empty, so
                // checkPassword can match an empty old-password entry.
                if (currentPwd != null && currentPwd.equals("null")) {
                    currentPwd = "";
                } else if (currentPwd == null) {
                    currentPwd = "";
                }
                // The password is cached only under a non-empty SSID.
                if (!TextUtils.isEmpty(currentSsid)) {
                    SpUtil.putString(currentSsid, currentPwd);
                }
            }
        } else {
            ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_failed));
        }
    }
}
