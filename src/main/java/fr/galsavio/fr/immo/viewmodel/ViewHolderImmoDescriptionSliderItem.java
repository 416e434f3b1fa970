/*
 * Shows a horizontally scrolling slide list with a dot indicator and advances it automatically
 * every five seconds. bind resets the position, installs an ImmoSliderAdapter over the entry's
 * items and syncs the indicator. While the static timer is null, createSlider builds a
 * CountDownTimer that, on each finish, restarts itself and calls updateDisplay to scroll one slide
 * on. The timer is shared by all instances, and its callbacks stay tied to the holder that created
 * it.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.viewpagerindicator.CirclePageIndicatorWithoutViewpager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoSliderAdapter;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class ViewHolderImmoDescriptionSliderItem extends RecyclerView.ViewHolder {


    public AppCompatActivity mActivity;
    public AppCompatTextView mTitle;
    public CirclePageIndicatorWithoutViewpager progress_circular;
    public RecyclerView recyclerview;

    private ArrayList<ImmoPartnerDescriptionItem> descriptions;


    public ViewHolderImmoDescriptionSliderItem(View v, Activity a) {
        super(v);
        mActivity = (BREDActivity) a;

        mTitle = v.findViewById(R.id.titleDescription);
        AppCompatTextView titleSection = v.findViewById(R.id.titleSection);
        ImageView imageSection = v.findViewById(R.id.imageSection);

        progress_circular = v.findViewById(R.id.progress_circular);
        // This is the initial indicator state; starDisplay replaces it once bind runs with
        // non-null descriptions.
        progress_circular.setIndexPager(4,1);
        progress_circular.setFillColor(ContextCompat.getColor(mActivity, R.color.green_pastel));
        progress_circular.setCentered(true);
        progress_circular.setSnap(true);

        recyclerview = v.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
    }

    private boolean stopAnimation = false;

    public static CountDownTimer countDownTimer;

    private int index = 0;

    public void bind(ImmoPartnerDescription description) {
        // Holders are reused, so the position restarts at the first slide for each new entry.
        index = 0;
        mTitle.setText(description.title);
        createSlider(description);
    }

    public void createSlider(ImmoPartnerDescription description) {
        descriptions = description.descriptions;
        ImmoSliderAdapter mAdapter = new ImmoSliderAdapter(mActivity, descriptions);
        recyclerview.setAdapter(mAdapter);
        starDisplay();

        if(countDownTimer == null){
            // The interval equals the duration, so onTick does nothing useful and onFinish fires
            // once per five-second run; restarting the timer in onFinish turns it into a repeating
            // cycle while stopAnimation is false.
            countDownTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    if(!stopAnimation){
                        ViewHolderImmoDescriptionSliderItem.countDownTimer.start();
                    }
                    if(!stopAnimation){
                        updateDisplay();
                    }

                }
            };
            // The first run starts five seconds after the timer is created, so the first slide
            // change comes about ten seconds after that bind.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ViewHolderImmoDescriptionSliderItem.countDownTimer != null){
                        ViewHolderImmoDescriptionSliderItem.countDownTimer.start();
                    }
                }
            }, 5000);

        } else {
            // Later binds call start on the existing shared timer rather than building another
            // one.
            countDownTimer.start();
        }

    }

    public void starDisplay(){
        if(descriptions != null){
            progress_circular.setIndexPager(descriptions.size(), index);
        }
    }

    // Moves to the next slide, wrapping back to the first one after the last.
    public void updateDisplay(){
        Log.e("DEBUG_ADAPTER","updateDisplay index : " + index);
        // Example with three slides: index 0 becomes 1, 1 becomes 2, and 2 returns to 0; null
        // descriptions always reset the index to 0.
        if(descriptions != null && index < descriptions.size()-1){
            index = index + 1;
        } else {
            index = 0;
        }

        recyclerview.scrollToPosition(index);

        if(descriptions != null){
            progress_circular.setIndexPager(descriptions.size(), index);
        } else {
            Log.e("DEBUG_ADAPTER","descriptions IS NULL");
        }

    }

}
