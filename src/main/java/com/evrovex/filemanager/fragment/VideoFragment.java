/*
 * Shows local videos in a four-column grid, with a video tile fixed in the first cell. initView
 * builds the adapter and paging controls, then asks LocalMediaLoader for video folders;
 * loadComplete merges them (filtering by folder path on API levels up to P), sorts them
 * newest-first into fileInfos and shows the first page. Later pages come from the load-more
 * gesture, which slices fileInfos using the shared counters num and size, and each page's
 * durations are read just before it is shown. A MediaShotFinishEvent on RxBus triggers the same
 * reload, and onStop closes the loader.
 */
package com.evrovex.filemanager.fragment;

import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.evrovex.filemanager.R;
import com.evrovex.filemanager.adapter.VideoAdapter;
import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.FolderInfo;
import com.evrovex.filemanager.rx.RxBus;
import com.evrovex.filemanager.rx.event.MediaShotFinishEvent;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.utils.LocalMediaLoader;
import com.evrovex.filemanager.widget.SimpleProgressDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment {

    /**
     * Bound to mEntityArrayList by reference, so changes to that list appear only after
     * notifyDataSetChanged.
     */
    private VideoAdapter mVideoAdapter;

    /**
     * Rows the grid shows: index 0 is always videoTile, followed by the pages taken so far, in
     * order.
     */
    private ArrayList<FileInfo> mEntityArrayList;
    private SmartRefreshLayout refreshLayout;

    /**
     * Extensions handed to LocalMediaLoader.listFiles when a folder is scanned directly rather
     * than through the loader.
     */
    private String[] suffixes = {".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov"};
    /**
     * fileInfos is the full sorted result of the latest scan, and every page is sliced from it;
     * addedFileInfos keeps the app-folder videos from the last scan on API P or below.
     */
    private ArrayList<FileInfo> fileInfos, addedFileInfos;
    private SimpleProgressDialog progressDialog;
    private LocalMediaLoader localMediaLoader;
    /**
     * Number of the next page to take: reset to 1 on each reload, and 2 once the first page is
     * shown.
     */
    int num = 1;
    /**
     * Page length; the first page takes one less so that, with the tile, it fills 24 cells.
     */
    int size = 24;

    /**
     * Compared with Build.VERSION_CODES.P in loadComplete to choose how folders are gathered.
     */
    private int currentApiVersion;
    /**
     * Has only its video flag set; the same object is reused as the first row across reloads.
     */
    private FileInfo videoTile;


    @Override
    public int getLayoutResource() {
        return R.layout.fragment_video_list;
    }

    @Override
    public void refresh() {
        // Only redraws the adapter; it does not rescan storage.
        mVideoAdapter.refresh();
    }

    @Override
    public void initView() {
        currentApiVersion = Build.VERSION.SDK_INT;
        // The lists must exist before setUpAdapter, because the adapter keeps this list's
        // reference.
        mEntityArrayList = new ArrayList<>();
        fileInfos = new ArrayList<>();
        addedFileInfos = new ArrayList<>();


        // Must run before loadFile, since loadComplete uses refreshLayout and mVideoAdapter.
        setUpAdapter();
        progressDialog = new SimpleProgressDialog(getActivity(), getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        videoTile = new FileInfo();
        videoTile.setVideo(true);

        // Added before any data arrives, so the tile always takes the first cell.
        mEntityArrayList.add(videoTile);


        localMediaLoader = new LocalMediaLoader(getActivity(), LocalMediaLoader.TYPE_VIDEO);

        loadFile();


        initRxBus();
    }

    private void initRxBus() {
        // The subscription is kept in mListSub from the base class; events are observed on the
        // main thread, so each reload starts there.
        mListSub.add(RxBus.getInstance().toObservable(MediaShotFinishEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaShotFinishEvent>() {
                    @Override
                    public void accept(MediaShotFinishEvent mediaShotFinishEvent) throws Exception {
                        loadFile();
                    }
                }));
    }


    private void setUpAdapter() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        refreshLayout = rootView.findViewById(R.id.refresh_list);

        // Four columns: a full first page of 23 videos plus the tile makes six rows of four.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        mVideoAdapter = new VideoAdapter(getContext(), mEntityArrayList);
        recyclerView.setAdapter(mVideoAdapter);


        // Pull-down refresh is off; the load-more gesture, which appends pages, is turned on by
        // loadComplete once a scan has found more than the first page.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                List<FileInfo> tempEntityArrayList;
                // True when more videos lie past this page: with num 2 and size 24, a list of more
                // than 48 gives a full page and keeps load-more on.
                if (fileInfos.size() > num * size) {
                    // Both bounds are shifted one lower, as the first page holds size-1 items. With
                    // num 2 and size 24 this takes indexes 23 to 46, right after the first page.
                    tempEntityArrayList = fileInfos.subList((num - 1) * size - 1, num * size - 1);
                    num++;

                } else {
                    // Last page, from the start index to the end; with 30 videos and num 2 this
                    // takes indexes 23 to 29, seven items, and turns load-more off.
                    tempEntityArrayList = fileInfos.subList((num - 1) * size - 1, fileInfos.size());
                    refreshLayout.setEnableLoadMore(false);
                }
                // Durations are read page by page, so only the items about to be shown open a
                // MediaPlayer.
                for (int i = 0; i < tempEntityArrayList.size(); i++) {
                    FileInfo info = tempEntityArrayList.get(i);
                    info.setDuration(FileUtil.getLocalVideoDuration(info.getFilePath()));
                }
                mEntityArrayList.addAll(tempEntityArrayList);
                mVideoAdapter.notifyDataSetChanged();
                progressDialog.dismiss();

                // Tells the layout this load has ended so the gesture can fire again.
                refreshLayout.finishLoadMore();
            }
        });
    }


    @Override
    public void onStop() {
        Log.e("VideoFragment", " onStop() " + this.getClass().getSimpleName());
        // The loader is made in initView, so it can still be null if the fragment stops before
        // that.
        if (localMediaLoader != null) {
            localMediaLoader.closeLoader();
        }
        super.onStop();
    }

    private void loadFile() {
        // Each completed scan replaces fileInfos and rebuilds the shown list from the first page.
        localMediaLoader.loadFile(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void loadComplete(List<FolderInfo> folders) {
                // a reload starts again from the first page
                num = 1;
                fileInfos = new ArrayList<>();
                for (int i = 0; i < folders.size(); i++) {
                    // Above P every folder is taken; at P or below, folders whose path
                    // videoNeedFilter flags are skipped, and APP_FILE_PATH is scanned directly
                    // below.
                    if (currentApiVersion > Build.VERSION_CODES.P){
                        fileInfos.addAll(folders.get(i).getInfos());
                    }else if (!CommonUtil.videoNeedFilter(folders.get(i).getPath()))
                    fileInfos.addAll(folders.get(i).getInfos());
                }
                if (currentApiVersion<=Build.VERSION_CODES.P){
                    // Adds the videos collected by the direct scan of APP_FILE_PATH to the merged
                    // list.
                    addedFileInfos = ReadVideoFromSpecifiedFolder(FileUtil.APP_FILE_PATH);
                    fileInfos.addAll(addedFileInfos);
                }

                // A single video needs no sort; two or more are put newest-first.
                if (fileInfos.size() > 1) {
                    CommonUtil.listFileSortByModifyTime(fileInfos);
                }
                List<FileInfo> tempEntityArrayList;
                // More than one page: subList(0, 23) shows 23 videos and sets num to 2 for
                // onLoadMore; with exactly 24 the else branch shows all 24 and load-more stays
                // off.
                if (fileInfos.size() > size) {
                    tempEntityArrayList = fileInfos.subList(0, num * size - 1);
                    num++;
                    refreshLayout.setEnableLoadMore(true);

                } else {
                    // The whole of fileInfos is shown, not a copy of it.
                    tempEntityArrayList = fileInfos;
                    refreshLayout.setEnableLoadMore(false);
                }
                for (int i = 0; i < tempEntityArrayList.size(); i++) {
                    FileInfo info = tempEntityArrayList.get(i);
                    info.setDuration(FileUtil.getLocalVideoDuration(info.getFilePath()));
                }
                // Drops rows from an earlier load and puts back the tile; a list holding only the
                // tile needs no reset.
                if (mEntityArrayList.size()!=1){
                    mEntityArrayList.clear();
                    mEntityArrayList.add(videoTile);
                }
                mEntityArrayList.addAll(tempEntityArrayList);
                mVideoAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }

            @Override
            public void loadFinish() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Wraps the one folder in a list, expands it through LocalMediaLoader.listFiles, and turns
     * each emitted file into a FileInfo. onError does nothing, so a failed scan leaves only the
     * entries added before the failure.
     */
    private ArrayList<FileInfo> ReadVideoFromSpecifiedFolder(String specifiedFolder){
        List<File> fileList = new ArrayList<File>();
        final ArrayList<FileInfo> addedList = new ArrayList<FileInfo>();
        fileList.add(new File(specifiedFolder));
        Observable.fromIterable(fileList)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {
                        return LocalMediaLoader.listFiles(file, suffixes);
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
     * Scans six fixed folders for video suffixes and appends every hit to fileInfos without
     * clearing it first. On completion it sorts newest-first, takes the first num*size items (24
     * with num 1) or all of them, reads their durations and appends them after the rows already
     * shown; an error only closes the dialog.
     */
    private void ReadFile() {
        final List<File> fileList = new ArrayList<File>();
        fileList.add(new File(FileUtil.APP_FILE_PATH));
        fileList.add(new File(FileUtil.QQ_FILE_RECV));
        fileList.add(new File(FileUtil.QQ_FILE_RECV_BEFORE));
        fileList.add(new File(FileUtil.TIM_FILE_RECV));
        fileList.add(new File(FileUtil.WX_FILE_RECV));
        fileList.add(new File(FileUtil.WX_DOWNLOAD_FILE_PATH));


        Observable.fromIterable(fileList)
                .flatMap(new Function<File, Observable<File>>() {
                    @Override
                    public Observable<File> apply(File file) {
                        return LocalMediaLoader.listFiles(file, suffixes);
                    }
                })
                .subscribe(new Observer<File>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(File file) {
                        fileInfos.add(FileUtil.getFileInfoFromFile(file));

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        if (fileInfos.size() > 1) {
                            CommonUtil.listFileSortByModifyTime(fileInfos);
                        }
                        List<FileInfo> tempEntityArrayList;
                        if (fileInfos.size() > size) {
                            tempEntityArrayList = fileInfos.subList(0, num * size);
                            num++;
                            refreshLayout.setEnableLoadMore(true);

                        } else {
                            tempEntityArrayList = fileInfos;
                            refreshLayout.setEnableLoadMore(false);
                        }
                        for (int i = 0; i < tempEntityArrayList.size(); i++) {
                            FileInfo info = tempEntityArrayList.get(i);
                            info.setDuration(FileUtil.getLocalVideoDuration(info.getFilePath()));
                        }
                        mEntityArrayList.addAll(tempEntityArrayList);
                        mVideoAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                });
    }

}
