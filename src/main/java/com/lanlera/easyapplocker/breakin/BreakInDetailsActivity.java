/*
 * Shows one break-in record, passed in the intent under "BreakInItem": its pictures in a swipeable
 * pager, plus start and end times, app name, failed attempt count and outcome. picFile is split on
 * ';' into file names, which are resolved inside the app's files directory. The counter reads
 * "page/total" and is updated from onPageSelected. The adapter uses each file name String as the
 * page key and also as the view's tag, so isViewFromObject and destroyItem match pages by
 * reference to that same array element.
 */
package com.lanlera.easyapplocker.breakin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.AppPrefs;
import app.util.BitmapLoader;
import app.util.TimeFormat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.BreakInItem;

import java.io.File;

public class BreakInDetailsActivity  extends BaseActivity implements ViewPager.OnPageChangeListener {
    protected TextView countText, startTimeText,endTimeText,appNameText, unlockText,failureCountText;
    protected ViewPager viewPager;
    private BreakInItem breakInItem;
    private String[] picFiles;
    private PicPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated layout uses the dark
        // style.
        if(AppPrefs.getInstance(appContext).isDarkTheme()){
            setTheme(R.style.AppBaseThemeDark_NoActionBar);
        }
        setContentView(R.layout.break_in_details);
        countText = findViewById(R.id.tvCount);
        startTimeText = findViewById(R.id.tvStartTime);
        endTimeText = findViewById(R.id.tvEndTime);
        appNameText = findViewById(R.id.tvApp);
        unlockText = findViewById(R.id.tvUnlock);
        failureCountText = findViewById(R.id.tvFailureCount);
        viewPager = findViewById(R.id.viewPager);
        // There is no null check; an intent without this extra makes the split below throw.
        breakInItem = (BreakInItem) this.getIntent().getSerializableExtra("BreakInItem");
        // For example "a.jpg;b.jpg" gives two pages, and "a.jpg;" gives one, since split drops
        // trailing empty strings.
        picFiles = breakInItem.picFile.split(";");
        adapter = new PicPagerAdapter();
        viewPager.setAdapter(adapter);
        // Set here because onPageSelected does not fire for the first page shown.
        countText.setText("1/" + picFiles.length);
        viewPager.addOnPageChangeListener(this);

        startTimeText.setText(TimeFormat.formatTime(appContext, breakInItem.startTime));
        endTimeText.setText(TimeFormat.formatTime(appContext, breakInItem.endTime));
        appNameText.setText(breakInItem.appName);
        // Concatenated into a String so setText does not take the int as a resource id.
        failureCountText.setText(""+breakInItem.failedCount);
        // Only the value 1 counts as success; any other value is shown as failure.
        if (breakInItem.unlock == 1) {
            unlockText.setText(R.string.success);
            unlockText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.green_circle), null);
        } else {
            unlockText.setText(R.string.failure);
            unlockText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.red_circle), null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so position 2 of five pictures shows "3/5".
        countText.setText((position + 1) + "/" + picFiles.length);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class PicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return picFiles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Finds the child whose tag is the same String instance that instantiateItem returned
            // as this page's key.
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view.getTag() == object) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pic_layout, container, false);
            // The tag and the returned key are the same array element, which is what the identity
            // checks below rely on.
            view.setTag(picFiles[position]);
            SubsamplingScaleImageView imageView = view.findViewById(R.id.wivPhoto);
            container.addView(view);

            // The bitmap is decoded on the calling thread each time a page is created, from the
            // file name resolved under getFilesDir().
            imageView.setImage(ImageSource.bitmap(BitmapLoader.decodeFileRotated(new File(getFilesDir(),picFiles[position]).getPath())));
            return picFiles[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Reference comparison works because both sides come from the same picFiles element.
            return view.getTag() == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the whole pager width.
            return 1f;
        }
    }
}
