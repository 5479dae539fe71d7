/*
 * Fetches an update description over HTTP on a background thread, parses it into an UpdataBean and
 * reports back through a Handler. what 0 carries the parsed bean and what 1 carries the exception.
 * Parsing uses a pull parser that fills level, last version, log text and file path from
 * attributes of three tags.
 */
package com.evrovex.screensync.demo.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class XMLUtils {

    /**
     * Returns at once. A response other than 200 throws nothing, so no message is sent at all.
     */
    public static void pullParseXml(final Handler handler) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // 设置项 "UpdateXmlUrl" 可指向另一处的更新文件
                    String address = SharedPreUtils.getInstance().getString("UpdateXmlUrl");
                    // An empty "UpdateXmlUrl" setting falls back to the built-in address.
                    URL url = new URL(address.isEmpty() ? "https://app-updates.example/Update_Android.xml" : address);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        Log.e("XML", "请求成功");
                        InputStream inputStream = conn.getInputStream();
                        UpdataBean updateInfo = parseUpdateInfo(inputStream);
                        sendMsg(0, updateInfo, handler);
                        }
                } catch (Exception e) {
                    sendMsg(1, e, handler);
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        // Runs on success and on failure, so the connection is released either
                        // way.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a new Message each call; it is handled on the thread the handler is bound to.
     */
    public static void sendMsg(int what, Object obj, Handler handler) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * The first event is START_DOCUMENT, which creates the bean before any tag is seen. A repeated
     * tag overwrites earlier values, and a document with none of the three tags still returns a
     * bean with those fields unset.
     */
    public static UpdataBean parseUpdateInfo(InputStream is) throws Exception {
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "utf-8");
        int type = pullParser.getEventType();
        UpdataBean data = null;
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type)
            {
                case XmlPullParser.START_TAG:
                    String name = pullParser.getName();
                    if ("UpdateLevel".equals(name))
                    {
                        // A missing attribute yields null, which is stored as is.
                        String level = pullParser.getAttributeValue(null, "Level");
                        String lastVersion = pullParser.getAttributeValue(null, "LastVersion");
                        if (data != null) {
                            data.setLevel(level);
                            data.setLastVersion(lastVersion);
                        }
                    } else if ("UpdateLog".equals(name))
                    {
                        String log = pullParser.getAttributeValue(null, "Log");
                        if (data != null) {
                            data.setLog(log);
                        }
                    } else if ("UpdateFilePath".equals(name))
                    {
                        String updateFilePath = pullParser.getAttributeValue(null, "Path");
                        if (data != null) {
                            data.setUpdateFilePath(updateFilePath);
                        }
                    }
                    break;
                case XmlPullParser.START_DOCUMENT:
                    data = new UpdataBean();
                    break;
                case XmlPullParser.END_TAG:
                    // The closing AutoUpdater tag is only logged; the loop ends at END_DOCUMENT.
                    if ("AutoUpdater".equals(pullParser.getName())) {
                        Log.e("XML", "解析完成" + pullParser.getName());
                    }
                    break;
                default:
                    break;
            }
            type = pullParser.next();
        }
        return data;
    }
}
