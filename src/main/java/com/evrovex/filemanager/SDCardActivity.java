/*
 * Browses a folder tree rooted at the path passed in the launching intent and lists each level in
 * a RecyclerView as folder or file rows. showFiles is the one place that changes the shown folder,
 * and it records that folder in mCurrentPathFile. Back handling compares mCurrentPathFile with the
 * root in mSDCardPath to decide whether to climb to the parent or finish. Tapping a file sends its
 * path as a "SendFile" local broadcast, and tapping a folder descends into it. A local receiver
 * registered in initView shows and hides two progress dialogs and reports failed transfers.
 */
package com.evrovex.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.evrovex.filemanager.adapter.MultipleItemQuickAdapter;
import com.evrovex.filemanager.base.BaseActivity;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.MultipleItem;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.widget.SimpleProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SDCardActivity extends BaseActivity {
    RecyclerView rvSdCard;
    TextView tvPath;
    TextView tvTitleMiddle;
    /**
     * Built in the same order as mMultipleItems, so a clicked adapter position indexes both. When
     * a folder turns out empty this keeps the previous entries, but no row exists to reach them.
     */
    private List<FileInfo> fileInfos = new ArrayList<>();
    private List<MultipleItem> mMultipleItems = new ArrayList<>();
    private MultipleItemQuickAdapter mAdapter;
    private File mCurrentPathFile = null;
    private File mSDCardPath = null;

    private SimpleProgressDialog progressDialog;//文件加载等待进度条
    private SimpleProgressDialog waitingRTSPServerProgressDialog;//RTSP服务器启动等待进度条
    /**
     * Dialogs are only shown while this is true, so broadcasts arriving in the background open
     * none; they are dismissed whenever their finish broadcast arrives.
     */
    private boolean isTopFlag;//判断当前页面是否于前台

    /**
     * Starting broadcasts show a dialog only while the activity is in front, but the matching
     * finish broadcasts dismiss without that check, so a dialog shown earlier is closed when its
     * work ends.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "UP_LOAD")) {
                if(progressDialog != null && isTopFlag) {
                    progressDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "UP_LOAD_Finish")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A missing extra counts as success, so only an explicit true raises the failure
                // toast.
                boolean fileTransferErrorFlag = intent.getBooleanExtra("file_transfer_error_flag", false);//读传输是否正确
                if (fileTransferErrorFlag) {
                    Toast.makeText(context, context.getResources().getString(R.string.file_uploader_fail), Toast.LENGTH_LONG).show();
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING")) {
                if (waitingRTSPServerProgressDialog != null && isTopFlag) {
                    waitingRTSPServerProgressDialog.show();
                }
            } else if (Objects.equals(intent.getAction(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED")) {
                if (waitingRTSPServerProgressDialog != null) {
                    waitingRTSPServerProgressDialog.dismiss();
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_sdcard;
    }

    @Override
    public void initView() {
        isTopFlag = true;
        rvSdCard = findViewById(R.id.rv_sd_card);
        tvPath = findViewById(R.id.tv_path);
        tvTitleMiddle = findViewById(R.id.tv_title_middle);

        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the screen closes; anywhere deeper it moves one level up. For
                // example, with root /storage/sd and /storage/sd/DCIM shown, a tap goes back to
                // /storage/sd, and the next tap finishes.
                if (mSDCardPath.getAbsolutePath().equals(mCurrentPathFile.getAbsolutePath())) {
                    LocalBroadcastManager.getInstance(SDCardActivity.this).unregisterReceiver(mReceiver);
                    finish();
                } else {
                    mCurrentPathFile = mCurrentPathFile.getParentFile();
                    showFiles(mCurrentPathFile);
                }
            }
        });

        // The path extra is required, because new File(null) throws a NullPointerException.
        String path = getIntent().getStringExtra("path");//外部传进来的路径
        tvTitleMiddle.setText(getIntent().getStringExtra("name"));
        mSDCardPath = new File(path);
        rvSdCard.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds mMultipleItems itself, so showFiles refills that same list in place
        // and only notifies the adapter.
        mAdapter = new MultipleItemQuickAdapter(mMultipleItems);
        rvSdCard.setAdapter(mAdapter);
        showFiles(mSDCardPath);

        rvSdCard.addOnItemTouchListener(new OnItemClickListener() {
            @Override public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // view type 2 is a file, anything else is a folder
                if (adapter.getItemViewType(position) == 2) {
                    String filePath = fileInfos.get(position).getFilePath();
                    // The file is not opened here; the broadcast only carries its path to whatever
                    // listens for SendFile.
                    CommonUtil.sendLocalBroadcast(SDCardActivity.this, "SendFile", filePath);
                } else {
                    showFiles(new File(fileInfos.get(position).getFilePath()));
                }
            }
        });

        // The four actions are upload start and finish and RTSP server starting and started; the
        // receiver ignores any other action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("UP_LOAD");
        filter.addAction("UP_LOAD_Finish");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTING");
        filter.addAction("LOCAL_FILE_PUSH_RTSP_SERVER_STARTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // The dialogs are created after the receiver is registered, and the receiver checks both
        // for null before using them.
        progressDialog = new SimpleProgressDialog(this, getResources().getString(R.string.data_loading));
        waitingRTSPServerProgressDialog = new SimpleProgressDialog(this, getResources().getString(R.string.file_pusher_starting));
    }


    @Override
    public void onPause() {
        super.onPause();
        isTopFlag = false; // 设置为false
    }

    @Override
    public void onResume() {
        super.onResume();
        isTopFlag = true; // 设置为true
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the whole list for one folder. It clears the rows, shows the absolute path and
     * records the folder as current. It then maps each filtered child to view type 1 for a folder
     * or 2 for a file, the types the click listener tests.
     */
    private void showFiles(File currentPathFile) {
        mMultipleItems.clear();
        tvPath.setText(currentPathFile.getAbsolutePath());
        mCurrentPathFile = currentPathFile;
        File[] files = FileUtil.fileFilter(currentPathFile);
        // A null result is treated like an empty folder, and both show the empty-state view over
        // the now cleared list.
        if (files == null || files.length == 0) {
            mAdapter.setEmptyView(getEmptyView());
        } else {
            fileInfos = FileUtil.getFileInfosFromFileArray(files);
            for (int i = 0; i < fileInfos.size(); i++) {
                if (fileInfos.get(i).isDirectory) {
                    mMultipleItems.add(new MultipleItem(1, fileInfos.get(i)));
                } else {
                    mMultipleItems.add(new MultipleItem(2, fileInfos.get(i)));
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private View getEmptyView() {
        // Passing the list's parent gives the inflated view its layout params, while false leaves
        // attaching it to the adapter.
        return getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) rvSdCard.getParent(), false);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the title back button, so the system back key walks up the same way before
        // leaving at the root.
        if (mSDCardPath.getAbsolutePath().equals(mCurrentPathFile.getAbsolutePath())) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            finish();
        } else {
            mCurrentPathFile = mCurrentPathFile.getParentFile();
            showFiles(mCurrentPathFile);
        }
    }

}
