/*
 * Lets the user rename the device's Wi-Fi access point, whose SSID is Constants.WIFI_PREFIX
 * followed by the edited name. initView fills the field from the phone's current SSID, and
 * initData asks the device for its AP info, which onCommand stores so the current password can be
 * sent back with the new name. A text watcher strips spaces and newlines, cuts input that exceeds
 * the byte cap and updates a counter. Save checks the length and asks for confirmation before
 * changeName sends the name. After a successful send the connection is dropped a second later, and
 * the next AP_SSID_INFO reply is taken as confirmation.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.corelink.widget.utils.DialogUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DensityUtil;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.io.UnsupportedEncodingException;

import org.simple.eventbus.EventBus;

public class DeviceNameFragment extends BaseFragment implements IObserver<CmdInfo>{

    @BindView(R.id.wifi_ssid_prefix_tv)
    protected TextView wifiPrefixTextView;
    @BindView(R.id.device_setting_name_et)
    protected EditText nameEditText;
    @BindView(R.id.tip_tv)
    protected TextView tipTv;

    /**
     * Byte length of the prefix in the platform default charset; it is taken off the start of the
     * SSID and off the total cap.
     */
    private final int prefixLen = Constants.WIFI_PREFIX.getBytes().length;
    /**
     * Cap in bytes for the whole SSID, prefix included; the user's part may have NAME_MAX_LEN -
     * prefixLen, so a 6-byte prefix would leave 25.
     */
    private static final int NAME_MAX_LEN = 31;

    private String mCurrentSsid;
    private String mCurrentPwd;
    private String tipString;
    /**
     * Number of characters the last edit inserted, kept so the watcher can undo that insertion.
     */
    private int mInputCount = 0;
    /**
     * isModified is set after a successful save and cleared by the next AP_SSID_INFO reply;
     * isImmediateEffect keeps the flag passed to changeName for that reply.
     */
    private boolean isModified = false, isImmediateEffect = false;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_setting_name;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        initToolbar();
        wifiPrefixTextView.setText(Constants.WIFI_PREFIX);
        String wifiSsid = DeviceTools.getSSID(getActivityForNotNull());

        if (!TextUtils.isEmpty(wifiSsid)){
            // The first prefixLen characters are dropped, leaving only the part the user may edit.
            nameEditText.setText(wifiSsid.substring(prefixLen));
        }

        try {
            // The tip shows the allowed length and the current UTF-8 byte count of the name.
            tipString = String.format(getString(R.string.device_name_input_limit), NAME_MAX_LEN - prefixLen, nameEditText.getText().toString().getBytes("utf-8").length);
            tipTv.setText(tipString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setNameEditTextChangeListener();
    }

    @Override
    protected void initData() {
        super.initData();
        // The response is ignored; the AP info itself comes back as an AP_SSID_INFO command in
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
        CommandBus.getInstance()
                .register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    /**
     * Weighted length: for "ab中" it returns 1 + 1 + 3 = 5. A null text gives 0.
     */
    private int getCurLength(CharSequence text) {
        if (text == null) return 0;
        int weightedLen = 0;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            //ASCII-128,中文字符的编码一般大于128
            if (c < 128) {
                weightedLen++;
            } else {
                //一个中文默认占用3个字符
                weightedLen += 3;
            }
        }
        return weightedLen;
    }

    /**
     * Sends the prefix plus the trimmed text along with mCurrentPwd, which is still null if no
     * AP_SSID_INFO reply has arrived yet.
     */
    private void changeName(boolean immediateEffect){
        isImmediateEffect = immediateEffect;
        String name = Constants.WIFI_PREFIX + nameEditText.getText().toString().trim();
        ClientManager.getClient().tryToSetApAccount(name, mCurrentPwd, immediateEffect, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1){
                    ToastUtil.show(getActivityForNotNull(), getString(R.string.save_fail));
                }else {
                    // Marks the next AP_SSID_INFO reply as the confirmation of this change rather
                    // than fresh AP info.
                    isModified = true;
                    // After 1000 ms on the main thread the client is closed, the current network
                    // is removed and false is posted under "DEVICE_CONNECT_CHANGE".
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClientManager.getClient().close();
                            Constants.removeCurrentNetwork(getActivityForNotNull());
                            EventBus.getDefault().post(false, "DEVICE_CONNECT_CHANGE");
                        }
                    },1000);

                }

            }
        });
    }

    /**
     * Only the confirm button calls changeName, and always with true; cancel just closes the
     * dialog.
     */
    private void showChoseDialog(){
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),getString(R.string.dialog_tips)
                ,getString(R.string.change_name_tip)
                ,getString(R.string.cancel)
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.dismissDialog();
                    }
                }
                , getString(R.string.confirm)
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeName(true);
                        DialogUtil.dismissDialog();
                    }
                });
    }

    private void initToolbar() {

        if (getActivity() == null) return;

        if (getActivity() instanceof DeviceSettingActivity){
            DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
            activity.setTitleContent(getString(R.string.device_name));
            activity.setRightVisible(View.VISIBLE);
            activity.setRightContent(getString(R.string.save), 0);
            activity.setRightBtnMargin(DensityUtil.dip2px(getActivityForNotNull(), 40), DensityUtil.dip2px(getActivityForNotNull(), 4));
            activity.getRightTv().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the character count, not bytes, so a name of 1 to NAME_MAX_LEN -
                    // prefixLen characters opens the dialog and an empty name is rejected.
                    int length = nameEditText.getText().toString().length();

                    if (length < 1 || length > NAME_MAX_LEN - prefixLen) {
                        ToastUtil.show(getActivityForNotNull(), getString(R.string.name_format_error));
                    } else {
                        showChoseDialog();
                    }
                }
            });
        }
    }

    private void setNameEditTextChangeListener() {
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, 0 for a pure deletion.
                mInputCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Replacing the text reruns this watcher, and that second pass takes the else
                // branch to update the tip.
                if (s.toString().contains(" ") || s.toString().contains("\n")){
                    String content = s.toString().replaceAll(" ","").replaceAll("\n","");
                    nameEditText.setText(content);
                    nameEditText.setSelection(content.length());
                }else {
                    int weightedLen = getCurLength(s);
                    int wifiSsidLen = 0;
                    try {
                        // Full SSID size in bytes: prefix bytes plus the UTF-8 bytes of the name.
                        wifiSsidLen = prefixLen + nameEditText.getText().toString().getBytes("utf-8").length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Over the byte cap: if the name has more than the allowed number of
                    // characters, it is cut to that many (with a limit of 25 and 30 ASCII chars,
                    // chars 25 to 30 are deleted). Otherwise, if the weighted length is over, the
                    // last insertion is removed, or after a cut the last character. Each delete
                    // reruns this watcher.
                    if (wifiSsidLen > NAME_MAX_LEN ) {
                        if ((NAME_MAX_LEN - prefixLen) < s.length()) {
                            s.delete(NAME_MAX_LEN - prefixLen, s.length());
                        } else if (weightedLen > NAME_MAX_LEN - prefixLen) {
                            // At least one character is removed even when the last edit inserted
                            // none.
                            s.delete(s.length() - Math.max(mInputCount, 1), s.length());
                        }
                    }else {
                        // Under the cap the tip text and its gray color are reset; the text is
                        // replaced right after by the formatted count.
                        tipTv.setText(R.string.device_name_input_limit);
                        tipTv.setTextColor(getResources().getColor(R.color.gray_AAAAAA));
                    }
                    try {
                        // Uses the text after any cut, so the count shown matches what stays in
                        // the field.
                        tipString = String.format(getString(R.string.device_name_input_limit), NAME_MAX_LEN - prefixLen, s.toString().getBytes("utf-8").length);
                        tipTv.setText(tipString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Any error, on any topic, shows setting_failed and skips the AP info handling.
        if (cmdInfo.getErrorType() != 0) {
            ToastUtil.show(getActivityForNotNull(),getString(R.string.setting_failed));
            return;
        }
        if ("AP_SSID_INFO".equals(cmdInfo.getTopic())) {
            if (isModified){
                isModified = false;
                ToastUtil.show(getActivityForNotNull(), getString(R.string.setting_successed));
                if (isImmediateEffect) {
                    isImmediateEffect = false;
                    // Stores the full new SSID as "current_wifi_ssid"; changeName's only caller
                    // passes true, so this runs after every confirmed save.
                    SpUtil.putString("current_wifi_ssid", Constants.WIFI_PREFIX + nameEditText.getText().toString().trim());
                }
            }else {
                // Without a pending change the reply is taken as the device's current AP info, and
                // its password is kept for the next save.
                String ssid = cmdInfo.getParams().get("ssid");
                String pwd = cmdInfo.getParams().get("pwd");
                // A missing password, or the text "null" in its place, is kept as empty.
                if (pwd == null || pwd.equals("null")) pwd = "";
                mCurrentSsid = ssid;
                mCurrentPwd = pwd;
            }
        }
    }
}
