/*
 * Supplies a single tutorial row: an image that slides in with an animation, using a logo layout
 * and a logo animation when built in logo mode. setData swaps the image and notifies the host
 * view, which calls getView again, inflating a new row and replaying the animation.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.galsavio.fr.R;

public class TutoAdapter extends BaseAdapter {

    /**
     * Stays null when the constructor gets no activity; getView then returns convertView
     * unchanged.
     */
    private LayoutInflater inflater = null;

    private boolean isLogo = false;
    private Activity activity;
    public TutoAdapter(Activity act, boolean isLogoTuto) {
        super();
        isLogo = isLogoTuto;
        if(act!=null){
            activity = act;
            inflater = LayoutInflater.from(act);
        }
    }

    /**
     * Image shown until setData supplies another drawable id.
     */
    int mImgID = R.drawable.img_ecode_tuto_1;

    public void setData(int imgID) {

        mImgID = imgID;

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        //le layout des items
        View item = convertView;

        // convertView is replaced, not reused, so each call builds a new row and restarts the
        // animation.
        if (null != inflater) {
            if (isLogo) {
                item = inflater.inflate(R.layout.item_imageview_logo, viewgroup, false);
                ImageView v = (ImageView) item.findViewById(R.id.image);
                v.setImageResource(mImgID);

                // load animation
                Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.animation_bottom_to_top_logo);
                v.startAnimation(animation1);

            } else {
                item = inflater.inflate(R.layout.item_imageview, viewgroup, false);

                ImageView v = (ImageView) item.findViewById(R.id.image);
                v.setImageResource(mImgID);

                // load animation
                Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.animation_bottom_to_top);
                v.startAnimation(animation1);
            }
        }

        return item;
    }

    @Override
    public int getCount() {
        // Always one row; getItem and getItemId carry no data for it.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


}
