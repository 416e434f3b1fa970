/*
 * An overlay that inflates a loading layout with an optional text label. It consumes every touch
 * while it is shown, so the views beneath it and its own children get none. start and close toggle
 * its visibility, and setLoadingText shows or hides the label.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;

/**
 * Spinner View that props up above the content
 */
public class LoadingView extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Only read in init, which runs from the constructor while this is still null, so the label
     * starts hidden; stopSpinner empties it.
     */
    private String mText;
    private TextView mTextView;
    private ProgressBar mProgressBar;

    public LoadingView(Context context) {
        super(context);
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        init(null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        // With no context there is no inflater, so nothing is inflated and mTextView stays null;
        // the text setters then do nothing.
        if (mContext == null) {
            return;
        }

        View v = mInflater.inflate(R.layout.loadingview, this, true);
        mTextView = v.findViewById(R.id.loadingText);

        if (mText != null && !mText.isEmpty() ) {
            mTextView.setText(mText);
            mTextView.setVisibility(VISIBLE);
        } else {
            mTextView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Non-null text shows the label and also sets it as the content description for accessibility.
     * Null clears and hides the label. An empty string still shows it, with no visible text.
     */
    public void setLoadingText(String text){
        if (mTextView != null && text != null) {
            mTextView.setText(text);
            mTextView.setVisibility(VISIBLE);
            mTextView.setContentDescription(text);
            invalidate();
        } else if (mTextView != null) {
            mTextView.setText("");
            mTextView.setVisibility(GONE);
        }
    }

    /**
     * Unlike the single-argument form, null text leaves the label unchanged, and the content
     * description is not updated.
     */
    public void setLoadingText(String text, int color) {
        if (mTextView != null && text != null) {
            mTextView.setText(text);
            mTextView.setTextColor(color);
            mTextView.setVisibility(VISIBLE);
            invalidate();
        }
    }

    public void startSpinner() {
        setVisibility(VISIBLE);
    }
    public void stopSpinner() {
        setVisibility(GONE);
        mText = "";
    }

    //close loadingView
    public void close(){
        if (mContext != null){
            setVisibility(GONE);
        }
    }

    //open loadingView
    public void start(){
        if (mContext != null){
            setVisibility(VISIBLE);
        }
        // Passing null clears and hides any label left from an earlier start(String).
        setLoadingText(null);
    }

    //open loadingView
    public void start(String loadingText){
        if (mContext != null){
            setVisibility(VISIBLE);
        }
        setLoadingText(loadingText);
    }

    //stop loading
    public void stop(){
        stopSpinner();
        close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // ProgressBar.isAnimating is only available from Android O, so older versions fall back to
        // isShown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((mProgressBar != null) && (mProgressBar.isAnimating())) {
                mProgressBar.setVisibility(GONE);
            }
        } else {
            if ((mProgressBar != null) && (mProgressBar.isShown())) {
                mProgressBar.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
