package com.dalrivo.smarthelmet.util.dvr.json;

import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the device's media list, parsed from the camera's list.json
 * ({"file_list":[...]}, whose entries carry FileInfo's field names).
 */
public class JSonManager {

    private static volatile JSonManager instance;

    private final List<FileInfo> infoList = new ArrayList<>();

    private JSonManager() {
    }

    public static JSonManager getInstance() {
        if (instance == null) {
            synchronized (JSonManager.class) {
                if (instance == null) {
                    instance = new JSonManager();
                }
            }
        }
        return instance;
    }

    /**
     * The live list: callers may remove entries from it.
     */
    public List<FileInfo> getInfoList() {
        return infoList;
    }

    public void clearData() {
        infoList.clear();
    }

    /**
     * Replaces the list with the entries of the given media-list JSON, newest first.
     *
     * @return false when the text could not be parsed (the list is then empty)
     */
    public boolean parseMediaList(String json) {
        infoList.clear();
        try {
            MediaList mediaList = new Gson().fromJson(json, MediaList.class);
            if (mediaList != null && mediaList.file_list != null) {
                for (FileInfo fileInfo : mediaList.file_list) {
                    if (fileInfo != null) {
                        infoList.add(fileInfo);
                    }
                }
            }
            Constants.descSortWay(infoList);
            return true;
        } catch (RuntimeException e) {
            LogUtil.e("parseMediaList failed: " + e.getMessage());
            infoList.clear();
            return false;
        }
    }

    /** Shape of the camera's list.json. */
    private static class MediaList {
        List<FileInfo> file_list;
    }
}
