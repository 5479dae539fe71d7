/*
 * Shows the app version, a soft-code switch and an update check. Tapping update passes mHandler to
 * XMLUtils.pullParseXml, and the handler expects what 0 with an UpdataBean or what 1 when no
 * information is available. The switch, the softCode field and the "SoftCode" preference are
 * loaded in init and flipped together on each tap.
 */
package com.evrovex.screensync.demo.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.utils.UpdataBean;
import com.evrovex.screensync.demo.utils.XMLUtils;

public class SettingActivity extends BaseActivity {
    TextView version;
    View llUpdate;
    View llIntro;
    View llSoftCode;
    View lldevice;
    SwitchCompat switchSoft;
    private int currentVersionCode;
    /**
     * Mirrors both the switch and the "SoftCode" preference; onClick updates all three together.
     */
    private boolean softCode;

    /**
     * On the activity's looper, so XMLUtils can hand over its result from another thread and the
     * toasts still show.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    UpdataBean updateInfo = (UpdataBean) msg.obj;
                    String version = "";
                    String path = "";
                    if (updateInfo != null) {
                        version = updateInfo.getLastVersion();
                        path = updateInfo.getUpdateFilePath();
                        updateInfo.getLog();
                    }
                    // Opens the update page only when the remote version, turned into a code, is
                    // higher than the installed one, e.g. remote 12 against installed 11;
                    // otherwise the new_version message is shown.
                    if (CommonUtils.versionNameToCode(version) > currentVersionCode) {
                        // A null or empty path skips the browser without any message.
                        if (path != null && path.length() > 0) {
                            CommonUtils.openBrowser(mContext, path);
                        }
                    } else {
                        ToastUtil.showToast(getResources().getString(R.string.new_version));
                    }
                    break;

                case 1:
                    ToastUtil.showToast(getResources().getString(R.string.no_info));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void findViewById() {
        version = (TextView) findViewById(R.id.tv_version);
        llUpdate = findViewById(R.id.ll_update);
        llIntro = findViewById(R.id.ll_intro);
        llSoftCode = findViewById(R.id.ll_soft_code);
        switchSoft = (SwitchCompat) findViewById(R.id.switch_soft);
        lldevice = findViewById(R.id.ll_adddevice);
    }

    @Override
    protected void setListener() {
        setViewOnClickListener(this, llUpdate, llIntro, llSoftCode, lldevice);
    }

    @Override
    protected void init() {
        super.init();
        currentVersionCode = CommonUtils.getVersionCode();
        String versionName = "v" + CommonUtils.getVersionName(this);
        currentVersionCode = CommonUtils.getVersionCode();
        version.setText(versionName);
        // Defaults to off when the preference has never been written.
        softCode = SharedPreUtils.getInstance().getBoolean("SoftCode", false);
        switchSoft.setChecked(softCode);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_update:
                XMLUtils.pullParseXml(mHandler);
                break;
            case R.id.ll_soft_code:
                // The field is flipped first, then pushed to the switch and saved, keeping all
                // three in step.
                softCode = !softCode;
                switchSoft.setChecked(softCode);
                SharedPreUtils.getInstance().putBoolean("SoftCode", softCode);
                break;
            case R.id.ll_adddevice:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("添加服务器")
                        .setMessage("请输入服务端二维码下面的ip地址");
                builder.setPositiveButton("确定", null)
                        .setNeutralButton("取消", null);
                View view1 = View.inflate(this, R.layout.activity_setting_ip, null);
                final EditText edit_ip = (EditText) view1.findViewById(R.id.edit_ip);
                builder.setView(view1)
                        .create()
                        .show();
                break;
        }
    }

}
