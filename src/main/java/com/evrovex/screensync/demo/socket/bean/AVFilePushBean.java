/*
 * Builds a file transfer request that also names a target device and a remote destination path,
 * sent under FILE_TRANSFER_REQUEST and framed by DefaultSendBean.parse.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.FileUtils;

import java.io.File;

public class AVFilePushBean extends DefaultSendBean {
    public AVFilePushBean(String targetDeviceId, String fileAbsolutePath, String remotePath, int deviceType) {
        File file = new File(fileAbsolutePath);
        // The fields are checksum, file name, byte length, target device and remote path, then a
        // literal ok. File.length() gives 0 for a missing file, and getBytes uses the platform
        // default charset.
        subCmd = String.format(
                "{%s}{%s}{%s}{%s}{%s}{ok}",
                FileUtils.getAVPushFileMD5(fileAbsolutePath, deviceType),
                file.getName(),
                file.length(),
                targetDeviceId,
                remotePath).getBytes();
        cmd = SocketConstants.FILE_TRANSFER_REQUEST;
    }
}
