/*
 * Shared protocol table for the socket link. It holds two-byte command heads for requests sent to
 * the PC and for its replies, the broadcast action strings sent for each reply, and Intent, bundle
 * and status keys. In a head, byte 0 picks a feature group and byte 1 an operation within it, and
 * many replies reuse the request's bytes. SocketAdapter.CMD_RESPONSE pairs reply heads with
 * RECEIVER_* actions, and SocketService reads INTENT_IP and INTENT_PORT.
 */
package com.evrovex.screensync.demo.socket;

public class SocketConstants {
    /**
     * Four bytes long, unlike the two-byte command heads that follow.
     */
    public static final byte[] HEAD = new byte[]{(byte)0x4f,(byte)0x64,(byte)0x69,(byte)0x6e};//Odin
    /**
     * Not final, unlike its neighbours, so other code can reassign it at runtime. SocketService
     * takes its port from the start Intent instead.
     */
    public static int SERVER_PORT = 13426 ;
    public static final int SERVER_PORT_PPT = 13433 ;
    public static final String PORT = "9844";
    /**
     * 设备请求数据包
     */
    public static final byte[] DEVICE_REGISTERED = new byte[]{(byte)0x10,(byte)0x02};//对象设备注册
    /**
     * Answered by DEVICE_SEARCH_RESPONSE 0x10 0x04, one of the few pairs whose bytes differ.
     */
    public static final byte[] DEVICE_SEARCH = new byte[]{(byte)0x10,(byte)0x03};//对象设备搜索
    public static final byte[] SHARE_SCREEN = new byte[]{(byte)0x20,(byte)0x01};//共享屏幕
    public static final byte[] SHARE_SCREEN_QUICK = new byte[]{(byte)0x21,(byte)0x01};//快捷投屏
    public static final byte[] SHARE_SCREEN_DIRECTION = new byte[]{(byte)0x22,(byte)0x01};//中控投屏角度控制
    public static final byte[] REMOTE_CONTROL = new byte[]{(byte)0x30,(byte)0x01};//远程控制命令
    public static final byte[] MOUSE_KEYBOARD = new byte[]{(byte)0x31,(byte)0x02};//模拟鼠标点击事件/键盘广播
    public static final byte[] STOP_FILE_TRANSFER = new byte[]{(byte)0x40,(byte)0x02};//停止文件传输
    public static final byte[] VIDEO_PROGRESS = new byte[]{(byte)0x44,(byte)0x00};//设置视频播放进度
    public static final byte[] VIDEO_VOLUME  = new byte[]{(byte)0x44,(byte)0x01};//设置视频音量大小
    public static final byte[] VIDEO_SUSPEND = new byte[]{(byte)0x44,(byte)0x02};//暂停视频播放
    public static final byte[] VIDEO_PLAY = new byte[]{(byte)0x44,(byte)0x03};//播放视频
    public static final byte[] VIDEO_SPEED = new byte[]{(byte)0x44,(byte)0x04};//设置视频播放倍速
    /**
     * The one video head that SocketAdapter maps to a broadcast,
     * RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS.
     */
    public static final byte[] AUDIO_VIDEO_CURRENT_PROCESS  = new byte[]{(byte)0x44,(byte)0x05};//视频当前进度
    public static final byte[] PPT_PLAY = new byte[]{(byte)0x45,(byte)0x00};//开启或关闭ppt
    public static final byte[] PPT_PAGE_TURN = new byte[]{(byte)0x45,(byte)0x02};//ppt翻开指定页面
    public static final byte[] PPT_STEP = new byte[]{(byte)0x45,(byte)0x03};//下一步或上一步或第一步或最后一步
    public static final byte[] PPT_STATUS = new byte[]{(byte)0x45,(byte)0x04};//查询 ppt 当前状态
    public static final byte[] PPT_STATUS_CHANGE = new byte[]{(byte)0x45,(byte)0x05};//设备上播放器状态改变通知
    /**
     * Requested with 0x45 0x06 but answered with PPT_THUMBNAILS_RESPONSE 0x45 0x07.
     */
    public static final byte[] PPT_THUMBNAILS = new byte[]{(byte)0x45,(byte)0x06};//获取本地PPT缩略图
    public static final byte[] ADD_HANDWRITING = new byte[]{(byte)0x50,(byte)0x00};//新增手写笔记
    public static final byte[] DELETE_HANDWRITING = new byte[]{(byte)0x50,(byte)0x01};//删除手写笔记
    public static final byte[] MOBILE_BOOTH = new byte[]{(byte)0x60,(byte)0x01};//普通展台控制
    public static final byte[] WHITE_BOARD = new byte[]{(byte)0x70,(byte)0x01};//白板
    /**
     * Same bytes as WHITE_BOARD, so these two requests cannot be told apart by head alone.
     */
    public static final byte[] WHITE_PAGE_TURN = new byte[]{(byte)0x70,(byte)0x01};//白板翻页
    public static final byte[] SCREENCAP = new byte[]{(byte)0xF0,(byte)0x02};//截屏
    public static final byte[] SPOTLIGHT = new byte[]{(byte)0xF0,(byte)0x03};//聚光灯
    /**
     * PC设备反馈数据包
     */
    public static final byte[] DEVICE_REGISTERED_RESPONSE = new byte[]{(byte)0x10,(byte)0x01};//对象设备注册
    public static final byte[] DEVICE_SEARCH_RESPONSE = new byte[]{(byte)0x10,(byte)0x04};//对象设备搜索
    public static final byte[] SHARE_SCREEN_RESPONSE = new byte[]{(byte)0x20,(byte)0x01};//共享屏幕
    public static final byte[] SHARE_SCREEN_QUICK_RESPONSE = new byte[]{(byte)0x21,(byte)0x01};//快捷投屏
    public static final byte[] SHARE_SCREEN_DIRECTION_RESPONSE = new byte[]{(byte)0x22,(byte)0x01};//中控投屏角度控制
    public static final byte[] REMOTE_CONTROL_RESPONSE = new byte[]{(byte)0x30,(byte)0x01};//远程控制命令
    public static final byte[] SPOTLIGHT_RESPONSE = new byte[]{(byte)0xF0,(byte)0x03};//聚光灯
    public static final byte[] SCREENCAP_RESPONSE = new byte[]{(byte)0xF0,(byte)0x02};//截屏
    public static final byte[] PPT_STATUS_RESPONSE = new byte[]{(byte)0x45,(byte)0x04};//PPT状态反馈
    public static final byte[] PPT_STATUS_CHANGE_RESPONSE = new byte[]{(byte)0x45,(byte)0x05};//PPT播放器状态改变
    public static final byte[] PPT_THUMBNAILS_RESPONSE = new byte[]{(byte)0x45,(byte)0x07};//回复ppt缩略图
    public static final byte[] WHITE_BOARD_RESPONSE = new byte[]{(byte)0x70,(byte)0x01};//白板
    /**
     * Identical to WHITE_BOARD_RESPONSE, so CMD_RESPONSE holds one key for both.
     */
    public static final byte[] WHITE_PAGE_TURN_RESPONSE = new byte[]{(byte)0x70,(byte)0x01};//白板翻页
    /**
     * Not a CMD_RESPONSE key. SocketAdapter checks for it separately and broadcasts
     * SOCKET_DISCONNECTION.
     */
    public static final byte[] DEVICE_UNREGISTERED = new byte[]{(byte)0x12, (byte)0x01};//服务端断开连接
    public static final byte[] PROTOCOL_VERSION = new byte[]{(byte)0x11,(byte)0x01};//获取协议版本
    public static final byte[] FILE_TRANSFER_REQUEST = new byte[]{(byte)0x40,(byte)0x00};//文件传输请求
    /**
     * Same bytes as FILE_TRANSFER_REQUEST; the two differ only in direction.
     */
    public static final byte[] FILE_TRANSFER_RESPONSE = new byte[]{(byte)0x40,(byte)0x00};//文件传输回复
    public static final byte[] SEND_FILE_RESPONSE = new byte[]{(byte)0x40,(byte)0x01};//发送文件
    public static final byte[] FILE_SWITCH = new byte[]{(byte)0x42,(byte)0x01};//播放/关闭文件
    public static final byte[] FILE_SWITCH_RESPONSE = new byte[]{(byte)0x42,(byte)0x01};//播放/关闭文件
    public static final byte[] PPT_PLAY_RESPONSE = new byte[]{(byte)0x45,(byte)0x00};//开启或关闭ppt
    public static final byte[] PPT_PAGE_TURN_RESPONSE = new byte[]{(byte)0x45,(byte)0x02};//ppt翻开指定页面
    public static final byte[] PPT_STEP_RESPONSE = new byte[]{(byte)0x45,(byte)0x03};
    public static final byte[] MOBILE_BOOTH_RESPONSE= new byte[]{(byte)0x60,(byte)0x01};//普通展台
    public static final byte[] DELETE_HANDWRITING_RESPONSE= new byte[]{(byte)0x50,(byte)0x01};//删除手写笔记
    /**
     * Same bytes as the PROTOCOL_VERSION request.
     */
    public static final byte[] PROTOCOL_VERSION_RESPONSE = new byte[]{(byte)0x11,(byte)0x01};//获取协议版本

