/*
 * Holds the constant values shared by the adapters and other screens: action strings that are
 * passed to CommonUtil.sendCheckReceiver when files are checked or unchecked, an intent extra key
 * for file details, string resource ids used as file browser category titles, and push progress
 * keys.
 */
package com.evrovex.filemanager.Constants;

import com.evrovex.filemanager.R;

public class Constants {
    /*选择文件反馈*/
    public static final String FILE_CHECK_ACTION = "check";
    /**
     * PicAdapter sends this when a picture is unselected, and sends FILE_PICTURE_CHECK_ACTION when
     * one is selected.
     */
    public static final String FILE_UNCHECK_ACTION = "uncheck";
    public static final String FILE_PICTURE_CHECK_ACTION = "picCheck";
    public static final String FILE_UPLOAD_ACTION = "UP_LOAD";
    public static final String FILE_UPLOAD_FINISH_ACTION = "UP_LOAD_Finish";


    /*分享Intent参数*/
    public static final String INTENT_EXTRA_DATA_FILE_INFORMATION = "info";

    /*子类名*/

    public static int FILE_BROWSER_DOCUMENT =R.string.file;
    public static int FILE_BROWSER_PICTURE =R.string.pic;
    public static int FILE_BROWSER_AUDIO = R.string.voice;
    public static int FILE_BROWSER_VIDEO = R.string.video;
    public static int FILE_BROWSER_MORE = R.string.more;

    /*push进度条广播*/
        public static final String FILE_PUSH_STARTING = "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING";
        public static final String FILE_PUSH_STARTED = "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED";
        public static final String FILE_TRANSFER_ERROR_FLAG = "file_transfer_error_flag";
}
