/*
 * Base for the app's activities. onCreate applies the stored language, inflates the subclass's
 * layout, registers the activity with ActivityManager, ButterKnife and EventBus, then runs the
 * initView and initData hooks; onDestroy undoes the ActivityManager and EventBus registrations.
 * Each resume also schedules the network receiver and compares the current Wi-Fi SSID with the
 * stored one, telling CommunicationService when they differ. The title bar helpers work on views
 * found by findViews, and each helper does nothing when its view is absent from the layout.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;

import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.page.receiver.WiFiBroadcastReceiver;
import com.dalrivo.smarthelmet.page.service.CommunicationService;
import com.dalrivo.smarthelmet.util.ActivityManager;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.util.Locale;

import org.simple.eventbus.EventBus;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String ZH = "zh";
    public static final String EN = "en";

    protected TextView titleTv;
    protected TextView subtitleTv;
    protected ImageView backIv;
    protected TextView rightTv;

    protected boolean isStatusBarDark = true;

    private BroadcastReceiver myNetReceiver = new WiFiBroadcastReceiver();
    private final Handler networkHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved fragment state is removed before super.onCreate, which is where it would be
        // read, so no saved fragments are restored.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments"); // for Fragment
        }
        super.onCreate(savedInstanceState);
        // The locale must be set before setContentView so the layout inflates with the chosen
        // language's resources.
        String currentLanguage = SpUtil.getString("language");//读取当前语言
        switchLanguage(currentLanguage); //设置语言
        setContentView(getContentViewId());//设置contentView
        ActivityManager.addActivity(this);//将当前activity添加到集合
        // Binding and the initView and initData hooks all run after setContentView because they
        // look up views in the inflated layout.
        ButterKnife.bind(this);//绑定初始化布局
        EventBus.getDefault().register(this);//注册eventBus
        initView();//设置view
        initData();//初始化数据

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered 300 ms after each resume and unregistered in onPause, which
        // also drops a registration still waiting, so it listens only while the activity is in
        // front.
        networkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                networkMonitoring();
            }
        }, 300);
        // When an SSID is stored and differs from the current one, it clears the stored SSID and
        // IP, sets user_operation and sends command 2 to the service. For example, stored
        // "HelmetA" with current "Home" triggers this; with nothing stored it is skipped.
        String ssid = DeviceTools.getSSID(getActivityForNotNull());
        String cSSID = SpUtil.getString("current_wifi_ssid", null);
        LogUtil.e("cSSID : " + cSSID);
        if (!TextUtils.isEmpty(cSSID) && !cSSID.equals(ssid)) {
            SpUtil.putBoolean("user_operation", true);
            SpUtil.remove("current_wifi_ssid");
            SpUtil.remove("current_ip");
            Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
            intent.putExtra("service_command", 2);
            // Any exception from startService is caught so onResume still completes.
            try {
                startService(intent);
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        networkHandler.removeCallbacksAndMessages(null);
        // The receiver is not registered when pause comes within 300 ms of resume;
        // unregisterReceiver throws on that, so the call sits in a try.
        try {
            unregisterReceiver(myNetReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the ActivityManager and EventBus registrations made in onCreate.
        ActivityManager.deleteActivity(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 设置activity布局视图id
     *
     * @return 布局id
     */
    protected abstract int getContentViewId();


    /**
     * The status bar style follows isStatusBarDark, so a subclass must change that field before
     * this runs. findViews has to come before initTitle because initTitle attaches listeners to
     * the views it finds.
     */
    protected void initView() {
        DeviceTools.setFullScreen(this);
        DeviceTools.setLightStatusBar(this, isStatusBarDark);
        findViews();
        initTitle();
    }


    /**
     * Registers the single receiver for connectivity and Wi-Fi state actions. It runs only from
     * the delayed task posted in onResume.
     */
    private void networkMonitoring() {
        //Init IntentFilter
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //获取WiFi连接状态
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        //WiFi反复开关时获取当前的连接状态
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(myNetReceiver, mFilter);
    }


    /**
     * 控件初始化
     */
    protected void initTitle() {
        // Listeners are attached only when the layout contains the view. A back click calls
        // onBackClick, which by default finishes the activity, and a right click goes to the empty
        // onRightBtnClick hook.
        if (backIv != null) {
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick();
                }
            });
        }

        if (rightTv != null) {
            rightTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightBtnClick();
                }
            });
        }
    }

    /**
     * 设置标题栏内容
     *
     * @param title 标题内容
     */
    public void setTitleContent(String title) {
        if (titleTv != null)
            titleTv.setText(title);
    }

    /**
     * set sub title content
     * @param content subTitle content
     */
    protected void setSubtitleContent(String content){
        if (subtitleTv != null)
            subtitleTv.setText(content);
    }

    /**
     * set sub title visible
     * @param visible visible
     */
    protected void setSubtitleVisible(int visible){
        if (subtitleTv != null)
            subtitleTv.setVisibility(visible);
    }


    /**
     * 调整右键的边距
     *
     * @param rightMargin 右边距的边距
     * @param topMargin   头部到父容器的高度
     */
    public void setRightBtnMargin(int rightMargin, int topMargin) {
        if (rightTv != null) {
            // The cast requires rightTv's parent to be a ConstraintLayout; any other parent throws
            // ClassCastException.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightTv.getLayoutParams();
            layoutParams.rightMargin = rightMargin;
            layoutParams.topMargin = topMargin;
            rightTv.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置标题栏右键的图片和内容
     *
     * @param title        标题的内容
     * @param drawableTopResId 右侧图片的资源id
     */
    public void setRightContent(String title, int drawableTopResId) {
        if (rightTv != null) {
            rightTv.setText(title);
            // The drawable goes in the top slot above the text, and a resource id of 0 shows no
            // drawable.
            rightTv.setCompoundDrawablesWithIntrinsicBounds(0, drawableTopResId, 0, 0);
        }
    }

    /**
     * 设置标题栏右键的Visible
     *
     * @param visible 可见性
     */
    public void setRightVisible(int visible) {
        if (rightTv != null) {
            rightTv.setVisibility(visible);
        }
    }

    /**
     * 获取标题栏右键
     * @return 标题栏右键
     */
    public TextView getRightTv() {
        // Returns null when the layout has no tv_right or when it is called before findViews.
        return rightTv;
    }

    /**
     * 跳转到新activity
     * @param clz activity的类名
     */
    protected void startActivity(Class clz) {
        // Builds an explicit intent for the given activity class.
        Intent intent = new Intent(this, clz);
        startActivity(intent);
    }

    /**
     * 控件初始化
     */
    protected void findViews() {
        // findViews leaves subtitleTv unset, so the subtitle helpers do nothing unless a subclass
        // assigns it.
        titleTv = findViewById(R.id.tv_title);
        backIv = findViewById(R.id.iv_back);
        rightTv = findViewById(R.id.tv_right);
    }

    /**
     * 左键处理
     */
    protected void onBackClick() {
        finish();
    }

    /**
     * 右键处理
     */
    protected void onRightBtnClick() {
    }

    /**
     * 初始化数据
     */
    protected void initData() {

    }

    /**
     * to switch language
     * @param language language
     */
    protected void switchLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // "zh" selects Simplified Chinese, "en" selects English, and any other value uses the
        // device default locale. For example, a stored "en" gives Locale.ENGLISH.
        switch (language) {
            case ZH: {
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            }
            case EN: {
                configuration.locale = Locale.ENGLISH;
                break;
            }
            default: {
                configuration.locale = Locale.getDefault();
            }
        }
        // Applies the chosen locale to this activity's resources before views are inflated.
        resources.updateConfiguration(configuration, dm);
    }

	/**
     * get activity not null
     * @return return
     */
    public Activity getActivityForNotNull(){
        // Returns the activity itself, so the result is never null.
        return this;
    }

}
