/*
 * A four-step screen that changes the account's phone number, or its email when the intent flag
 * says so. Step 1 shows the current value, and its button sends a code there. Typing that code
 * into pc_1 verifies it and reveals step 3, where a new value is checked for format and for being
 * already registered, then sent a code. Typing that code into pc_2 submits the change. Every step
 * reads the shared userInfo (from the stored "ACCOUNT_DATA" JSON), isUpdatePhone and newAccount.
 * Each network callback dismisses the loading dialog and hides one step layout while showing the
 * next.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.corelink.widget.utils.DialogUtil;
import com.google.gson.Gson;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.TextUtil;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.sp.SpUtil;
import com.dalrivo.smarthelmet.widget.view.PhoneCode;

import org.simple.eventbus.EventBus;

public class PhoneUpdateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key read in initData; when the extra is absent the screen defaults to phone
     * mode (true).
     */
    public static String KEY_UPDATE_PHONE = "update_phone";
    /**
     * One layout per step; callbacks advance the flow only by hiding the current layout and
     * showing the next, so visibility is the sole record of which step the user is on.
     */
    private LinearLayout layout_step1,layout_step2,layout_step3,layout_step4;
    /**
     * Parsed from stored JSON in initData; stays null when nothing is stored, and then every
     * network method below returns immediately without feedback.
     */
    private WxUserInfo userInfo;
    private TextView tv_phone_num, tv_tip_phone, tv_step1_tip;
    /**
     * pc_1 collects the code sent to the current account (step 2); pc_2 collects the code sent to
     * the new account (step 4).
     */
    private PhoneCode pc_1, pc_2;
    private EditText edit_new_phone;
    private TextView tv_newPhone_tip;
    /**
     * Written by sendCodeToNewPhone and read by update, so the step-4 submit only carries a value
     * after a step-3 send has run.
     */
    private String newAccount;
    private boolean isUpdatePhone;//true:手机号修改,false:邮箱号修改

    @Override
    protected void initView() {
        super.initView();
        // The back icon is routed to onClick like the step buttons, where the iv_back case
        // finishes the activity.
        backIv.setImageDrawable(getDrawable(R.mipmap.userinfo_back));
        backIv.setOnClickListener(this);
        findViewById(R.id.btn_step1_sure).setOnClickListener(this);
        layout_step1 = findViewById(R.id.layout_step_1);
        layout_step2 = findViewById(R.id.layout_step_2);
        layout_step3 = findViewById(R.id.layout_step_3);
        layout_step4 = findViewById(R.id.layout_step_4);
        tv_phone_num = findViewById(R.id.tv_phone_num);
        tv_tip_phone = findViewById(R.id.tv_tip_phone);
        tv_step1_tip = findViewById(R.id.tv_step1_tip);
        edit_new_phone = findViewById(R.id.edit_new_phone);
        tv_newPhone_tip = findViewById(R.id.tv_newPhone_tip);
        pc_1 = findViewById(R.id.pc_1);
        // onSucess hands the entered code straight to checkVerifyCode, which decides between
        // staying on step 2 and advancing to step 3; per-character onInput events are ignored.
        pc_1.setOnInputListener(new PhoneCode.OnInputListener() {
            @Override
            public void onSucess(String code) {
                checkVerifyCode(code);
            }

            @Override
            public void onInput() {

            }
        });
        pc_2 = findViewById(R.id.pc_2);
        // The step-4 code submits the change directly through update, with no separate confirm
        // button.
        pc_2.setOnInputListener(new PhoneCode.OnInputListener() {
            @Override
            public void onSucess(String code) {
                update(code);
            }

            @Override
            public void onInput() {

            }
        });
        // The step-3 button validates the typed account and starts the new-account code send.
        findViewById(R.id.btn_step3_sure).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        // Mode is fixed once here; every later method branches on this flag to choose phone or
        // email endpoints, texts and validation.
        isUpdatePhone = getIntent().getBooleanExtra(KEY_UPDATE_PHONE,true);
        String objStr = SpUtil.getString("ACCOUNT_DATA");
        Gson gson = new Gson();
        // Gson returns null for a null or empty stored string, which the check below relies on.
        userInfo = gson.fromJson(objStr, WxUserInfo.class);
        // Without stored data the titles and tips are never set and the layouts keep their
        // visibility from the XML.
        if (userInfo == null) {
            return;
        }
        if (isUpdatePhone) {
            titleTv.setText(getString(R.string.phone_update));
            tv_newPhone_tip.setText(getString(R.string.phone_new_num));
            // With no current phone there is nothing to verify, so the flow starts at step 3 and
            // the old-account code round trip is never made.
            if (TextUtils.isEmpty(userInfo.getPhone())) {
                //跳过步骤1和2
                layout_step1.setVisibility(View.GONE);
                layout_step2.setVisibility(View.GONE);
                layout_step4.setVisibility(View.GONE);
                layout_step3.setVisibility(View.VISIBLE);
            } else {
                layout_step1.setVisibility(View.VISIBLE);
                // Step 1 reuses the same TextViews for both modes, so only the texts differ
                // between the phone and email branches.
                tv_step1_tip.setText(getString(R.string.phone_step1_tip));
                tv_tip_phone.setText(getString(R.string.phone_cur_num));
                tv_phone_num.setText(userInfo.getPhone());
            }
        }else {
            titleTv.setText(getString(R.string.email_update));
            tv_newPhone_tip.setText(getString(R.string.email_new_num));
            if (TextUtils.isEmpty(userInfo.getEmail())) {
                //跳过步骤1和2
                layout_step1.setVisibility(View.GONE);
                layout_step2.setVisibility(View.GONE);
                layout_step4.setVisibility(View.GONE);
                layout_step3.setVisibility(View.VISIBLE);
            } else {
                layout_step1.setVisibility(View.VISIBLE);
                tv_step1_tip.setText(getString(R.string.email_step1_tip));
                tv_tip_phone.setText(getString(R.string.email_cur_num));
                tv_phone_num.setText(userInfo.getEmail());
            }
        }
    }

    /**
     * Sends a code to the account's current phone or email; only a successful response moves from
     * step 1 to step 2, and a failure leaves step 1 visible so the button can be pressed again.
     */
    private void sendCodeToBindPhone() {
        if (userInfo == null) {
            return;
        }
        if (isUpdatePhone) {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().sendCodeUpdate(userInfo.getPhone(), new NetClient.EntityCallBack<String>() {
                @Override
                public void onResponse(String data) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_success));
                    // Visibility changes are posted with runOnUiThread so they run on the main
                    // thread whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout_step1.setVisibility(View.GONE);
                            layout_step2.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_err));
                }
            });
        }else {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().sendEmailCodeUpdate(userInfo.getEmail(), new NetClient.EntityCallBack<String>() {
                @Override
                public void onResponse(String data) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_success));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout_step1.setVisibility(View.GONE);
                            layout_step2.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_err));
                }
            });
        }
    }

    /**
     * Asks the server whether the code matches the current phone or email; true advances from step
     * 2 to step 3, while false and a network failure both show the same failure toast and leave
     * step 2 in place.
     */
    private void checkVerifyCode(String code) {
        if (userInfo == null) {
            return;
        }
        if (isUpdatePhone) {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().checkPhoneCode(userInfo.getPhone(), code, new NetClient.EntityCallBack<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                    DialogUtil.dismissLoadingDialog();
                    if (data) {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_success));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_step2.setVisibility(View.GONE);
                                layout_step3.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_fail));
                    }
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_fail));
                }
            });
        }else {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().checkEmailCode(userInfo.getEmail(), code, new NetClient.EntityCallBack<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                    DialogUtil.dismissLoadingDialog();
                    if (data) {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_success));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_step2.setVisibility(View.GONE);
                                layout_step3.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_fail));
                    }
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_code_fail));
                }
            });
        }
    }

    /**
     * Validates the typed value locally before any request. A phone must be exactly 11 characters
     * starting with "1": "13800000000" passes, while "1380000000" (10 characters) or "23800000000"
     * is rejected with a toast. An email must pass TextUtil.isEmail.
     */
    private void checkNewAccount(final String newAccount) {
        if (isUpdatePhone) {
            if (TextUtils.isEmpty(newAccount) || newAccount.length() != 11 || !newAccount.startsWith("1")) {
                Toast.makeText(PhoneUpdateActivity.this, getString(R.string.tip_phone_wrong), Toast.LENGTH_SHORT).show();
            } else {
                DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
                ApiController.getInstance().isPhoneExist(newAccount,new NetClient.EntityCallBack<Boolean>() {
                    @Override
                    public void onResponse(Boolean isExist) {
                        // When the account is taken, the dialog is closed here. When it is free,
                        // the dialog is left open and sendCodeToNewPhone shows it again and closes
                        // it in its own callbacks.
                        if (isExist) {
                            DialogUtil.dismissLoadingDialog();
                            ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_exists));
                        }else {
                            // A free value moves on to sending a verification code to the new
                            // phone.
                            sendCodeToNewPhone(newAccount);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_phone_fail));
                    }
                });

            }
        }else {
            if (TextUtils.isEmpty(newAccount) || !TextUtil.isEmail(newAccount)) {
                Toast.makeText(PhoneUpdateActivity.this, getString(R.string.tip_email_wrong), Toast.LENGTH_SHORT).show();
            } else {
                DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
                ApiController.getInstance().isEmailExist(newAccount,new NetClient.EntityCallBack<Boolean>() {
                    @Override
                    public void onResponse(Boolean isExist) {
                        if (isExist) {
                            DialogUtil.dismissLoadingDialog();
                            ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.email_exists));
                        }else {
                            // The same method handles both modes, so an email is also sent through
                            // sendCodeToNewPhone.
                            sendCodeToNewPhone(newAccount);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.vertify_email_fail));
                    }
                });

            }
        }
    }

    /**
     * Sends a code to the new phone or email and, on success, moves from step 3 to step 4. It
     * repeats the same format rule as checkNewAccount, so it rejects bad input even when called on
     * its own.
     */
    private void sendCodeToNewPhone(final String newAccount) {
        if (userInfo == null) {
            return;
        }
        // Stored before validation, so newAccount holds the last value attempted even if the check
        // below rejects it.
        this.newAccount = newAccount;
        if (isUpdatePhone) {
            if (TextUtils.isEmpty(newAccount) || newAccount.length() != 11 || !newAccount.startsWith("1")) {
                Toast.makeText(PhoneUpdateActivity.this, getString(R.string.tip_phone_wrong), Toast.LENGTH_SHORT).show();
            } else {
                DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
                // The endpoint used for the current phone in step 1 is reused here with the new
                // number.
                ApiController.getInstance().sendCodeUpdate(newAccount, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_success));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_step3.setVisibility(View.GONE);
                                layout_step4.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_err));
                    }
                });

            }
        }else {
            if (TextUtils.isEmpty(newAccount) || !TextUtil.isEmail(newAccount)) {
                Toast.makeText(PhoneUpdateActivity.this, getString(R.string.tip_email_wrong), Toast.LENGTH_SHORT).show();
            } else {
                DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
                ApiController.getInstance().sendEmailCodeUpdate(newAccount, new NetClient.EntityCallBack<String>() {
                    @Override
                    public void onResponse(String data) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_success));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_step3.setVisibility(View.GONE);
                                layout_step4.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        DialogUtil.dismissLoadingDialog();
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.send_code_err));
                    }
                });

            }
        }
    }

    /**
     * Submits the change as user id, the code from pc_2 and newAccount. On true, the local copy is
     * updated, persisted and announced; the screen stays on step 4 and is not closed. False and
     * failure only show a toast.
     */
    private void update(String code) {
        if (userInfo == null) {
            return;
        }
        if (isUpdatePhone) {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().updatePhone(userInfo.getId(), code, newAccount, new NetClient.EntityCallBack<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                    DialogUtil.dismissLoadingDialog();
                    if (data) {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_success));
                        // The cached JSON is rewritten with the edited userInfo so that later
                        // reads of "ACCOUNT_DATA" see the new phone without another server call.
                        userInfo.setPhone(newAccount);
                        SpUtil.putString("ACCOUNT_DATA",new Gson().toJson(userInfo));
                        // Posts an empty payload under the "refresh_me" tag; subscribers
                        // registered for that tag react to the event, not to its content.
                        EventBus.getDefault().post("", "refresh_me");
                    } else {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_fail));
                    }
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_fail));
                }
            });
        }else {
            DialogUtil.showLoadingDialog(this, getString(R.string.dialog_wait));
            ApiController.getInstance().updateEmail(userInfo.getId(), code, newAccount, new NetClient.EntityCallBack<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                    DialogUtil.dismissLoadingDialog();
                    if (data) {
                        // The email branch reuses the phone-bind success and failure strings.
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_success));
                        userInfo.setEmail(newAccount);
                        SpUtil.putString("ACCOUNT_DATA",new Gson().toJson(userInfo));
                        EventBus.getDefault().post("", "refresh_me");
                    } else {
                        ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_fail));
                    }
                }

                @Override
                public void onFailure(int code) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_fail));
                }
            });
        }
    }

    /**
     * Saves the whole userInfo to the server. On response it persists the local userInfo, not the
     * returned saved object, and posts the same refresh event; failures are ignored silently.
     */
    private void modifyUserInfo() {
        ApiController.getInstance().saveUserInfo(userInfo, new NetClient.EntityCallBack<WxUserInfo>() {
            @Override
            public void onResponse(WxUserInfo saved) {
                SpUtil.putString("ACCOUNT_DATA",new Gson().toJson(userInfo));
                EventBus.getDefault().post("", "refresh_me");
                ToastUtil.show(PhoneUpdateActivity.this, getString(R.string.phone_bind_success));
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_phone_update;
    }

    @Override
    public void onClick(View v) {
        // The two step buttons drive the flow forward: the step-1 button triggers the code send to
        // the current account, and the step-3 button validates the new one.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_step1_sure:
                sendCodeToBindPhone();
                break;
            case R.id.btn_step3_sure:
                // Passes the raw field text; checkNewAccount handles an empty string by showing
                // the wrong-format toast.
                checkNewAccount(edit_new_phone.getText().toString());
                break;
        }
    }
}
