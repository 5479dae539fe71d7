/*
 * Lists the PowerPoint files found under one storage folder, plus extra folders for two of the
 * paths, and lets the user pick one. ReadPPTFile walks the folders recursively on an IO thread
 * with RxJava and turns each matching file into a FileBean on the main thread. When the walk ends,
 * it refreshes the list, or hides the list if nothing was found. Tapping an item shows an
 * uploading dialog and sends a "SendFile" local broadcast with the file's path. An
 * "UP_LOAD_Finish" broadcast dismisses that dialog and shows a toast when its error flag is set.
 */
package com.evrovex.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.widget.SimpleProgressDialog;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.adapter.PPTAdapter;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.socket.bean.FileBean;
import com.evrovex.screensync.demo.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PptChoiceFragment extends BaseFragment {

    private RecyclerView rvPpt;
    private PPTAdapter mPPTAdapter;
    /**
     * Backing list shared with PPTAdapter; rows are added on the main thread in onNext and
     * displayed by the single notify in onComplete.
     */
    private List<FileBean> mEntityArrayList;
    private SimpleProgressDialog progressDialog;

    /**
     * The folder travels in the arguments under "PATH", which survive fragment re-creation, and
     * initView reads it back to start the scan.
     */
    public static PptChoiceFragment getInstance(String path) {
        Bundle args = new Bundle();
        args.putString("PATH", path);
        PptChoiceFragment fragment = new PptChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_ppt_choice;
    }

    @Override
    public void initView() {
        rvPpt = rootView.findViewById(R.id.rlv_ppt);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvPpt.setLayoutManager(layoutManager);
        mEntityArrayList = new ArrayList<>();
        mPPTAdapter = new PPTAdapter(getContext(), mEntityArrayList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // One dialog object serves both loading and uploading; its message is swapped
                // before it is shown, and it is not shown again while already visible.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.updateMessage(getResources().getString(R.string.file_uploading));
                    progressDialog.show();
                }
                String pptPath = mEntityArrayList.get(position).getFilePath();
                // The path is read by adapter position from the same list the adapter displays.
                CommonUtil.sendLocalBroadcast(getContext(), "SendFile", pptPath);
            }
        });
        rvPpt.setAdapter(mPPTAdapter);
        progressDialog = new SimpleProgressDialog(getContext(), getResources().getString(R.string.data_loading));
        // Shown before the scan starts; onComplete or onError dismisses it.
        progressDialog.show();
        ReadPPTFile(getArguments().getString("PATH"));

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("UP_LOAD_Finish");
        // Registered with the activity's LocalBroadcastManager, and onDestroy unregisters the same
        // receiver object.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog still open when the page pauses is hidden; a later finish broadcast then
        // dismisses an already hidden dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }


    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "UP_LOAD_Finish")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A missing extra counts as success, so only an explicit true shows the error
                // toast.
                boolean err = intent.getBooleanExtra("file_transfer_error_flag", false);
                if (err) {
                    Toast.makeText(context, getResources().getString(R.string.file_uploader_error), Toast.LENGTH_LONG).show();
                }
            }

        }

    };

    private void ReadPPTFile(String path) {
        List<File> mFileList = new ArrayList<>();
        // Every scan starts from the given path under external storage; for example "/Download"
        // becomes the Download folder at the storage root.
        mFileList.add(new File(Environment.getExternalStorageDirectory() + path));

        // QQ files can land in several folders, so two more roots are scanned. The match is exact,
        // so any other spelling of the path adds no extra roots.
        if (path.equals("/tencent/QQfile_recv")) {
            mFileList.add(new File(Environment.getExternalStorageDirectory() + "/tencent/TIMfile_recv"));
            mFileList.add(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"));
        }

        if (path.equals("/tencent/micromsg/weixin")){
            // WeChat downloads are also looked for in this folder.
            mFileList.add(new File(Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download"));
        }

        // Each root is flattened into its matching files on an IO thread, and results are
        // delivered on the main thread. A root that does not exist is not a directory, so it
        // reaches the suffix filter and is dropped unless its own path passes that check.
        Observable.fromIterable(mFileList)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) throws Exception {
                        return listFiles(file);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the scan; only the dialog is closed here, and the adapter
                        // is not notified.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        // Runs on the main thread, so the adapter's list is only changed on the
                        // thread that draws it.
                        FileBean fileBean = FileUtils.getFileBeanFromFile(file);
                        Log.e("文件路径", "文件路径：：：" + fileBean.getFilePath());
                        mEntityArrayList.add(fileBean);
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        // The adapter is refreshed once after all files have arrived; an empty
                        // result hides the list instead.
                        if (mEntityArrayList.size() > 0) {
                            mPPTAdapter.notifyDataSetChanged();
                        } else {
                            rvPpt.setVisibility(View.GONE);
                        }
                    }
                });
    }


    /**
     * Recursively emits every file below root that is not hidden and that FileUtil.checkSuffix
     * accepts for "ppt" or "pptx". For example, a folder with a.pptx, notes.txt and a subfolder
     * holding b.ppt would emit a.pptx and b.ppt, given that checkSuffix accepts those names.
     */
    public static Observable<File> listFiles(final File root) {
        if (root.isDirectory()) {
            File[] children = root.listFiles();
            // unreadable directories yield no children instead of failing the whole scan
            if (children == null) {
                return Observable.empty();
            }
            return Observable.fromIterable(Arrays.asList(children))
                    .flatMap(new Function<File, Observable<File>>() {
                        @Override
                        public Observable<File> apply(File file) throws Exception {
                            return listFiles(file);
                        }
                    });
        } else {
            // A path that is not a directory becomes a one-item stream, and the filter either
            // keeps it or turns it into an empty stream.
            return Observable.just(root)
                    .filter(new Predicate<File>() {
                        @Override
                        public boolean test(File file) throws Exception {
                            // Tests root, which is the same object as the single emitted file.
                            return !root.isHidden() && FileUtil.checkSuffix(root.getAbsolutePath(), new String[]{"ppt", "pptx"});
                        }
                    });
        }
    }
}
