/*
 * Shows the device's TF card capacity and a chart of remaining versus used space, and lets the
 * user format the card. initView reads the storage numbers from the application's shared device
 * setting info, writes the capacity label and draws the chart. When recording is on, the format
 * button first asks the user to stop recording. The format and stop-recording requests handle only
 * send failures directly; their results arrive later through CommandBus in onCommand. onCommand
 * closes the loading dialog, redraws the chart after a successful format and leaves the page when
 * the card goes offline, and it listens only between onStart and onStop.
 */
package com.dalrivo.smarthelmet.page.fragment.deviceset;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;

import com.corelink.widget.utils.DialogUtil;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.activity.DeviceSettingActivity;
import com.dalrivo.smarthelmet.page.fragment.BaseFragment;
import com.dalrivo.smarthelmet.util.ToastUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;
import com.dalrivo.smarthelmet.util.dvr.json.JSonManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * description：存储管理
 */
public class DeviceStorageManageFragment extends BaseFragment implements IObserver<CmdInfo> {


    /**
     * Pie chart with two slices. setData adds remaining first and used second, and colors them
     * orange and gray in that order.
     */
    @BindView(R.id.pie_chart)
    protected PieChart mChart;
    /**
     * Shows the card's total capacity, set once in initView.
     */
    @BindView(R.id.tf_cap_tv)
    protected TextView tfCapTextView;
    @BindView(R.id.device_storage_format_btn)
    protected Button formatBtn;

