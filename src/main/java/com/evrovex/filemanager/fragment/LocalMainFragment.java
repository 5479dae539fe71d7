/*
 * Hosts five tab pages in a ViewPager (document, picture, audio, video and an AllMainFragment
 * page) and tracks what the user has picked to send. Child pages report picks by local broadcast:
 * "check" sets one file, while "picCheck" and "uncheck" add to or remove from a list. The footer
 * size text and the send button colors follow each change. Tapping send broadcasts "SendFile" with
 * one path, and each "UP_LOAD_Finish" broadcast pops the next queued file until the list is empty.
 * Switching tabs clears both picks.
 */
package com.evrovex.filemanager.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evrovex.filemanager.Constants.Constants;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.adapter.TabPagerAdapter;
import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LocalMainFragment extends BaseFragment {

    /**
     * Static, so it holds the application context of the most recent getInstance call. init,
     * initView and the size updates read resources through it, so getInstance must run before the
     * view is built.
     */
    private static Context mContext;
    TabLayout mTabLayout;
    ViewPager mViewPager;
    View mRlSend;
    TextView tvAllSize;
    TextView tvSend;
    private List<String> mTitleList = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * The single pick from a "check" broadcast. The send button sends it when the queue path does
     * not apply, and a tab change sets it back to null.
     */
    private FileInfo checkFile;
    /**
     * Queue of multi-picked files from "picCheck". Entries are sent from the head and removed once
     * broadcast, so the list shrinks as uploads finish.
     */
    private List<FileInfo> checkFiles = new ArrayList<>();

    public static LocalMainFragment getInstance(Context context) {
        mContext = context.getApplicationContext();
        Bundle args = new Bundle();
        LocalMainFragment localMainFragment = new LocalMainFragment();
        localMainFragment.setArguments(args);
        return localMainFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_main_local;
    }

    /**
     * Sends and removes the head of the queue, returning false while an item remained. When the
     * queue is already empty, it refreshes the visible page, resets the footer and returns true.
     * Example: with two queued files, the first two calls send both files and the third call does
     * the refresh.
     */
    public boolean upLoadFinish() {
        if (checkFiles.size() > 0) {
            Log.d("upLoadFinish",checkFiles.size()+"");
            CommonUtil.sendLocalBroadcast(getContext(), "SendFile", checkFiles.get(0).getFilePath());
            checkFiles.remove(0);
            return false;
        } else {
            ((BaseFragment)fragments.get(mViewPager.getCurrentItem())).refresh();
            updateCheckSize(null);
            return true;
        }
    }
    @Override
    public void initView() {
        mTabLayout = rootView.findViewById(R.id.tl_myfile);
        mViewPager = rootView.findViewById(R.id.vp_myfile);
        mRlSend = rootView.findViewById(R.id.rl_send);
        tvAllSize = rootView.findViewById(R.id.tv_all_size);
        tvSend = rootView.findViewById(R.id.tv_send);
        init();
        tvAllSize.setText(String.format(mContext.getResources().getString(R.string.check_num),"0B"));
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The queue path is taken only on page index 1, the picture tab in init's order.
                // It sends just the head, and the rest go out one per "UP_LOAD_Finish". Otherwise
                // the single pick is sent but kept, so tapping again sends it again.
                if (mViewPager.getCurrentItem() == 1 && checkFiles.size() > 0) {
                    CommonUtil.sendLocalBroadcast(getContext(), "SendFile", checkFiles.get(0).getFilePath());
                    checkFiles.remove(0);
                } else if (checkFile != null) {
                    CommonUtil.sendLocalBroadcast(getContext(), "SendFile", checkFile.getFilePath());
                }
            }
        });
        initViewPager();
    }

    /**
     * Titles and fragments are added in matching order, so index i of each list is the same tab.
     * The tab-position checks for 1 and 4 depend on this order.
     */
    private void init() {
        mTitleList.add(mContext.getResources().getString(Constants.FILE_BROWSER_DOCUMENT));
        mTitleList.add(mContext.getResources().getString(Constants.FILE_BROWSER_PICTURE));
        mTitleList.add(mContext.getResources().getString(Constants.FILE_BROWSER_AUDIO));
        mTitleList.add(mContext.getResources().getString(Constants.FILE_BROWSER_VIDEO));
        mTitleList.add(mContext.getResources().getString(Constants.FILE_BROWSER_MORE));
        fragments.add(new DocFragment());
        fragments.add(new PhotoFragment());
        fragments.add(new AudioFragment());
        fragments.add(new VideoFragment());
        fragments.add(new AllMainFragment());
        IntentFilter filter = new IntentFilter();
        filter.addAction("check");
        filter.addAction("picCheck");
        filter.addAction("uncheck");
        filter.addAction("UP_LOAD_Finish");
        // Registration uses getContext(), so the fragment must already be attached here.
        // onDestroyView removes the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,filter);
    }

    private void initViewPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), mTitleList, fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        // A limit of 5 with five pages keeps every page retained while another one is shown.
        mViewPager.setOffscreenPageLimit(5);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Index 4 is the AllMainFragment tab, which has no send bar.
                if (tab.getPosition() == 4) {
                    mRlSend.setVisibility(View.GONE);
                } else {
                    mRlSend.setVisibility(View.VISIBLE);
                }
                checkFile = null;
                // The refresh runs two seconds later on mainHandler and reads the current item at
                // that time, not the tapped tab. The try/catch keeps a failed cast or refresh from
                // escaping the Runnable.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((BaseFragment)fragments.get(mViewPager.getCurrentItem())).refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },2000);
                // Both picks are dropped so nothing chosen on the previous tab can be sent from
                // the new one.
                updateCheckSize(null);
                checkFiles.clear();
                mViewPager.setCurrentItem(tab.getPosition(),false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    Handler mainHandler = new Handler();

    @Override
    public void onDestroyView() {
        // init registered the receiver when the view was built.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * A null argument means nothing is picked, which gives a grey button on send_background and
     * "0B". Any file gives the blue button and that file's formatted size in the check_num text.
     */
    public void updateCheckSize(FileInfo fileInfo) {
        if (fileInfo == null) {
            tvSend.setBackgroundResource(R.color.send_background);
            tvSend.setTextColor(Color.GRAY);
            tvAllSize.setText(String.format(mContext.getResources().getString(R.string.check_num),"0B"));
        } else {
            tvSend.setBackgroundResource(R.color.color_48baf3);
            tvSend.setTextColor(Color.WHITE);
            tvAllSize.setText(String.format(mContext.getResources().getString(R.string.check_num),FileUtil.formatFileSize(fileInfo.getFileSize())));
        }
    }

    /**
     * Multi-file mode uses the count_num format with the count and summed size. For example, files
     * of 1024 and 2048 bytes give count 2 and 3072 bytes passed to formatFileSize. An empty list
     * falls back to the "0B" check_num text.
     */
    public void updateSizeAndCount(List<FileInfo> list) {
        long size = 0;
        if (list.size() == 0) {
            tvSend.setBackgroundResource(R.color.send_background);
            tvSend.setTextColor(Color.GRAY);
            tvAllSize.setText(String.format(mContext.getResources().getString(R.string.check_num),"0B"));
        } else {
            tvSend.setBackgroundResource(R.color.color_48baf3);
            tvSend.setTextColor(Color.WHITE);
            for (int i = 0; i < list.size(); i++) {
                size += list.get(i).getFileSize();
            }
            tvAllSize.setText(String.format(mContext.getResources().getString(R.string.count_num),""+list.size(),FileUtil.formatFileSize(size)));
        }
    }

    /**
     * Each action name maps to one branch, and actions with no matching branch are ignored.
     * LocalBroadcastManager delivers on the main thread, so the views and lists here are touched
     * from that thread only.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "check")) {
                checkFile = intent.getParcelableExtra("info");
                updateCheckSize(checkFile);
            } else if (Objects.equals(intent.getAction(), "picCheck")) {
                checkFiles.add((FileInfo) intent.getParcelableExtra("info"));
                updateSizeAndCount(checkFiles);
            } else if (Objects.equals(intent.getAction(), "uncheck")) {
                // List.remove(Object) matches by equals. The unparceled FileInfo must therefore
                // equal a queued entry, or nothing is removed and the count stays the same.
                checkFiles.remove((FileInfo) intent.getParcelableExtra("info"));
                updateSizeAndCount(checkFiles);
            } else if (Objects.equals(intent.getAction(), "UP_LOAD_Finish")) {
                upLoadFinish();
            }
        }
    };
}
