/*
 * Lets the user pick a control mode (mouse, touch or key) from a three-page ViewPager with an
 * indicator, and keeps a title in step with the current page. The start page comes from the
 * Consts.EXTRA_SELECT_MODE extra, and tapping a mode's icon returns that mode to the caller as an
 * activity result.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenex.client.Consts;
import com.belnenex.client.R;
import com.belnenex.client.view.Indicator;
import com.belnenex.client.view.ScaleTransformer;

public class ModeActivity extends BaseActivity {

    /**
     * The MODE_ values serve as page positions and also as the result value, so page order must
     * match them and COUNT_PAGE must equal the number of mode pages.
     */
    public static final int COUNT_PAGE = 3;
    public static final int MODE_MOUSE = 0;
    public static final int MODE_TOUCH = 1;
    public static final int MODE_KEY = 2;

    //---------------------------------------初始化的变量----------------------------------------

    /** View控制模式选择视图 */
    private ViewPager vpMode;
    /** 指示器视图 */
    private Indicator idcMode;
    /** 标题视图 */
    private TextView tvMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContent() {
        return R.layout.activity_mode;
    }

    @Override
    protected void findView() {
        vpMode = (ViewPager) findViewById(R.id.vp_mode);
        idcMode = (Indicator)findViewById(R.id.idc_control_mode);
        tvMode = (TextView)findViewById(R.id.tv_mode);
        findViewById(R.id.iv_mode_mouse).setOnClickListener(this);
        findViewById(R.id.iv_mode_touch).setOnClickListener(this);
        findViewById(R.id.iv_mode_key).setOnClickListener(this);
        findViewById(R.id.iv_mode_close).setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // The adapter creates no pages: instantiateItem returns the pager's existing child at that
        // position, and isViewFromObject compares by identity.
        vpMode.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return COUNT_PAGE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return container.getChildAt(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View view = (View)object;
                container.removeView(view);
            }
        });
        // A limit of 2 keeps all three pages alive from any position. destroyItem, which would
        // remove a child and shift the indices getChildAt depends on, is therefore not reached
        // while paging.
        vpMode.setOffscreenPageLimit(COUNT_PAGE - 1);
        // The page margin is in pixels.
        vpMode.setPageMargin(65);
        vpMode.setPageTransformer(true, new ScaleTransformer());
        vpMode.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        // Defaults to MODE_MOUSE when the extra is missing.
        int selectMode = getIntent().getIntExtra(Consts.EXTRA_SELECT_MODE, MODE_MOUSE);
        vpMode.setCurrentItem(selectMode);

        setModeTitle(selectMode);

        // One listener object is added to the pager and also handed to the indicator, so the title
        // follows page changes.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setModeTitle(position);
            }
        };
        vpMode.addOnPageChangeListener(pageChangeListener);
        idcMode.setViewPager(vpMode);
        idcMode.setOnPageChangeListener(pageChangeListener);
    }
    
    @Override
    public void onClick(View v) {
        // Each mode icon returns RESULT_OK with its mode in Consts.EXTRA_SELECT_MODE. The close
        // button finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.iv_mode_mouse:
            intent.putExtra(Consts.EXTRA_SELECT_MODE, MODE_MOUSE);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.iv_mode_touch:
            intent.putExtra(Consts.EXTRA_SELECT_MODE, MODE_TOUCH);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.iv_mode_key:
            intent.putExtra(Consts.EXTRA_SELECT_MODE, MODE_KEY);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.iv_mode_close:
            finish();
            break;
        }
    }

    private void setModeTitle(int position){
        // Any position other than the three modes leaves the title unchanged.
        switch (position) {
            case MODE_MOUSE:
                tvMode.setText(R.string.mode_mouse);
                break;
            case MODE_TOUCH:
                tvMode.setText(R.string.mode_touch);
                break;
            case MODE_KEY:
                tvMode.setText(R.string.mode_key);
                break;
        }
    }
}
