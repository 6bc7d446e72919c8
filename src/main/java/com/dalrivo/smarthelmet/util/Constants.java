/*
 * Static helpers for a helmet camera app: styling clickable text, scaling images, naming and
 * parsing boot-logo files, formatting times, listing local media, reading text files, building app
 * directory paths, measuring free storage, sharing files and managing Wi-Fi networks. No instance
 * state exists, and the only mutable statics are WIFI_PREFIX and isFactoryMode.
 * queryAllLocalFileList walks down a folder tree and hands each matching directory to
 * queryLocalFileList, which builds FileInfo records using judgeFileType and descSort and reads
 * video durations through VideoUtil. removeCurrentNetwork normalises names with formatSSID, then
 * calls connectOtherWifi to rejoin a saved network that lacks the device prefix.
 */
package com.dalrivo.smarthelmet.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.dvr.VideoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Constants {

    public static final String YES = "YES";
    public static final String NO = "NO";
    /**
     * The five request codes hold distinct values, so a result handler can tell them apart.
     */
    public static final int REQUEST_CODE_TO_WIFI_SETTING = 1001;
    public static final int REQUEST_CODE_TO_GET_FILE_LIST = 1002;
    public static final int REQUEST_CODE_TO_DOWNLOAD_FILE = 1003;
    public static final int REQUEST_CODE_GET_LOAD_LOGO = 1004;        // 请求获取开机图标
    public static final int REQUEST_CODE_WIFI_CHANGE = 1000;
    
    public static final String PATH_THUMB = "thumb";
    public static final String PATH_IMAGE = "image";
    public static final String PATH_VIDEO = "video";
    public static final String PATH_CUT = "cut";

    public static final String FILE_FROM_DEVICE = "FILE_FROM_DEVICE";
    public static final String FILE_FROM_LOCAL = "FILE_FROM_LOCAL";
    public static final String FILE_TYPE_VIDEO = "FILE_TYPE_VIDEO";
    public static final String FILE_TYPE_PHOTO = "FILE_TYPE_PHOTO";

    public static final String PRIVACY_POLICY_URL = "http://www.helmet-vendor.example/page-12020.html";

    public static final String IS_OVERSEAS = "isOverseas";

    /**
     * Mutable and process-wide; the methods in this class do not read it.
     */
    public static boolean isFactoryMode = false;

    /**
     * queryLocalFileList assigns only NORMAL or EMERGENCY.
     */
    public static final class RecordFileType {
        public static final int INVALID = 0;
        public static final int NORMAL = 1;
        public static final int EMERGENCY = 2;
        public static final int LATENCY = 3;
    }

    public final static class CustomErrorCode{
        public static final int ERROR_CARD_FULL = 18;
    }

    /**
     * Not final, so callers may reassign it. parseDeviceName strips it case-sensitively, while the
     * Wi-Fi methods match it ignoring case.
     */
    public static String WIFI_PREFIX = "WiFi_ZNTK_";

    /**
     * 展示带点击事件的文本（标签可开设置为不同的颜色）
     * @param tv
     * @param content
     * @param spanMap
     */
    public static void putClickableSpan(final TextView tv, String content, HashMap<String, CharacterStyle> spanMap) {
        // Every key must occur in content. Only its first occurrence is styled, since indexOf
        // finds the earliest match.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(content);
        for (Map.Entry<String, CharacterStyle> entry : spanMap.entrySet()) {
            CharacterStyle characterStyle = entry.getValue();
            String key = entry.getKey();
            // Example: content "Read the Terms now" with key "Terms" gives start 9, so the span
            // covers 9 to 14.
            int start = content.indexOf(key);
            spannable.setSpan(characterStyle, start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, a ClickableSpan in the map would draw but would not receive
        // taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannable);
    }

    /**
     * 将资源图片缩放到指定宽高
     * @param context
     * @param resId
     * @param width
     * @param height
     * @return
     */
    public static Drawable zoomImage(Context context, int resId, int width, int height) {
        Resources resources = context.getResources();
        // Decodes at full size, then makes a filtered copy at the requested pixel size; width and
        // height must both be positive.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), width, height, true);
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * 从当前 WIFI 名称中去掉前缀得到设备名称
     * @param activity
     * @return
     */
    public static String parseDeviceName(Activity activity) {
        // replace removes every occurrence of the prefix, not only a leading one, and matches case
        // exactly.
        return DeviceTools.getSSID(activity).replace(WIFI_PREFIX, "");
    }

    /**
     * 删除文件
     * @param file
     * @return
     */
    public static boolean deleteFile(File file) {
        // Children are deleted first, because File.delete fails on a directory that still has
        // entries.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        // The result reports only this file or directory; failures on children are ignored, but
        // they leave the directory non-empty, so this also returns false.
        return file.delete();
    }

    /**
     * 获取开机图标的名称
     * @param pageCount
     * @param version
     * @return
     */
    public static String loadLogoName(String pageCount, String version) {
        // Example: pageCount "3" and version "2" give "load_logo_no_3_v_2.png", which the two
        // parsers below take apart again.
        return "load_logo_no_" + pageCount + "_v_" + version + ".png";
    }

    /**
     * 截取开机图标的序号
     * @param fileName
     * @return
     */
    public static String getLoadLogoPageCount(String fileName) {
        // For "load_logo_no_3_v_2.png", index1 is 13 and index2 is 14, giving "3". The name must
        // contain both markers, or substring throws.
        int index1 = fileName.lastIndexOf("_no_") + 4;
        int index2 = fileName.indexOf("_v_");
        return fileName.substring(index1, index2);
    }

    /**
     * 截取开机图标的版本号
     * @param fileName
     * @return
     */
    public static String getLoadLogoVersion(String fileName) {
        // For "load_logo_no_3_v_2.png", index1 is 17 and index2 is 18, giving "2".
        int index1 = fileName.lastIndexOf("_v_") + 3;
        int index2 = fileName.indexOf(".png");
        return fileName.substring(index1, index2);
    }

    public static String formatYMD_HMS(Date date) {
        // The fixed-width, 14-digit, most-significant-first output compares correctly as plain
        // text, which the descending sorts below depend on.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
    }

    public static String getTimeFormatValue(int second) {
        int minute = second / 60;
        // Hours are taken modulo 24, so 90000 seconds gives "01:00:00".
        int hour = minute / 60 % 24;
        int sec = second % 60;
        int min = minute % 60;
        // Example: 3725 seconds gives minute 62, hour 1, min 2 and sec 5, so "01:02:05"; 125
        // seconds has no hour part and gives "02:05".
        if (hour == 0) {
            return MessageFormat.format("{0,number,00}:{1,number,00}", min, sec);
        } else {
            return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", hour, min, sec);
        }
    }

    /**
     * 列表按照时间倒序排序
     * @param fileInfoList
     */
    public static void descSortWay(List<FileInfo> fileInfoList) {
        if (fileInfoList != null && fileInfoList.size() > 0) {
            // Sorts in place, newest first, by comparing end times as text. This matches time
            // order only when every end time has the same fixed-width format, and every end time
            // must be non-null.
            Collections.sort(fileInfoList, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo o1, FileInfo o2) {
                    String endTime1 = o1.getFileEndTime();
                    String endTime2 = o2.getFileEndTime();
                    if (endTime1.compareTo(endTime2) > 0) {
                        return -1;
                    } else if(endTime1.compareTo(endTime2) < 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }
    public static void descSort(List<String> fileNameList) {
        if (fileNameList != null && fileNameList.size() > 0) {
            // Reverse lexicographic order, so "B.mp4" comes before "A.jpg". queryLocalFileList
            // uses it to order files by name.
            Collections.sort(fileNameList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.compareTo(o2) > 0) {
                        return -1;
                    } else if(o1.compareTo(o2) < 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * 递归本地某文件夹下的所有文件列表
     * @param parentPath
     * @param dirName
     * @return
     */
    public static List<FileInfo> queryAllLocalFileList(String parentPath, String dirName) {
        // Returns null for an empty argument or a missing path, and an empty list when parentPath
        // is a plain file.
        if (!TextUtils.isEmpty(parentPath) && !TextUtils.isEmpty(dirName)) {
            File file = new File(parentPath);
            if (file.exists()) {
                List<FileInfo> fileInfoList = new ArrayList<>();
                if (file.isDirectory()) {
                    // Once a directory with the target name is found, only the files directly
                    // inside it are listed, and its subdirectories are not searched. Other
                    // directories are searched recursively.
                    if (dirName.equals(file.getName())) {
                        fileInfoList = queryLocalFileList(file.getAbsolutePath());
                    } else {
                        File[] files = file.listFiles();
                        if (files != null) {
                            for (File child : files) {
                                if (child.isDirectory()) {
                                    List<FileInfo> fileInfos = queryAllLocalFileList(child.getAbsolutePath(), dirName);
                                    if (fileInfos != null && fileInfos.size() > 0) {
                                        fileInfoList.addAll(fileInfos);
                                    }
                                }
                            }
                        }
                    }
                }
                // Each level of recursion sorts its merged list, so the caller receives one list
                // with the newest entries first.
                if (fileInfoList.size() > 0) {
                    descSortWay(fileInfoList);
                }
                return fileInfoList;
            }
        }
        return null;
    }

    /**
     * 获取本地文件列表
     * @param parentPath
     * @return
     */
    public static List<FileInfo> queryLocalFileList(String parentPath) {
        // A new formatter is made on each call, so no formatter is shared between calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        List<FileInfo> fileInfoList = null;
        try {
            if (!TextUtils.isEmpty(parentPath)) {
                File file = new File(parentPath);
                if (file.exists()) {
                    fileInfoList = new ArrayList<>();
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files != null && files.length > 0) {
                            // Records are first keyed by name, then emitted in descending name
                            // order. File names within one directory are unique, so no entry
                            // overwrites another.
                            Map<String, FileInfo> fileInfoMap = new HashMap<>();
                            List<String> fileNameList = new ArrayList<>();
                            for (File child : files) {
                                // Subdirectories are skipped, so only plain files directly inside
                                // parentPath are listed.
                                if (child != null && child.isFile()) {
                                    String fileTime = simpleDateFormat.format(new Date(child.lastModified()));
                                    FileInfo fileInfo = new FileInfo();
                                    // The "EME" match is case-sensitive, so "clip_eme.mp4" counts
                                    // as NORMAL.
                                    if (child.getName().contains("EME")) {
                                        fileInfo.setType(RecordFileType.EMERGENCY);
                                    } else {
                                        fileInfo.setType(RecordFileType.NORMAL);
                                    }

                                    fileInfo.setName(child.getName());
                                    fileInfo.setPath(child.getAbsolutePath());
                                    fileInfo.setSize(child.length());
                                    fileInfo.setCreateTime(fileTime);
                                    // Only names ending in a recognised video extension
                                    // (judgeFileType returns 2) are marked as video.
                                    fileInfo.setVideo(judgeFileType(child.getName()) == 2);
                                    fileInfo.setSource(1);
                                    // A path containing "RMedia" anywhere sets camera type "1",
                                    // and every other path sets "0".
                                    if(!TextUtils.isEmpty(fileInfo.getPath()) && fileInfo.getPath().contains("RMedia")){
                                        fileInfo.setCameraType("1");
                                    }else{
                                        fileInfo.setCameraType("0");
                                    }

                                    fileInfoMap.put(child.getName(), fileInfo);
                                    fileNameList.add(child.getName());
                                }
                            }

                            if (fileNameList.size() > 0) {
                                descSort(fileNameList);
                                for (String fileName : fileNameList) {
                                    if (!TextUtils.isEmpty(fileName)){
                                        // remove returns each record at most once, so the output
                                        // list holds no duplicates.
                                        FileInfo fileInfo = fileInfoMap.remove(fileName);
                                        if (fileInfo != null) {
                                            if (fileInfo.isVideo()) {
                                                // Durations are read only after sorting, and only
                                                // for videos, since reading a video's duration costs
                                                // more than reading file metadata.
                                                fileInfo.setDuration(VideoUtil.retrieveLocalVideoDuration(fileInfo.getPath()));
                                            }
                                            fileInfoList.add(fileInfo);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // When parentPath names a single file, the result is a one-item list built
                        // by the same rules.
                        String fileTime = simpleDateFormat.format(new Date(file.lastModified()));
                        if (!TextUtils.isEmpty(fileTime)) {
                            FileInfo fileInfo = new FileInfo();
                            if (file.getName().contains("EME")) {
                                fileInfo.setType(RecordFileType.EMERGENCY);
                            } else {
                                fileInfo.setType(RecordFileType.NORMAL);
                            }
                            fileInfo.setName(file.getName());
                            fileInfo.setPath(file.getAbsolutePath());
                            fileInfo.setSize(file.length());
                            fileInfo.setCreateTime(fileTime);
                            fileInfo.setVideo(judgeFileType(file.getName()) == 2);
                            fileInfo.setSource(1);

                            if(!TextUtils.isEmpty(fileInfo.getPath()) && fileInfo.getPath().contains("RMedia")){
                                fileInfo.setCameraType("1");
                            }else{
                                fileInfo.setCameraType("0");
                            }

                            if (fileInfo.isVideo()) {
                                fileInfo.setDuration(VideoUtil.retrieveLocalVideoDuration(fileInfo.getPath()));
                            }
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, the list returned holds whatever records were added before the
            // failure, or null if none was created.
            e.printStackTrace();
        }
        return fileInfoList;
    }

    /**
     * 判断文件类型
     * @param filePath
     * @return
     */
    public static int judgeFileType(String filePath) {
        // Returns 1 for image names, 2 for video names and 0 otherwise. Suffixes match only in
        // all-lower or all-upper case, so "clip.Mp4" gives 0.
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.endsWith(".png") || filePath.endsWith(".PNG")
                    || filePath.endsWith(".JPEG") || filePath.endsWith(".jpeg")
                    || filePath.endsWith(".jpg") || filePath.endsWith(".JPG")) {
                return 1;
            } else if (filePath.endsWith(".mov") || filePath.endsWith(".MOV")
                    || filePath.endsWith(".mp4") || filePath.endsWith(".MP4")
                    || filePath.endsWith(".avi") || filePath.endsWith(".AVI")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * 按行读取文本文件
     * @param filePath
     * @return
     */
    public static String readTxtFile(String filePath) {
        String text = "";
        if (filePath != null && !filePath.isEmpty()) {
            InputStreamReader read = null;
            try {
                File file = new File(filePath);
                if (file.isFile() && file.exists()) {
                    // Reads as UTF-8. Closing the InputStreamReader in finally also closes the
                    // FileInputStream it wraps.
                    read = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine strips line endings, so "\r\n" becomes "\n", and every line,
                        // including the last, ends with "\n".
                        text = text + line + "\n";
                    }
                }
            } catch (Exception e) {
                // On a read error the text gathered so far is returned; a missing file or empty
                // path gives "".
                e.printStackTrace();
            } finally {
                if (read != null) {
                    try {
                        read.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return text;
    }

    /**
     * 不带有斜杠的字符串转换为带有斜杠的字符串
     * @param rootDir
     * @param subDir
     * @param subSubDir
     * @return
     */
    public static String splicingFilePath(String rootDir, String subDir, String subSubDir) {
        // Builds the app directory, then rootDir, subDir and subSubDir in turn, creating each
        // missing level. It stops at the first empty part, so ("video", "", "x") returns the app
        // directory plus "video" and ignores "x".
        String dirPath = DeviceTools.getAppDirectory(BaseApplication.getInstance());
        if(TextUtils.isEmpty(rootDir)) {
            return dirPath;
        }

        dirPath= dirPath + File.separator + rootDir;
        File f = new File(dirPath);
        if(!f.exists()) {
            f.mkdirs();
        }

        if(TextUtils.isEmpty(subDir)) {
            return dirPath;
        }

        dirPath = dirPath + File.separator + subDir;
        f = new File(dirPath);
        if(!f.exists()) {
            f.mkdirs();
        }

        if(TextUtils.isEmpty(subSubDir)) {
            return dirPath;
        }else {
            dirPath = dirPath + File.separator + subSubDir;
            f = new File(dirPath);
            if(!f.exists()) f.mkdirs();
            return dirPath;
        }
    }

    /**
     * 返回外部存储可用空间
     * @return
     */
    public static long getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;
        // The long getters exist from API 18; older devices fall back to the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // Both factors are already long, so the product in bytes is computed in long arithmetic.
        return availableBlocks * blockSize;
    }

    /**
     * 调起系统 app 分享图片或视频
     * @param context
     * @param filePath
     * @param fileType
     */
    public static void initShareFileIntent(Context context, String filePath, String fileType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (FILE_TYPE_VIDEO.equals(fileType)) {
            intent.setType("video/*");
        } else if (FILE_TYPE_PHOTO.equals(fileType)) {
            intent.setType("image/*");
        } else {
            intent.setType("*/*");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "share");
        intent.putExtra(Intent.EXTRA_TEXT, "share");
        intent.putExtra(Intent.EXTRA_STREAM, DeviceTools.getUriForFile(context, intent, new File(filePath)));
        // setFlags replaces any earlier flags. FLAG_ACTIVITY_NEW_TASK lets a context that is not
        // an Activity start the chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "Select "));
    }

    /**
     * 调起系统 app 批量分享图片和视频
     * @param context
     * @param filePathList
     * @param fileType
     */
    public static void initShareFileListIntent(Context context, ArrayList<String> filePathList, String fileType) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uriList = new ArrayList<>();

        // Photos get content URIs from getImageContentUri, while videos and other files go through
        // getUriForFile with the intent.
        if (Constants.FILE_TYPE_PHOTO.equals(fileType)) {
            for (String path : filePathList) {
                Uri uri = DeviceTools.getImageContentUri(context, new File(path));
                uriList.add(uri);
            }
            intent.setType("image/*");
        } else {
            for (String path : filePathList) {
                Uri uri = DeviceTools.getUriForFile(context, intent, new File(path));
                uriList.add(uri);
            }

            if (FILE_TYPE_VIDEO.equals(fileType)) {
                intent.setType("video/*");
            } else {
                intent.setType("*/*");
            }
        }

        // Unlike initShareFileIntent, no new-task flag is set here, so the chooser starts within
        // the caller's task.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        context.startActivity(Intent.createChooser(intent, "Select "));
    }

    /**
     * 移除当前已连接设备的 WIFI 热点信息
     * @param context
     */
    public static void removeCurrentNetwork(Context context) {
        // Taking WifiManager from the application context keeps the service from holding a
        // reference to an Activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            String ssid = formatSSID(wifiInfo.getSSID());
            if (!TextUtils.isEmpty(ssid)) {
                // The match ignores case, so a network named "wifi_zntk_x" is also removed.
                // Networks without the prefix are left alone.
                if (ssid.toUpperCase().startsWith(WIFI_PREFIX.toUpperCase())) {
                    wifiManager.removeNetwork(wifiInfo.getNetworkId());
                    connectOtherWifi(wifiManager, WIFI_PREFIX);
                }
            }
        }
    }

    private static void connectOtherWifi(WifiManager wifiManager, String connectedPrefix) {
        if (wifiManager == null)
            return;

        // startScan only requests a scan, and getScanResults returns the latest completed results,
        // which may predate this request.
        wifiManager.startScan();

        boolean isConnect = false;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null && configuredNetworks != null) {
            for (ScanResult scanResult : scanResults) {
                String ssid = formatSSID(scanResult.SSID);
                if (!TextUtils.isEmpty(ssid)) {
                    // Only networks whose names lack the device prefix are tried, so the helmet
                    // network just removed is not chosen again.
                    if (!ssid.toUpperCase().startsWith(connectedPrefix.toUpperCase()))  {
                        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                            String networkName = formatSSID(wifiConfiguration.SSID);
                            if (!TextUtils.isEmpty(networkName)) {
                                LogUtil.e("networkName-> " + networkName);
                                // Names from scans and saved configurations both go through
                                // formatSSID, so quoting and spaces do not stop them from
                                // matching.
                                if (ssid.equals(networkName)) {
                                    wifiManager.disconnect();
                                    // Passing true asks the system to connect to this network and
                                    // disable the others. The inner loop stops at the first name
                                    // match whether or not enableNetwork succeeds.
                                    isConnect = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                                    break;
                                }
                            }
                        }

                        // The outer loop stops after the first successful enable; a failure moves
                        // on to the next scan result.
                        if (isConnect) {
                            break;
                        }
                    }
                }
            }
        }
    }

    private static String formatSSID(String oldSSID) {
        String newSSID = null;
        if (!TextUtils.isEmpty(oldSSID)) {
            // Removes every double quote, since WifiInfo reports SSIDs wrapped in quotes. Example:
            // "\"WiFi_ZNTK_ 01\"" becomes "WiFi_ZNTK_01" after spaces are removed too.
            if (oldSSID.contains("\"")) {
                newSSID = oldSSID.replace("\"", "");
            } else {
                newSSID = oldSSID;
            }

            // Dropping spaces means "My Net" and "MyNet" compare as equal. Null or empty input
            // returns null.
            if (newSSID.contains(" ")) {
                newSSID = newSSID.replace(" ", "");
            }
        }
        return newSSID;
    }

    /**
     * 获取两个日期相差的月数，d1、d2 不用考虑大小顺序，
     * 不足一个月的部分不计，结果不小于 0
     *
     * @param d1
     * @param d2
     * @return 相差的月数
     */
    public static int getMonth(Date d1, Date d2) {
        // Swapping makes d1 the earlier date, so argument order does not matter.
        if (d1.after(d2)) {
            Date temp = d2;
            d2 = d1;
            d1 = temp;
        }
        Calendar objCalendarDate1 = Calendar.getInstance();
        objCalendarDate1.setTime(d1);

        Calendar objCalendarDate2 = Calendar.getInstance();
        objCalendarDate2.setTime(d2);

        int yearDiff = objCalendarDate2.get(Calendar.YEAR) - objCalendarDate1.get(Calendar.YEAR);
        int monthDiff = objCalendarDate2.get(Calendar.MONTH) - objCalendarDate1.get(Calendar.MONTH);
        // Time of day is ignored; only the day of the month decides whether the last month is
        // complete. Fields are read with the default time zone and calendar.
        if (objCalendarDate2.get(Calendar.DAY_OF_MONTH) - objCalendarDate1.get(Calendar.DAY_OF_MONTH) >= 0) {
            return yearDiff * 12 + monthDiff;
        }
        // Example: from the 31st of one month to the 15th two months later, yearDiff 0 and
        // monthDiff 2, but 15 minus 31 is negative, so the result is 1.
        return Math.max(yearDiff * 12 + monthDiff - 1, 0);
    }
}
