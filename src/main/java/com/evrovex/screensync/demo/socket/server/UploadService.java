/*
 * Writes PPT thumbnail bytes received by ServerThread to external storage as an index-named .jpg
 * inside a folder for each fileId. IntentService handles the intents one at a time on its worker
 * thread. An image is dropped when there is no active network or when the built path resolves
 * outside the ppt base folder.
 */
package com.evrovex.screensync.demo.socket.server;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadService extends IntentService {
    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //检验网络连接
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network means no connection, and the image is discarded without saving.
        if (networkInfo != null) {
            saveImage(intent.getByteArrayExtra("remoteResponse"), intent.getStringExtra("fileId"), intent.getStringExtra("index"));
        }
    }

    /**
     * 存储文件
     */
    private void saveImage(byte[] imageBytes, String fileId, String index) {
        String baseDir = Environment.getExternalStorageDirectory().getPath() +
                "/com.evrovex.screensync.demo/ppt/";
        String pptPath = baseDir + fileId + "/" + index + ".jpg";
        File file = new File(pptPath);
        try {
            // The separator stops a sibling folder whose name merely starts with ppt from passing;
            // fileId and index come from the client.
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return;
            }
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(imageBytes, 0, imageBytes.length);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
