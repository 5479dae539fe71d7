/*
 * Runs a TCP server for one exchange on one port: either sending the file at mPath to a client
 * that asks for it, or receiving PPT thumbnail images framed as head, length, action, payload and
 * checksum. The outer thread waits on accept and hands the socket to a HandlerThread, which runs
 * on its own thread; when accept times out, it sends a local error broadcast instead. The handler
 * parses each frame's payload into responseFields, which it shares with the outer
 * sendErrorEndBroadcast. It then routes either to the file upload path or to thumbnail collection,
 * where finished images go to UploadService and the end frame triggers a PPT_Thumbnail broadcast.
 * Call createServerSocket before start so the accept timeout applies.
 */
package com.evrovex.screensync.demo.socket.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.screensync.demo.Constants.Constants;
import com.evrovex.screensync.demo.activity.PptHelperActivity;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.ByteArrayWrapper;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class ServerThread extends Thread {
    private final String TAG = "ServerThread";

    //服务器
    private ServerSocket serverSocket;
    private Context mContext;
    private String mPath;
    private int mPort;
    /**
     * Set by close() and also at the start of each accept attempt in run(), so the loop ends after
     * one accept, one timeout or one other accept failure.
     */
    private boolean isExit;
    /**
     * Payload fields of the latest parsed frame, written by handler threads and read by
     * sendErrorEndBroadcast; the handler uses index 0 as the file id, 1 as the image index, 3 as
     * the page number, 4 as the image byte length and 5 as the start/end marker.
     */
    private List<String> responseFields;//远程消息内容（截取包头后的数组）
    /**
     * Fixed by the port in the constructor: SERVER_PORT means file transfer, any other port means
     * thumbnail transfer; it decides which broadcast a timeout sends.
     */
    private String threadAction;//当前线程动作
    /**
     * Null when the three-argument constructor is used; handlers check it before feeding the
     * pulse.
     */
    private IConnectionManager mManager;

    public ServerThread(Context context, String path, int port) {
        Log.e(" ServerThread  ", "   构造方法  ");
        mContext = context;
        mPath = path;
        mPort = port;
        isExit = false;
        if (mPort == SocketConstants.SERVER_PORT) {
            threadAction = "thread_action_transfer_file";
        } else {
            threadAction = "thread_action_transfer_ppt_thumbnail";
        }
    }
    public ServerThread(Context context, String path, int port,IConnectionManager manager) {
        this(context, path, port);
        mManager = manager;
    }
    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends run because isExit is already
     * true.
     */
    public void close() {
        isExit = true;
        try {
            serverSocket.close();
            Log.e(" ServerThread  ", "   serverSocket.close()  ");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void createServerSocket() throws IOException {
        serverSocket = new ServerSocket(mPort);
        Log.e(" ServerThread  ", "   createServerSocket  ");
        // The timeout bounds how long accept waits; when it expires, run sends the error broadcast
        // that matches threadAction.
        if (serverSocket != null) serverSocket.setSoTimeout(Constants.CONNECT_TIMEOUT_TIME);//设置超时
    }

    @Override
    public void run() {
        while (!isExit) {
            try {
                if (null != serverSocket){

                    //监听客户端的连接
                    isExit = true;
                    // isExit was set true just before this call, so whatever accept returns or
                    // throws, the loop does not repeat.
                    Socket socket = serverSocket.accept();

                    if (null != socket){
                        //为连接过来的socket创建一个HandlerThread线程来处理
                        Log.e(" ServerThread  ", "    new HandlerThread  ");

                        // The HandlerThread constructor starts its own thread, so no reference is
                        // kept here.
                        new HandlerThread(socket, mManager);
                    }
                }else {
                    // Reached only if createServerSocket was not called; this socket has no accept
                    // timeout, and the loop goes round again to accept on it.
                    serverSocket = new ServerSocket(mPort);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Timeouts are recognised by the exception text; any other IOException is only
                // printed.
                if (e.toString().contains("SocketTimeoutException")) {
                    if (threadAction.equals("thread_action_transfer_ppt_thumbnail")) {
                        sendErrorEndBroadcast();
                    }
                    // A file-transfer timeout reports a failed upload through the same
                    // UP_LOAD_Finish action and flag that upLoadFile uses.
                    if (threadAction.equals("thread_action_transfer_file")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("file_transfer_error_flag", true);
                        CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "UP_LOAD_Finish", bundle);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 发送PPT缩略图发送错误结束广播
     */
    public void sendErrorEndBroadcast() {
        Bundle bundle = new Bundle();
        // fileId and pageNum are added only when a frame with more than four fields has been
        // parsed; otherwise the broadcast carries only errorFlag.
        if (responseFields != null && responseFields.size() > 4) {
            bundle.putString("fileId", responseFields.get(0));
            bundle.putString("pageNum", responseFields.get(3));
        }
        bundle.putBoolean("errorFlag", true);
        CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "PPT_Thumbnail", bundle);
    }

    /**
     * Serves one accepted socket on its own thread: reads frames, sends the file or collects
     * thumbnail bytes, then closes the socket.
     */
    private class HandlerThread implements Runnable {
        private Socket socket;
        private InputStream inputstream;
        private OutputStream out;
        private int sendCount;//发送计数，每隔preFeedCount次喂一次心跳
        private IConnectionManager mHandlerManager;
        /**
         * With the 1024-byte writes in readStream, 200 writes means the pulse is fed about every
         * 200 KB sent.
         */
        private int  preFeedCount = 200;
        public HandlerThread(Socket socket,IConnectionManager manager) {
            this.socket = socket;
            sendCount = 0;
            mHandlerManager = manager;
            Log.e(" ServerThread  ", "   HandlerThread 构造方法 ");

            // Starting the thread in the constructor means the handler begins reading as soon as
            // it is created.
            new Thread(this).start();
        }

        public void run() {
            try {
                //读取客户端传过来的数据
                inputstream = socket.getInputStream();
                out = socket.getOutputStream();//发送数据
                // Each read returns at most 1024 bytes, so a frame or an image can span several
                // reads.
                byte[] data = new byte[1024];
                int len;

                // buf holds bytes not yet matched to a complete frame, fileData holds the image
                // being collected, and collectedLen counts its bytes against field 4.
                byte[] buf = new byte[0];
                byte[] fileData = new byte[0];
                int collectedLen = 0;//收集的数据长度
                boolean isCollect = false;//收集标志
                // The loop ends only when the client closes its side or an exception is thrown.
                while (-1 != (len = inputstream.read(data))) {//收到客户端数据
                    if (null != mHandlerManager){
                        // Each received chunk counts as activity for the pulse manager.
                        mHandlerManager.getPulseManager().feed();
                    }
                    // A chunk is treated as a new frame only when its first four bytes equal HEAD;
                    // this check comes before the collect state, so a chunk starting with HEAD
                    // starts a new frame even in the middle of a collection.
                    byte[] bytesReqHead = Arrays.copyOfRange(data, 0, 4);

                    Log.e(" 协议头",Arrays.toString(SocketConstants.HEAD)+"  ");

                    //判断请求头是否正确
                    if (new ByteArrayWrapper(bytesReqHead).equals(new ByteArrayWrapper(SocketConstants.HEAD))) {//判断是请求头
                        // Bytes 6 and 7 hold the action code.
                        byte[] typeTwoBytes= Arrays.copyOfRange(data, 6, 8);
                        ByteArrayWrapper bytesAction=new ByteArrayWrapper(typeTwoBytes);

                        Log.e(" 测试serverthread      " ,Arrays.toString(typeTwoBytes));

                        // The payload runs from byte 8 up to the frame length read at offset 4,
                        // leaving out the last byte, which is the checksum byte in frames built by
                        // sendStop.
                        byte[] obuf = Arrays.copyOfRange(data, 8, ByteUtil.bytesToInt(data, 4) - 1);//获取远程消息内容（截取包头后的数组）

                        //设置远程消息内容
                        Log.e(" 测试serverthread 内容",new String(typeTwoBytes));

                        responseFields = CommonUtils.extractMessage(new String(obuf));//开始消息内容提取为数组

                        if (bytesAction.equals(new ByteArrayWrapper(SocketConstants.SEND_FILE_RESPONSE))){
                            // A file request: mPath is sent back on the same socket.
                            upLoadFile();
                        }else if (bytesAction.equals(new ByteArrayWrapper(SocketConstants.PPT_THUMBNAILS_RESPONSE))){
                            // A thumbnail frame: getPPT returns the image bytes that follow the
                            // header in this chunk, and these start the collection.
                            fileData = getPPT(Arrays.copyOfRange(data, 0, len));
                            collectedLen += fileData.length;
                            isCollect = true;
                        }

                    } else if (isCollect) {//属于收集状态
                        int lenPPt=Integer.valueOf(responseFields.get(4));
                        Log.e("ServerThread",  "接收PPT缩略图"+" 第"+responseFields.get(1)+" 张"+" 长度: " + lenPPt);
                        // For example, with lenPPt 3000, collectedLen 2500 and a 1024-byte read,
                        // 3524 exceeds 3000, so the else branch takes 500 bytes to finish the
                        // image and keeps the other 524 in buf.
                        if (collectedLen + len <= lenPPt) {//没收集满
                            Log.e("ServerThread", "接收PPT缩略图"+" 第"+responseFields.get(1)+" 张"+" 已经接收了: " + (collectedLen + len));
                            fileData = ByteUtil.addBytes(fileData, Arrays.copyOfRange(data, 0, len));//收集数据
                            collectedLen += len;
                        } else {
                            int remainingLen = lenPPt - collectedLen;//剩余多少字节
                            fileData = ByteUtil.addBytes(fileData, Arrays.copyOfRange(data, 0, remainingLen));//收集数据
                            Log.e("ServerThread", "接收PPT缩略图"+" 存取第"+responseFields.get(1)+"张PPT缩略图" );
                            // The finished image goes to UploadService with the current fileId and
                            // index.
                            startUploadService(fileData);//文件收集完毕

                            // Bytes after the image belong to the next frame and are searched for
                            // a head as later reads are appended.
                            buf = Arrays.copyOfRange(data, remainingLen, len);//数据缓存前面有一部分是下一个包的内容
                            collectedLen = 0;
                            isCollect = false;
                            // collectedLen is already 0 here, so the logged length is len -
                            // remainingLen.
                            Log.e("ServerThread", "接收PPT缩略图"+" 保存剩余的数据到buf 长度："+(len - remainingLen + collectedLen));
                        }
                    } else {
                        // No head at the chunk start and no collection under way: bytes pile up in
                        // buf until a head plus at least seven more bytes are present, and
                        // anything before the head is dropped.
                        buf = ByteUtil.addBytes(buf, Arrays.copyOfRange(data, 0, len));//收集数据
                        int headIndex = ByteUtil.byteIndexOf(buf, SocketConstants.HEAD);//查找包头
                        if (headIndex != -1 && buf.length > headIndex + 6) {
                            if (headIndex > 0) {
                                buf = Arrays.copyOfRange(buf, headIndex, buf.length);//删除不属于包头的数据
                            }
                            int lenFF = ByteUtil.bytesToInt(buf, 4);//取协议内容获取长度

                            // checkEnd returns true only for an end frame followed by another
                            // complete frame, so getPPT then processes that pair; an end frame
                            // with nothing after it is broadcast inside checkEnd itself.
                            if (buf.length >= lenFF && checkEnd(buf)) {//满足长度
                                fileData = getPPT(buf);
                                collectedLen += fileData.length;
                                isCollect = true;
                            }
                        }
                    }
                }
                // After the client closes, leftover buf may hold a final end frame; checkEnd is
                // called here only for its broadcast.
                if (buf != null && buf.length > 0) {//循环检测没有文件数据了
                    Log.e(TAG, "接收PPT缩略图剩余未处理的数据长度（socket已经读不到数据了）:" + buf.length);
                    int headIndex = ByteUtil.byteIndexOf(buf, SocketConstants.HEAD);//查找包头
                    if (headIndex != -1 && buf.length > headIndex + 6) {
                        if (headIndex > 0) {
                            buf = Arrays.copyOfRange(buf, headIndex, buf.length);//删除不属于包头的数据
                        }
                        int lenFF = ByteUtil.bytesToInt(buf, 4);//取协议内容获取长度

                        if (buf.length >= lenFF) {//满足长度
                            checkEnd(buf);
                        }
                    }
                }
                Log.e(" 结束  ", "  结束传文件");
                out.close();
                inputstream.close();
            } catch (Exception e) {
                // Any failure, including a malformed frame, is reported as a thumbnail error
                // broadcast, even in file-transfer mode.
                sendErrorEndBroadcast();

            }finally {
                try {
                    if (socket == null)
                        return;
                    // Closing the socket here also ends the connection when the streams were not
                    // closed above because of an exception.
                    socket.close();
                } catch (Exception e) {
                    socket = null;
                }
            }
        }

        /**
         * 以字节为单位读取文件并写入socket，常用于读二进制文件，如图片、声音、影像等文件。
         *
         * @param filename 文件名
         * @return 文件是否全部写入socket
         */
        public boolean readStream(String filename) {
            // Try-with-resources closes the file only; the socket stream stays open for the stop
            // frame in upLoadFile.
            try (FileInputStream fs = new FileInputStream(filename)) {
                byte[] buffer = new byte[1024];
                int length;
                while (-1 != (length = fs.read(buffer))) {

                    out.write(buffer, 0, length);
                    sendCount++;

                    if (null != mHandlerManager){
                        // Feeds the pulse every preFeedCount chunks and restarts the count.
                        if (0 == sendCount % preFeedCount ){
                            mHandlerManager.getPulseManager().feed();
                            sendCount = 0;
                        }

                    }
                }
                // Reset so the next transfer counts from zero.
                sendCount = 0;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any read or write failure returns false, which upLoadFile reports as a failed
                // transfer.
                return false;
            }
        }

        //上传
        private void upLoadFile() throws IOException {
            // On failure the error is broadcast and shutdownOutput tells the client no more data
            // will come, while the read loop in run keeps reading.
            if (!readStream(mPath)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("file_transfer_error_flag", true);
                CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "UP_LOAD_Finish", bundle);
                socket.shutdownOutput();
                return;
            }

            Log.e(" 发送端结束消息      " ,Arrays.toString(sendStop()));

            // The stop frame, holding the MD5 of mPath, follows the last file byte; flush pushes
            // both out before the finish broadcast.
            out.write(sendStop());

            out.flush();
            // A null bundle marks success, in contrast to the error flag set above.
            CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "UP_LOAD_Finish", null);
            // For ppt or pptx files, PptHelperActivity is opened so it loads the thumbnails itself
            // from mPath.
            if (FileUtil.checkSuffix(mPath, new String[]{"ppt", "pptx"})) {
                Intent intentPpt = new Intent(mContext, PptHelperActivity.class);
                intentPpt.putExtra("need_self_load_ppt_thumbnail", true);
                intentPpt.putExtra("need_self_load_ppt_thumbnail_path", mPath);
                mContext.startActivity(intentPpt);
            }
        }

        /**
         * 检测是否是结束广播内容
         *
         * @param fileData
         */
        private boolean checkEnd(byte[] fileData) {
            // Parses the frame at the start of fileData and overwrites responseFields; only an end
            // frame matters. With no trailing bytes it sends the end broadcast. With trailing
            // bytes it returns true only when they contain a complete frame after a head.
            int len2 = fileData.length;
            int len = ByteUtil.bytesToInt(fileData, 4);
            byte[] obuf = Arrays.copyOfRange(fileData, 8, len - 1);//获取远程消息内容（截取包头后的数组）
            responseFields = CommonUtils.extractMessage(new String(obuf));//开始消息内容提取为数组
            if (responseFields.size() > 4 && responseFields.get(5).equals("end")) {
                Log.e(TAG, "PPT缩略图checkEnd() 检测到了结束 {end}");
                if (len2 > len) {
                    byte[] buf = Arrays.copyOfRange(fileData, len, len2);
                    int headIndex = ByteUtil.byteIndexOf(buf, SocketConstants.HEAD);//查找包头
                    if (headIndex != -1 && buf.length > headIndex + 6) {
                        if (headIndex > 0) {
                            buf = Arrays.copyOfRange(buf, headIndex, buf.length);//删除不属于包头的数据
                        }
                        int lenFF = ByteUtil.bytesToInt(buf, 4);//取协议内容获取长度
                        if (buf.length >= lenFF) {//满足长度
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        Log.e(TAG, "PPT缩略图checkEnd() 检测到了结束 {end} 还有剩余字节中长度不合格 return false");
                        return false;
                    }
                } else {
                    Log.e(TAG, "PPT缩略图checkEnd() 发送结束广播");
                    sendEndBroadcast();
                }
            }
            return false;
        }

        /**
         * 接收PPT
         *
         * @param fileData
         */
        private byte[] getPPT(byte[] fileData) {
            // Parses the frame at the start of fileData and overwrites responseFields. A start
            // frame creates the fileId folder and returns the bytes after the frame, which are the
            // image's first bytes. An end frame either recurses into a complete following frame or
            // sends the end broadcast and returns an empty array. Any other frame returns an empty
            // array.
            int len2 = fileData.length;
            int len = ByteUtil.bytesToInt(fileData, 4);
            byte[] obuf = Arrays.copyOfRange(fileData, 8, len - 1);//获取远程消息内容（截取包头后的数组）
            responseFields = CommonUtils.extractMessage(new String(obuf));//开始消息内容提取为数组
            if (responseFields.size() > 4 && responseFields.get(5).equals("start")) {
                getPathDir();
                if (len2 > len) {
                    return Arrays.copyOfRange(fileData, len, len2);
                }
            } else if (responseFields.size() > 4 && responseFields.get(5).equals("end")) {
                if (len2 > len) {
                    byte[] buf = Arrays.copyOfRange(fileData, len, len2);
                    int headIndex = ByteUtil.byteIndexOf(buf, SocketConstants.HEAD);//查找包头
                    if (headIndex != -1 && buf.length > headIndex + 6) {
                        if (headIndex > 0) {
                            buf = Arrays.copyOfRange(buf, headIndex, buf.length);//删除不属于包头的数据
                        }
                        int lenFF = ByteUtil.bytesToInt(buf, 4);//取协议内容获取长度
                        if (buf.length >= lenFF) {//满足长度
                            // Recursion handles several back-to-back frames in one chunk, and the
                            // result of the last one is returned.
                            return getPPT(buf);
                        } else {
                            return sendEndBroadcast();
                        }
                    } else {
                        return sendEndBroadcast();
                    }
                } else {
                    return sendEndBroadcast();
                }
            }
            return new byte[0];
        }

        private byte[] sendEndBroadcast() {
            // Field 2 must also be "end", otherwise nothing is sent; the empty array lets callers
            // return it directly as the collected data.
            if ("end".equals(responseFields.get(2))) {
                Bundle bundle = new Bundle();
                bundle.putString("fileId", responseFields.get(0));
                bundle.putString("pageNum", responseFields.get(3));
                bundle.putBoolean("errorFlag", false);
                CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "PPT_Thumbnail", bundle);
            }
            return new byte[0];
        }

        /**
         * 获取文件存储路径
         */
        private void getPathDir() {
            // Builds the fileId folder under external storage, and refuses any fileId whose
            // canonical path leaves baseDir, such as one containing "..".
            String baseDir = Environment.getExternalStorageDirectory().getPath()
                    + "/com.evrovex.screensync.demo/ppt/";
            String dirPath = baseDir + responseFields.get(0) + "/";//以fileId作为目录名
            File file = new File(dirPath);
            if (!isInsideDir(new File(baseDir), file)) {
                Log.e(TAG, "PPT缩略图目录不在存储目录内: " + responseFields.get(0));
                return;
            }
            if (!file.exists()) {
                // The mkdirs result is not checked; UploadService creates the parent folder again
                // before writing.
                file.mkdirs();
            }
        }

        private boolean isInsideDir(File base, File file) {
            try {
                String basePath = base.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Adding the separator keeps a sibling such as ppt2 from matching the base ppt
                // folder; a failure to resolve either path counts as outside.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * 开启IntentService
         */
        private void startUploadService(byte[] fileData) {
            // The image bytes travel as an intent extra; UploadService writes them as index.jpg
            // under the fileId folder.
            Intent uploadIntent = new Intent(mContext, UploadService.class);
            uploadIntent.putExtra("remoteResponse", fileData);
            uploadIntent.putExtra("fileId", responseFields.get(0));//文件id
            uploadIntent.putExtra("index", responseFields.get(1));//ppt缩略图位置
            mContext.startService(uploadIntent);
        }

        /**
         * 发送结束
         */
        private byte[] sendStop() {

            // Builds head, length, STOP_FILE_TRANSFER type and a {md5} payload, then appends a
            // checksum over everything before it.
            byte[] headFile = SocketConstants.HEAD;
            byte[] data = String.format("{%s}", FileUtils.getFileMD5(mPath)).getBytes();

            byte[] typeFile = SocketConstants.STOP_FILE_TRANSFER;
            // The value is head + type + payload + 3; with a 4-byte head, a 2-byte type and a
            // 34-byte payload it is 43.
            int lenFile = headFile.length + typeFile.length + data.length + 8 - 5;
            byte[] lenByte = ByteUtil.intToBytes(lenFile);
            byte[] buf = ByteUtil.addBytes(headFile, lenByte, typeFile);//消息合并
            buf = ByteUtil.addBytes(buf, data);//消息合并
            byte checkSum = ByteUtil.makeChecksum(buf);//和校验
            buf = ByteUtil.addBytes(buf, new byte[]{checkSum});//消息合并
            return buf;
        }
    }
}
