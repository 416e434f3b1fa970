/*
 * Compound header that inflates a layout holding a ViewPager and a circle page indicator, then
 * exposes the pager's adapter, current item and page listeners. setAdapter binds the indicator to
 * the pager and shows it only when there is more than one page, checking again whenever the
 * adapter reports a data change. setReverseColor switches the background and indicator fill
 * between two colour schemes.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import fr.galsavio.fr.R;

public class PosteHeaderViewPager extends LinearLayout{

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    public PosteHeaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init(){
        // The layout is inflated with this view as parent, so the lookups below find its children;
        // every other method relies on these fields.
        inflate(getContext(), R.layout.poste_header_viewpager, this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
    }

    public void setAdapter(final PagerAdapter pagerAdapter){
        viewPager.setAdapter(pagerAdapter);

        // The adapter is set on the pager first because the indicator reads it from the pager when
        // bound.
        pageIndicator.setViewPager(viewPager);
        // One page or none hides the indicator as GONE, so it also gives up its space.
        if (pagerAdapter.getCount() > 1){
            pageIndicator.setVisibility(View.VISIBLE);
        }else{
            pageIndicator.setVisibility(View.GONE);
        }

        // The observer keeps that rule as pages change; each setAdapter call registers one more
        // observer on the adapter it is given.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (pagerAdapter.getCount() > 1){
                    pageIndicator.setVisibility(View.VISIBLE);
                }else{
                    pageIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * true gives a white background with black dots; false gives the other background with white
     * dots.
     */
    public void setReverseColor(boolean bool){
        if (bool) {
            findViewById(R.id.mainPosteHeaderViewPager).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            pageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            findViewById(R.id.mainPosteHeaderViewPager).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bred_blue));
            pageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    public void addOnPageChangeListener(final ViewPager.OnPageChangeListener listener){
        // Null listeners are ignored.
        if ((viewPager != null) && (listener != null)){
            viewPager.addOnPageChangeListener(listener);
        }
    }

    public void setCurrentItem(int currentItem){
        viewPager.setCurrentItem(currentItem);
    }

    public int getCurrentItem(){
        return viewPager.getCurrentItem();
    }

    public ViewPager getViewPager(){
        return viewPager;
    }
}
