package com.dalrivo.smarthelmet.util.dvr.listener;

/**
 * 录音状态回调
 */
public interface OnRecordStateListener {
    /**
     * 开始录音
     */
    void onPrepared();

    /**
     * 录音完成
     *
     * @param file 录音文件
     */
    void onCompletion(String file);

    /**
     * 停止录音
     */
    void onStop();

    /**
     * 出错
     *
     * @param error error message
     */
    void onError(String error);
}
