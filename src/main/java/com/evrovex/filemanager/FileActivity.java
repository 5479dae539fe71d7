/*
 * Hosts two fragment pages in a ViewPager and lets a two-button radio group at the top switch
 * between them. The radio listener picks pages by index, so it depends on the order of the
 * fragments list. A successful photo or video capture result becomes a MediaShotFinishEvent posted
 * on the RxBus, so subscribers elsewhere can react without a direct link to this activity.
 */
package com.evrovex.filemanager;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrovex.filemanager.adapter.TabPagerAdapter;
import com.evrovex.filemanager.base.BaseActivity;
import com.evrovex.filemanager.fragment.AllMainFragment;
import com.evrovex.filemanager.fragment.LocalMainFragment;
import com.evrovex.filemanager.rx.RxBus;
import com.evrovex.filemanager.rx.event.MediaShotFinishEvent;
import com.evrovex.filemanager.utils.ImagePicker;

import java.util.ArrayList;
import java.util.List;

public class FileActivity extends BaseActivity {

    ViewPager mainViewpager;
    RadioGroup mainTopRg;
    RadioButton topRgAll;
    RadioButton topRgLocal;

    private List<String> mTitleList = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    @Override
    public int getLayoutId() {
        return R.layout.activity_main_fragment;
    }

    @Override
    public void initView() {
        mainViewpager = findViewById(R.id.main_viewpager);
        mainTopRg = findViewById(R.id.main_top_rg);
        topRgAll = findViewById(R.id.top_rg_all);
        topRgLocal = findViewById(R.id.top_rg_local);

        // Order matters: index 0 is the All page and index 1 the Local page, the same indices the
        // radio listener passes to setCurrentItem.
        fragments.add(new AllMainFragment());
        fragments.add(LocalMainFragment.getInstance(this));

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),mTitleList,fragments);
        mainViewpager.setAdapter(adapter);

        mainTopRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known button ids move the pager; any other checked id leaves the
                // current page unchanged.
                if (checkedId == topRgAll.getId()) {
                    mainViewpager.setCurrentItem(0);
                } else if (checkedId == topRgLocal.getId()) {
                    mainViewpager.setCurrentItem(1);
                }
            }
        });

        mainViewpager.setCurrentItem(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and unrelated request codes fall through without posting anything.
        super.onActivityResult(requestCode, resultCode, data);
        // A photo or video taken from a capture tile: the lists load again to show it.
        if ((requestCode == ImagePicker.REQUEST_CODE_PHOTO || requestCode == ImagePicker.REQUEST_CODE_VIDEO) && resultCode == RESULT_OK) {
            RxBus.getInstance().post(new MediaShotFinishEvent());
        }
    }
}