    @Override
    protected void initView(View view) {
        super.initView(view);
        int leftMem = BaseApplication.getInstance().getDeviceSettingInfo().getLeftStorage();
        int totalMem = BaseApplication.getInstance().getDeviceSettingInfo().getTotalStorage();
        // Values are treated as megabytes, and only totals strictly above 1024 switch to
        // gigabytes. So 30000 shows as 29.30GB (30000 / 1024 = 29.296875), while exactly 1024
        // shows as 1024MB. The two-decimal format uses the default locale, so the decimal
        // separator can be a comma.
        if(totalMem > 1024) {
            String d = String.format(Locale.getDefault(),"%.2f",(totalMem/1024f))+"GB";
            tfCapTextView.setText(d);
        }else {
            String d = totalMem+"MB";
            tfCapTextView.setText(d);
        }

        // initChart must run before setData, because setData only supplies entries and relies on
        // the chart options set there.
        initToolbar();
        initChart();
        // Used space is derived as total minus remaining, e.g. a total of 30000 and 12000
        // remaining give a used slice of 18000.
        setData(leftMem, totalMem - leftMem);

        formatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A record state of 1 sends the user through the stop-recording confirmation
                // first; any other value goes straight to the format confirmation.
                if (BaseApplication.getInstance().getDeviceSettingInfo().getRecordState() == 1) {
                    showStopRecordingDialog();
                } else {
                    showFormatDevice();
                }
            }
        });
    }

    /**
     * Sets the host's title and hides its right toolbar item only when hosted by
     * DeviceSettingActivity; when detached or hosted elsewhere it does nothing.
     */
    private void initToolbar() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof DeviceSettingActivity) {
            DeviceSettingActivity deviceSettingActivity = (DeviceSettingActivity) getActivity();
            deviceSettingActivity.setTitleContent(getString(R.string.device_storage_manage));
            deviceSettingActivity.setRightVisible(View.GONE);
        }
    }


    /**
     * Configures the chart once: no description, a 10-unit top offset, no center hole, slices
     * starting at -90 degrees, no touch rotation, a 1400 ms eased Y animation and a centered
     * legend.
     */
    private void initChart() {
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(0, 10, 0, 0);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(false);
        mChart.setRotationAngle(-90);
        mChart.setRotationEnabled(false);
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        Legend l = mChart.getLegend();
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
    }


    /**
     * Rebuilds the chart from scratch on each call, since clear drops the previous data; calling
     * it again after a format replaces the slices rather than adding to them. The entry order
     * fixes the color pairing.
     */
    private void setData(float leftMem, float usedMem) {
        mChart.clear();
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(leftMem, getString(R.string.remaining_storage)));
        entries.add(new PieEntry(usedMem, getString(R.string.used_storage)));

        PieDataSet dataSet = new PieDataSet(entries, "");
        // A selection shift of 0 keeps a tapped slice from being pushed outward.
        dataSet.setSelectionShift(0f);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.orange_FF7F27));
        colors.add(getResources().getColor(R.color.gray_989898));
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        // Slice values follow the capacity label's rules: above 1024 they show as GB with two
        // decimals. Below 0.01 they show as empty text, so the zero used slice right after a
        // format shows no label. Otherwise they show as whole MB, truncated, e.g. 512.7 becomes
        // 512MB.
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                String d;
                if (value > 1024) {
                    d = String.format(Locale.getDefault(), "%.2f", (value / 1024f)) + "GB";
                } else if(value < 0.01f){
                    d = "";
                }else {
                    d = (int)value + "MB";
                }
                return d;
            }
        });
        data.setValueTextSize(10f);
        data.setValueTextColor(getResources().getColor(R.color.white_FFFFFF));
        // A label text size of 0 hides slice names on the chart itself; the names still reach the
        // legend through the entries.
        mChart.setEntryLabelTextSize(0f);
        mChart.setData(data);
        // Drops any highlight left from earlier data before redrawing.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Registering here and unregistering in onStop means command notifications are handled only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        CommandBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandBus.getInstance().unregister(this);
    }

    /**
     * Called by CommandBus for device command notifications. The loading dialog is closed first
     * for every notification, because the format and stop-recording requests leave it open until a
     * result arrives here.
     */
    @Override
    public void onCommand(CmdInfo info) {
        DialogUtil.dismissLoadingDialog();
        // On error, only a FORMAT failure is reported to the user; other failed topics are dropped
        // after the dialog is closed.
        if (info.getErrorType() != 0) {
            if ("FORMAT".equals(info.getTopic())) {
                ToastUtil.show(getActivityForNotNull(), getString(R.string.format_failed));
            }
            return;
        }
        switch (info.getTopic()) {
            case "FORMAT":
                ToastUtil.show(getActivityForNotNull(), getString(R.string.format_successed));
                // After a successful format, the shared setting info is updated so that remaining
                // equals total. This makes the used slice 0, so the chart shows only the remaining
                // slice.
                BaseApplication.getInstance().getDeviceSettingInfo().setLeftStorage(BaseApplication.getInstance().getDeviceSettingInfo().getTotalStorage());
                int leftMem = BaseApplication.getInstance().getDeviceSettingInfo().getLeftStorage();
                setData(leftMem, BaseApplication.getInstance().getDeviceSettingInfo().getTotalStorage() - leftMem);
                JSonManager.getInstance().clearData();
                break;
            case "SD_STATUS": {
                String online = info.getParams().get("online");
                // Any online value other than "1", including a missing one, closes this page
                // through the activity's back handling.
                if (!"1".equals(online)) { //离线
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            }
            break;
            // An error-free VIDEO_CTRL notification opens the format confirmation, which carries
            // on from the stop-recording path in showStopRecordingDialog.
            case "VIDEO_CTRL":
                showFormatDevice();
                break;
        }
    }

    /**
     * Asks for confirmation, then sends the format request while a loading dialog is shown. A code
     * other than 1 means the request was not sent, so the dialog is closed and a failure toast is
     * shown here. On code 1 the dialog stays up until onCommand receives the FORMAT result.
     */
    private void showFormatDevice() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
                getString(R.string.dialog_tips), getString(R.string.format),getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.dismissDialog();
                        DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                        ClientManager.getClient().tryToFormatTFCard(new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) {
                                    DialogUtil.dismissLoadingDialog();
                                    ToastUtil.show(getActivityForNotNull(), getString(R.string.format_failed));
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Asks the user to stop recording before formatting, and confirming sends
     * tryToRecordVideo(false). Only a send failure is handled here. Otherwise the loading dialog
     * stays up until onCommand, where a VIDEO_CTRL notification leads on to the format dialog.
     */
    private void showStopRecordingDialog() {
        DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(),
            getString(R.string.dialog_tips), getString(R.string.stop_recording_tips), getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.dismissDialog();
                }
            }, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.dismissDialog();
                    DialogUtil.showLoadingDialog(getActivityForNotNull(), "");
                    ClientManager.getClient().tryToRecordVideo(false, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                DialogUtil.dismissLoadingDialog();
                                ToastUtil.show(getActivityForNotNull(), getString(R.string.operation_failed_and_try_again));
                            }
                        }
                    });
                }
            });
    }



    /**
     * Supplies the layout that holds the chart, the capacity text and the format button.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_device_storage_manage;
    }



}
