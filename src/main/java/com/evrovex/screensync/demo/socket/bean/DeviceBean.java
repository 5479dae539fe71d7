/*
 * Builds device messages in three forms: a registration carrying a fixed Phone tag, phone info,
 * version code and device id; a bare command; or a command with a braced device type.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.CommonUtils;

public class DeviceBean extends DefaultSendBean {

    /**
     * 设备注册
     */
    public DeviceBean(String deviceId) {
        cmd = SocketConstants.DEVICE_REGISTERED;
        subCmd = String.format("{Phone}{%s}{%s}{%s}", CommonUtils.getPhoneInfo(),
                CommonUtils.getVersionCode(), deviceId).getBytes();
    }

    /**
     * 获取设备信息
     *
     * @param bytes 命令
     */
    public DeviceBean(byte[] bytes) {
        cmd = bytes;
        // The payload here is a single zero byte, not empty braces.
        this.subCmd = new byte[]{0};
    }

    /**
     * @param bytes      命令
     * @param deviceType 设备类型
     */
    public DeviceBean(byte[] bytes, int deviceType) {
        cmd = bytes;
        subCmd = String.format("{%s}", deviceType).getBytes();
    }
}