    /**
     * Action strings that SocketAdapter passes to CommonUtils.sendLocalBroadcast for mapped reply
     * heads. Most values repeat the name of their response constant.
     */
    public static final String RECEIVER_PROTOCOL_VERSION = "PROTOCOL_VERSION_RESPONSE";
    public static final String RECEIVER_DEVICE_REGISTERED = "DEVICE_REGISTERED_RESPONSE";
    public static final String RECEIVER_DEVICE_SEARCH = "DEVICE_SEARCH_RESPONSE";
    public static final String RECEIVER_SHARE_SCREEN = "SHARE_SCREEN_RESPONSE";
    public static final String RECEIVER_SHARE_SCREEN_QUICK = "SHARE_SCREEN_QUICK_RESPONSE";
    public static final String RECEIVER_SHARE_SCREEN_DIRECTION = "SHARE_SCREEN_DIRECTION_RESPONSE";
    public static final String RECEIVER_REMOTE_CONTROL = "REMOTE_CONTROL_RESPONSE";
    public static final String RECEIVER_FILE_TRANSFER = "FILE_TRANSFER_RESPONSE";
    public static final String RECEIVER_SEND_FILE = "SEND_FILE_RESPONSE";
    public static final String RECEIVER_FILE_SWITCH = "FILE_SWITCH_RESPONSE";
    public static final String RECEIVER_PPT_PLAY = "PPT_PLAY_RESPONSE";
    public static final String RECEIVER_PPT_PAGE_TURN = "PPT_PAGE_TURN_RESPONSE";
    public static final String RECEIVER_PPT_STEP = "PPT_STEP_RESPONSE";
    public static final String RECEIVER_PPT_STATUS = "PPT_STATUS_RESPONSE";
    public static final String RECEIVER_PPT_STATUS_CHANGE = "PPT_STATUS_CHANGE_RESPONSE";
    public static final String RECEIVER_PPT_THUMBNAILS = "PPT_THUMBNAILS_RESPONSE";
    /**
     * Unlike the other actions here, its value keeps the RECEIVER_ prefix.
     */
    public static final String RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS = "RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS";
    public static final String RECEIVER_DELETE_HANDWRITING="DELETE_HANDWRITING_RESPONSE";//删除手写笔记
    public static final String RECEIVER_MOBILE_BOOTH= "MOBILE_BOOTH_RESPONSE";//普通展台控制
    public static final String RECEIVER_WHITE_BOARD = "WHITE_BOARD_RESPONSE";
    public static final String RECEIVER_WHITE_PAGE_TURN = "WHITE_PAGE_TURN_RESPONSE";
    /**
     * SocketAdapter sends SOCKET_CONNECT_SUCCESS, SOCKET_DISCONNECTION and SOCKET_RE_CONNECT as
     * connection-state actions.
     */
    public static final String SOCKET_CONNECT_SUCCESS = "SocketConnectionSuccess" ;
    public static final String SOCKET_TIME_OUT = "SocketTimeOut" ;
    public static final String SOCKET_DISCONNECTION= "SocketDisconnection" ;
    public static final String SOCKET_RE_CONNECT= "SOCKET_RE_CONNECT" ;
    public static final String SOCKET_EXCEPTION = "SocketExcption" ;

    /**
     * Intent extra keys read by SocketService.onStartCommand. INTENT_IP is also the preference key
     * for the saved IP, while the port is saved under "PinCode".
     */
    public static final String INTENT_IP = "intentIp";
    public static final String INTENT_PORT = "intentPort";
    /**
     * Bundle key for the sub-command bytes that SocketAdapter attaches to each mapped reply
     * broadcast.
     */
    public static final String RESPONSE_SUBCMD = "responseSubCmd";
    public static final String STATUS_OK = "ok";
    public static final String STATUS_EXIST = "exist";
    public static final String STATUS_NO = "no";
    public static final String STATUS_OPEN = "On";
    public static final String STATUS_CLOSE = "Off";
}
