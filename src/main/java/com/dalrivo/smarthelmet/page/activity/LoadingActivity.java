/*
 * Runs the launch screen: it can show downloaded launch-page images with a seconds countdown, then
 * moves on to MainActivity or shows login and register options. initView drops the saved account
 * if the last login time is missing or older than 90 days, and reads whether the launch display is
 * wanted. initData then goes straight to toNext, runs a short countdown with no images for
 * overseas builds, or asks for storage permission. Once granted, getLaunchPages fetches the page
 * list, parseLaunchPageList downloads images that are missing or stale, and onGetPageFileSuccess
 * loads every saved image into a countdown that ends in toNext. The timer is stopped by toNext and
 * in onDestroy.
 */
package com.dalrivo.smarthelmet.page.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.corelink.widget.utils.DialogUtil;
import com.dalrivo.smarthelmet.R;
import com.dalrivo.smarthelmet.api.ApiController;
import com.dalrivo.smarthelmet.bean.LaunchPageData;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.DeviceTools;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.permission.PermissionHelper;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import okhttp3.Response;

import org.simple.eventbus.Subscriber;

public class LoadingActivity extends BaseActivity {

  @BindView(R.id.tv_login_hint) protected TextView loginHintTv;

  @BindView(R.id.tv_register) protected TextView registerTv;

  @BindView(R.id.tv_login) protected TextView loginTv;

  @BindView(R.id.tv_count_down) protected TextView countDownTv;

  @BindView(R.id.iv_ad_display) protected ImageView loadLogoIv;

  @BindView(R.id.ll_skip) protected LinearLayout skipLL;

  /**
   * True when an account string is still stored after the age check in initView.
   */
  private boolean isLogin = false;

  /**
   * Read from the intent extra, defaulting to true when the extra is absent.
   */
  private boolean isShowLaunch = false;

  private Timer countDownTimer;

  /**
   * Seconds still to show in countDownTv; decremented on the main thread once per tick.
   */
  private int countDown = 0;

  /**
   * Index into adBitmapList of the image the next tick shows.
   */
  private int count = 0;

  /**
   * Download requests started; the images are shown once finishedDownloadCount reaches this value.
   */
  private int downloadCount;

  private int finishedDownloadCount;

  /**
   * Decoded images in file-name order, filled only by onGetPageFileSuccess.
   */
  private ArrayList<Bitmap> adBitmapList = new ArrayList<>();

  private PermissionHelper permissionHelper;

  /**
   * Passing false makes initData skip the permission, downloads and countdown and call toNext
   * directly.
   */
  public static Intent initIntent(Context context, boolean isShowLaunch) {
    Intent intent = new Intent(context, LoadingActivity.class);
    intent.putExtra("isShowLaunch", isShowLaunch);
    return intent;
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_loading;
  }

  @Override
  protected void initView() {
    isStatusBarDark = false;
    super.initView();
    // The time is in milliseconds, so the age is divided by 1000 and compared with 7,776,000
    // seconds; a login 91 days ago gives 7,862,400 and clears the account.
    long lastLoginTime = SpUtil.getLong("LAST_LOGIN_TIME", -1);
    // clear the saved account when there is no login time or it is older than 90 days
    if (lastLoginTime <= 0 || (System.currentTimeMillis() - lastLoginTime) / 1000 > 90 * 24 * 60
        * 60) {
      SpUtil.putString("ACCOUNT_DATA", "");
    }
    // Computed after the possible clear, so an expired account counts as logged out.
    isLogin = !TextUtils.isEmpty(SpUtil.getString("ACCOUNT_DATA"));
    isShowLaunch = getIntent().getBooleanExtra("isShowLaunch", true);
  }

