/*
 * Builds two file messages. FILE_TRANSFER_REQUEST announces checksum, name, size and device, and
 * FILE_SWITCH turns a file On or Off, identified by its checksum.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.FileUtils;

import java.io.File;

public class FileSendBean extends DefaultSendBean {

    public FileSendBean(String deviceId, String fileAbsolutePath) {
        File file = new File(fileAbsolutePath);
        // File.length() returns 0 for a missing file, so the size field then reads {0}.
        subCmd = String.format(
                "{%s}{%s}{%s}{%s}{ok}",
                FileUtils.getFileMD5(fileAbsolutePath),
                file.getName(),
                file.length(),
                deviceId).getBytes();
        cmd = SocketConstants.FILE_TRANSFER_REQUEST;
    }

    /**
     * 文件传输开关
     */
    public FileSendBean(boolean isOpen, String filePath) {
        // The checksum is taken before the branch, so On and Off identify the file the same way.
        String md5EncryptStr = FileUtils.getFileMD5(filePath);
        if (isOpen) {
            subCmd = String.format("{%s}{%s}", md5EncryptStr, "On").getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", md5EncryptStr, "Off").getBytes();
        }
        cmd = SocketConstants.FILE_SWITCH;
    }
}
