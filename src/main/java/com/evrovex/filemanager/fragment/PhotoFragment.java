/*
 * Shows jpg and jpeg images in a four-column grid whose list also holds a camera tile entry. Data
 * comes from LocalMediaLoader's image query, skipping folders that CommonUtil.pictureNeedFilter
 * rejects, plus a scan of APP_FILE_PATH. If these find nothing beyond the camera tile, a wider
 * scan walks a fixed set of folders. A progress dialog stays up until loading ends, each
 * MediaShotFinishEvent on RxBus reloads the list, and onStop closes the loader.
 */
package com.evrovex.filemanager.fragment;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.evrovex.filemanager.R;
import com.evrovex.filemanager.adapter.PicAdapter;
import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.FolderInfo;
import com.evrovex.filemanager.rx.RxBus;
import com.evrovex.filemanager.rx.event.MediaShotFinishEvent;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.utils.LocalMediaLoader;
import com.evrovex.filemanager.widget.SimpleProgressDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends BaseFragment  {
    private PicAdapter mPhotoPicAdapter;
    private ArrayList<FileInfo> mEntityArrayList;
    private ArrayList<FileInfo> mAddEntityArrayList;
    /**
     * These are the extensions passed to LocalMediaLoader.listFiles by both folder scans, so only
     * jpg and jpeg files are picked up.
     */
    private String[]suffixes={"jpg","jpeg"};
    private SimpleProgressDialog progressDialog;
    /**
     * One instance is reused as the first entry across reloads. That is why a list size of 1 means
     * "camera tile only".
     */
    private FileInfo cameraTile;
    private LocalMediaLoader localMediaLoader;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list;
    }

    @Override
    public void refresh() {
        mPhotoPicAdapter.refresh();
    }

    @Override
    public void initView() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);

        mEntityArrayList = new ArrayList<>();
        mAddEntityArrayList = new ArrayList<>();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        localMediaLoader = new LocalMediaLoader(getActivity(), LocalMediaLoader.TYPE_IMAGE);
        recyclerView.setLayoutManager(layoutManager);
        // mEntityArrayList is only ever mutated in place and is never reassigned. Each load path
        // ends with notifyDataSetChanged.
        mPhotoPicAdapter = new PicAdapter(getContext(), mEntityArrayList);
        recyclerView.setAdapter(mPhotoPicAdapter);
        init();
    }

    private void init() {
        progressDialog = new SimpleProgressDialog(getActivity(), getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Cancelling the dialog calls refresh on the adapter instead of waiting for the load to
        // finish.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                refresh();
            }
        });
        cameraTile = new FileInfo();
        cameraTile.setCamera(true);
        // The tile is added before loadData so the list starts at size 1, the value that
        // loadComplete and the fallback test compare against.
        mEntityArrayList.add(cameraTile);
        loadData();
        initRxBus();
    }

    private void initRxBus() {
        // The subscription is kept in mListSub. Each event runs loadData again on the main thread,
        // and that rebuilds the list around the camera tile.
        mListSub.add(RxBus.getInstance().toObservable(MediaShotFinishEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MediaShotFinishEvent>() {
            @Override
            public void accept(MediaShotFinishEvent mediaShotFinishEvent) throws Exception {
                loadData();
            }
        }));
    }

    @Override
    public void onStop() {
        Log.e("PhotoF", " onStop() " + getClass().getSimpleName());
        if (localMediaLoader != null) {
            localMediaLoader.closeLoader();
        }
        super.onStop();
    }

    private void loadData() {
        localMediaLoader.loadFile(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void loadComplete(List<FolderInfo> folders) {
                // Any size other than 1 means an earlier load filled the list, so it is cut back
                // to the camera tile. This keeps repeated loads from duplicating entries.
                if (mEntityArrayList.size() != 1) {
                    mEntityArrayList.clear();
                    mEntityArrayList.add(cameraTile);
                }
                for (int i=0;i<folders.size();i++) {
                    if (!CommonUtil.pictureNeedFilter(folders.get(i).getPath())) {
                        mEntityArrayList.addAll(folders.get(i).getInfos());
                    }
                }
                // Files found under APP_FILE_PATH are appended after the media query results.
                mAddEntityArrayList = ReadPhotoFromSpecifiedFolder(FileUtil.APP_FILE_PATH);
                mEntityArrayList.addAll(mAddEntityArrayList);
                // Size 1 means neither the query nor the app folder found an image. In that case
                // the wider scan fills the list and dismisses the dialog itself.
                if (mEntityArrayList.size() == 1) {
                    ReadPhotoFile();
                }else {
                    // Sorting is skipped at size 2, which is the camera tile plus one image.
                    if (mEntityArrayList.size() > 2) {
                        CommonUtil.listFileSortByModifyTime(mEntityArrayList);
                    }
                    mPhotoPicAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            }
            @Override
            public void loadFinish() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds a FileInfo for each file that listFiles emits under filePath and returns the
     * collected list. Errors are ignored, so a failing scan returns whatever was gathered,
     * possibly nothing.
     */
    private ArrayList<FileInfo> ReadPhotoFromSpecifiedFolder(String filePath) {
        List<File> fileList = new ArrayList<>();
        final ArrayList<FileInfo> addedList = new ArrayList<>();
        fileList.add(new File(filePath));
        Observable.fromIterable(fileList).flatMap(new Function<File, Observable<File>>() {
            @Override
            public Observable<File> apply(final File rootFile) {
                return LocalMediaLoader.listFiles(rootFile, suffixes);
            }
        })
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        addedList.add(FileUtil.getFileInfoFromFile(file));
                    }
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        return addedList;
    }
    /**
     * Fallback scan: flatMap merges the listFiles output for eight roots (several FileUtil
     * folders, DCIM on external storage and APP_FILE_PATH) and appends each match to
     * mEntityArrayList. Sorting, the adapter notification and the dialog dismissal happen only in
     * onComplete, while onError only dismisses the dialog.
     */
    private void ReadPhotoFile() {
        List<File> fileList = new ArrayList<>();
        fileList.add(new File(FileUtil.QQ_FILE_RECV));
        fileList.add(new File(FileUtil.QQ_FILE_RECV_BEFORE));
        fileList.add(new File(FileUtil.TIM_FILE_RECV));
        fileList.add(new File(FileUtil.WX_FILE_RECV));
        fileList.add(new File(FileUtil.WX_DOWNLOAD_FILE_PATH));
        fileList.add(new File(FileUtil.DOWNLOAD_FILE_PATH));
        fileList.add(new File(Environment.getExternalStorageDirectory()+"/DCIM"));
        fileList.add(new File(FileUtil.APP_FILE_PATH));
        Observable.fromIterable(fileList).flatMap(new Function<File, Observable<File>>() {
            @Override
            public Observable<File> apply(final File rootFile) {
                return LocalMediaLoader.listFiles(rootFile, suffixes);
            }
        })
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(File file) {
                        mEntityArrayList.add(FileUtil.getFileInfoFromFile(file));
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        // Here any list with more than one entry is sorted, unlike the threshold
                        // of more than two in loadComplete.
                        if (mEntityArrayList.size() > 1) {
                            CommonUtil.listFileSortByModifyTime(mEntityArrayList);
                        }
                        mPhotoPicAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                });
    }
}
