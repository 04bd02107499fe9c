/*
 * Runs a one-time welcome walkthrough in a ViewPager: six image pages followed by a final agree
 * page, with a dot indicator that follows the selected page. A private adapter inflates each page
 * on first use and caches it in mView, so later visits reuse the same view. The agree button
 * stores the welcome-done flag in ConfigManager and closes the activity, and back is passed to
 * AppManager.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltalia.manager.AppManager;
import com.daltalia.manager.ConfigManager;

public class Welcome extends Activity implements ViewPager.OnPageChangeListener
{
    AppManager mApp = AppManager.getInstance();

    ConfigManager mConfig = ConfigManager.getInstance(this);

    ViewPager mPager;

    LinearLayout mLlyDot;

    ImageView mIvDot;

    /**
     * There are seven page layouts, and their count is the adapter's page count. The last entry is
     * the agree page, which instantiateItem finds by the check position == mLayout.length - 1.
     */
    int[] mLayout = new int[] { R.layout.view_welcome_image,
                                R.layout.view_welcome_image,
                                R.layout.view_welcome_image,
                                R.layout.view_welcome_image,
                                R.layout.view_welcome_image,
                                R.layout.view_welcome_image,
                                R.layout.view_welcome_agree, };

    /**
     * Holds one image per image page, indexed by page position. Its six entries cover positions 0
     * to 5, so only the agree page at position 6 has no image.
     */
    int[] mIvRes = new int[] { R.drawable.ic_welcome_page1,
                               R.drawable.ic_welcome_page2,
                               R.drawable.ic_welcome_page3,
                               R.drawable.ic_welcome_page4,
                               R.drawable.ic_welcome_page5,
                               R.drawable.ic_welcome_page6, };

    /**
     * Holds the indicator image for each page. Its length of 6 is the bound that onPageSelected
     * checks, so only position 6, the agree page, falls outside it.
     */
    int[] mDotRes = new int[] { R.drawable.ic_dot1,
                                R.drawable.ic_dot2,
                                R.drawable.ic_dot3,
                                R.drawable.ic_dot4,
                                R.drawable.ic_dot5,
                                R.drawable.ic_dot5, };

    /**
     * Caches the inflated page views, sized for the seven layouts. A view stays here after
     * destroyItem detaches it, so it is never inflated twice.
     */
    View[] mView = new View[7];

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        initView();
    }

    private void initView()
    {
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter inflates with the application context rather than the activity.
        mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        mPager.setOnPageChangeListener(this);
        mLlyDot = (LinearLayout) findViewById(R.id.lly_dot);
        mIvDot = (ImageView) findViewById(R.id.iv_dot);
        // With a limit of 1, the pager keeps only the current page and one neighbour on each side
        // attached. Pages further away go through destroyItem and are re-added later from mView.
        mPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not finish this screen directly; the decision is left to
        // AppManager.showAppExit.
        mApp.showAppExit(this);
    }

    @Override
    public void onPageSelected(int index)
    {
        // The agree page has no dot, so the row is hidden there.
        if (index < mDotRes.length)
        {
            // For example, index 3 shows mDotRes[3], while index 6 is not below 6 and takes the
            // else branch.
            mIvDot.setImageResource(mDotRes[index]);
            mLlyDot.setVisibility(View.VISIBLE);
        }
        else
            mLlyDot.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    /**
     * Attached only to the agree page's button in instantiateItem.
     */
    View.OnClickListener mPagerListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The flag is written before finish() so the welcome-done state is stored when the
            // screen closes.
            mConfig.set(R.string.key_app_welcome, true);
            mPager.removeAllViews();
            finish();
        }
    };

    private class PagerAdapterClass extends PagerAdapter
    {
        private LayoutInflater mInflater;

        public PagerAdapterClass(Context c)
        {
            super();
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public void destroyItem(View pager, int position, Object view)
        {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public void finishUpdate(View view)
        {

        }

        @Override
        public int getCount()
        {
            return mLayout.length;
        }

        @Override
        public Object instantiateItem(View pager, int position)
        {
            // A page is inflated and filled only the first time it is needed; later calls skip
            // straight to re-attaching the cached view.
            if (mView[position] == null)
            {
                mView[position] = mInflater.inflate(mLayout[position], null);
                // Image pages get their picture from mIvRes[position], and the agree page gets the
                // click listener instead.
                if (position != mLayout.length - 1)
                {
                    ((ImageView) mView[position].findViewById(R.id.imageview))
                            .setImageResource(mIvRes[position]);
                }
                else
                {
                    mView[position].findViewById(R.id.btn_agree)
                            .setOnClickListener(mPagerListener);
                }
            }
            ((ViewPager) pager).addView(mView[position], 0);
            // The page view itself is the key object, which is why isViewFromObject can compare by
            // identity.
            return mView[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1)
        {
        }

        @Override
        public Parcelable saveState()
        {
            // No adapter state is saved, and restoreState ignores whatever it is given, so the
            // pages are rebuilt from the arrays.
            return null;
        }

        @Override
        public void startUpdate(View view)
        {
        }

    }
}
