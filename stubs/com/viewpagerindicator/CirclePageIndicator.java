package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's CirclePageIndicator (the library is not served): one circle a
 * page of the ViewPager it follows, the current page's circle filled.
 */
public class CirclePageIndicator extends CirclePageIndicatorWithoutViewpager {
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            CirclePageIndicator.this.onPageScrolled(position, offset);
        }

        @Override
        public void onPageSelected(int position) {
            setIndexPager(getPageCount(), position);
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A pager without an adapter is taken here and just shows no circles, where the library's
     * CirclePageIndicator throws IllegalStateException.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        setIndexPager(getPageCount(), pager.getCurrentItem());
    }

    @Override
    protected int getPageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }
}