  @Override
  protected void initData() {
    super.initData();
    permissionHelper = new PermissionHelper(permissionInterface);
    if (isShowLaunch) {
      if ("YES".equals(
          DeviceTools.getAppMetaData(getApplicationContext(), "isOverseas"))) {
        // Overseas builds skip the permission and download: with no images, tick one shows "1",
        // tick two shows "0" and calls toNext, about two seconds after start.
        startCountDownTimer(1);
      } else {
        permissionHelper.requestPermissions(getActivityForNotNull(), new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE });
      }
    } else {
      toNext();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopCountDownTimer();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The result is handed to permissionHelper, built in initData with permissionInterface, which
    // picks between fetching launch pages and the denial dialog.
    permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The denial dialog's confirm button opens the app settings with this same request code, so
    // returning from there asks for the permission again.
    if (requestCode == Constants.REQUEST_CODE_GET_LOAD_LOGO) {
      permissionHelper.requestPermissions(getActivityForNotNull(), new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }
  }

  // draw app ad image(loading logo)
  private void startCountDownTimer(int countDown) {
    // Any running timer is cancelled first so only one countdown ticks at a time.
    stopCountDownTimer();
    this.countDown = countDown;
    this.count = 0;
    countDownTimer = new Timer();
    // Ticks start after 1000 ms and repeat every 1000 ms on the Timer thread; with three images
    // the ticks show "3" with image 0, "2" with image 1, "1" with image 2, then "0" and toNext at
    // four seconds.
    countDownTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The tick runs off the main thread, so it stops posting once the activity is finishing;
        // view work is posted to the main looper.
        if (isFinishing()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The image view and skip control are shown only when at least one image exists, and
            // stay shown for later ticks.
            if (!adBitmapList.isEmpty() && loadLogoIv.getVisibility() == View.GONE) {
              loadLogoIv.setVisibility(View.VISIBLE);
              skipLL.setVisibility(View.VISIBLE);
            }
            countDownTv.setText(String.valueOf(LoadingActivity.this.countDown));
            // On the last tick count equals the list size, so this guard keeps the lookup inside
            // the list.
            if (adBitmapList.size() > count) {
              loadLogoIv.setImageBitmap(adBitmapList.get(count));
            }
            // toNext fires when the displayed value is already zero, before the decrement, so a
            // countdown of n shows n+1 values.
            if (LoadingActivity.this.countDown <= 0) toNext();
            LoadingActivity.this.countDown--;
            count++;
          }
        });
      }
    }, 1000, 1000);
  }

  private void stopCountDownTimer() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  /**
   * Success fetches the launch pages; failure shows a dialog whose cancel runs the short imageless
   * countdown and whose confirm opens the app settings.
   */
  private PermissionHelper.PermissionInterface permissionInterface = new PermissionHelper.PermissionInterface() {

    @Override public void requestPermissionsSuccess() {
      getLaunchPages();
    }

    @Override public void requestPermissionsFail() {
      DialogUtil.showWeuiDoubleBtnDialog(getActivityForNotNull(), getString(R.string.dialog_tips),
          getString(R.string.file_permission_request_fail), getString(R.string.cancel),
          new View.OnClickListener() {
            @Override public void onClick(View v) {
              DialogUtil.dismissDialog();
              startCountDownTimer(1);
            }
          }, getString(R.string.confirm), new View.OnClickListener() {
            @Override public void onClick(View view) {
              DialogUtil.dismissDialog();
              DeviceTools.goToAppDetailSetting(getActivityForNotNull(), Constants.REQUEST_CODE_GET_LOAD_LOGO);
            }
          });
    }

    @Override public int getPermissionsRequestCode() {
      return Constants.REQUEST_CODE_GET_LOAD_LOGO;
    }
  };

  /**
   * A failed request or an empty list still calls onGetPageFileSuccess, which shows whatever
   * images are already saved on disk.
   */
  private void getLaunchPages() {
    ApiController.getInstance().getLaunchPageList(new NetClient.EntityCallBack<LaunchPageData>() {
      @Override public void onFailure(int code) {
        onGetPageFileSuccess();
      }

      @Override public void onResponse(LaunchPageData response) {
        if (response == null || response.getRecords() == null || response.getRecords().isEmpty()) {
          onGetPageFileSuccess();
          return;
        }
        parseLaunchPageList(response.getRecords());
      }
    });
  }

  /**
   * Folder "AD" under the app directory; downloads are saved here and every file in it is shown.
   */
  private File getLoadLogoDirectory() {
    String directoryPath = DeviceTools.getAppDirectory(getActivityForNotNull())
        + File.separator
        + "AD";
    return new File(directoryPath);
  }

  /**
   * Returns true when the folder is empty or unreadable, when no file name carries page index
   * currentIndex, or when any name fails to parse. For the first matching file, an older version
   * is deleted and true is returned; an equal or newer one gives false and is kept. For example, a
   * saved index-0 file of version 1.0 against server version 1.5 is deleted and downloaded again.
   */
  private boolean getHasToUpdate(File directory, int currentIndex, float currentVersion) {
    try {
      if (directory.listFiles() == null || directory.listFiles().length <= 0) return true;
      for (File file : directory.listFiles()) {
        String fileName = file.getName();
        float version = Float.parseFloat(Constants.getLoadLogoVersion(fileName));
        int pageCount = Integer.parseInt(Constants.getLoadLogoPageCount(fileName));

        if (pageCount == currentIndex) {
          if (version < currentVersion) {
            file.delete();
          }
          return version < currentVersion;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  private void parseLaunchPageList(List<LaunchPageData.LaunchPageDetail> detailList) {
    boolean hasToUpdate = false;
    for (int i = 0; i < detailList.size(); i++) {
      LaunchPageData.LaunchPageDetail detail = detailList.get(i);
      // Unused entries are skipped, so the first used entry is the one handled by the break below.
      if (!detail.isUsed()) continue;
      float launchPageVersion = detail.getLaunchPageVersion();

      File loadLogoDirectory = getLoadLogoDirectory();
      // The folder must exist before getHasToUpdate lists it and downloads are written into it.
      if (!loadLogoDirectory.exists()) loadLogoDirectory.mkdirs();
      List<LaunchPageData.LaunchPageDetail.LaunchPageFiles> files = detail.getFiles();
      if (files != null && !files.isEmpty()) {
        for (int j = 0; j < files.size(); j++) {
          LaunchPageData.LaunchPageDetail.LaunchPageFiles file = files.get(j);
          // The file's position j in the list is its page index, both for the staleness check and
          // for the saved file name.
          if (getHasToUpdate(loadLogoDirectory, j, launchPageVersion)) {
            hasToUpdate = true;
            downloadPageFile(file.getS3Key(), j, launchPageVersion);
          }
        }
      }
      // only the first used launch page is handled
      break;
    }
    // Nothing needed downloading, so the saved images are shown at once; otherwise the last
    // returning download triggers the display.
    if (!hasToUpdate) {
      onGetPageFileSuccess();
    }
  }

  private void downloadPageFile(String url, int fileIndex, float launchPageVersion) {
    // Counted before the request. finishedDownloadCount also rises on failure, so display starts
    // once every request has returned either way.
    downloadCount++;
    NetClient.getNetClient()
        .downloadFile(url, new HashMap<String, String>(), new NetClient.CallBack() {
          @Override public void onFailure(int code) {
            finishedDownloadCount++;
            if (downloadCount == finishedDownloadCount) {
              onGetPageFileSuccess();
            }
          }

          @Override public void onResponse(Response response) {
            // A body that is no picture counts as a failed download: nothing is saved.
            try {
              // The whole body is decoded into a Bitmap and re-encoded as PNG under a name built
              // from the page index and version, the same form getHasToUpdate parses.
              Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
              if (bitmap == null) throw new IOException("Not a picture: " + url);
              File file = new File(getLoadLogoDirectory(),
                  Constants.loadLogoName(String.valueOf(fileIndex),
                      String.valueOf(launchPageVersion)));
              FileOutputStream fos = new FileOutputStream(file);
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
              fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              // The response is closed on both the saved and the failed path.
              response.close();
            }
            finishedDownloadCount++;
            if (downloadCount == finishedDownloadCount) {
              onGetPageFileSuccess();
            }
          }
        });
  }

  /**
   * Runs after every outcome, failures included, and shows whatever the folder holds at that
   * moment.
   */
  private void onGetPageFileSuccess() {
    File loadLogoDirectory = getLoadLogoDirectory();
    if (loadLogoDirectory.listFiles() != null && loadLogoDirectory.listFiles().length > 0) {
      // TreeSet orders the files by path name, which fixes the order the images appear in.
      TreeSet<File> fileTreeSet =
          new TreeSet<>(Arrays.asList(loadLogoDirectory.listFiles()));
      for (File file : fileTreeSet) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        adBitmapList.add(bitmap);
      }
    }
    // One second per image; with no images the countdown starts at 0, so the first tick shows "0"
    // and calls toNext after one second.
    startCountDownTimer(adBitmapList.size());
  }

  private void initDisplayByLoginState() {
    // The login hint, register and login views are shown only while no account is stored.
    loginHintTv.setVisibility(isLogin ? View.GONE : View.VISIBLE);
    registerTv.setVisibility(isLogin ? View.GONE : View.VISIBLE);
    loginTv.setVisibility(isLogin ? View.GONE : View.VISIBLE);
  }

  private void toNext() {
    // The timer stops first so no later tick calls toNext again.
    stopCountDownTimer();
    boolean isOverseas =
        "YES".equals(DeviceTools.getAppMetaData(getApplicationContext(), "isOverseas"));
    // Logged-in users and overseas builds go straight to MainActivity; others stay here with the
    // images and skip control hidden and the login options shown.
    if (isLogin || isOverseas) {
      startActivity(MainActivity.class);
      finish();
    } else {
      initDisplayByLoginState();
      loadLogoIv.setVisibility(View.GONE);
      skipLL.setVisibility(View.GONE);
    }
  }

  /**
   * Register and login open LoginActivity with true and false respectively, and only when no
   * account is stored; skip ends the countdown early through toNext.
   */
  @OnClick({ R.id.tv_register, R.id.tv_login, R.id.tv_skip })
  protected void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_register:
        if (!isLogin) {
          startActivity(LoginActivity.initIntent(getActivityForNotNull(), true));
        }
        break;
      case R.id.tv_login:
        if (!isLogin) {
          startActivity(LoginActivity.initIntent(getActivityForNotNull(), false));
        }
        break;
      case R.id.tv_skip:
        toNext();
        break;
    }
  }

  /**
   * A String event tagged "sign_in" closes this screen once a login has succeeded elsewhere.
   */
  @Subscriber(tag = "sign_in")
  private void signIn(String msg) {
    finish();
  }
}
