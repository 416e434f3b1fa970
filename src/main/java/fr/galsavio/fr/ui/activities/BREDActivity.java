/*
 * Base activity that keeps lifecycle flags, an ErrorManager and the application's current-activity
 * pointer, and overlays a demo watermark when Config.MODE_DEMO is on. onCreate and onResume
 * register the activity with App. onDestroy drops the ErrorManager and unregisters the activity
 * only if it is still the registered one.
 */
package fr.galsavio.fr.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.ErrorManager;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;

/**
 * Classe de base pour toutes les activitées de l'application pour differentes méthodes utilitaires.
 */
public class BREDActivity extends AppCompatActivity {

    private ErrorManager errorManager;

    /**
     * isStillActive is true from onCreate until onDestroy. isStopping turns true at onPause,
     * onStop, onSaveInstanceState and onDestroy, and back to false at onResume.
     */
    protected boolean isStillActive;
    protected boolean isStopping;


    protected ImageView demo;
    protected ViewGroup viewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStillActive = true;
        isStopping = false;
        errorManager = new ErrorManager(this);

        ((App) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        isStopping = false;
        isStillActive = true;
        super.onResume();

        ((App) getApplicationContext()).setCurrentActivity(this);

        // In demo mode, every activity except AuthentificationActivity gets the watermark over the
        // first child of its content view, refreshed at each resume.
        if (Config.MODE_DEMO && !(this instanceof AuthentificationActivity)) {
            viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            setDemoWatermarkVisible(true);
        }
    }

    /**
     * Creates the watermark lazily as a faint image (alpha 0.1), then calls itself once more to
     * apply the visibility. Showing removes and re-adds the view, so it ends up as the last child
     * and is drawn over the content.
     */
    protected void setDemoWatermarkVisible(boolean visible) {
        if (Config.MODE_DEMO) {
            if (demo != null) {
                if (visible) {
                    if (viewGroup != null)
                        viewGroup.removeView(demo);
                    // On enlève la vue pour la mettre à jour en dernière position (superposer au contenu de l'écran)
                    viewGroup.addView(demo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else
                    viewGroup.removeView(demo);
            } else {
                demo = new ImageView(this);
                demo.setBackgroundResource(R.drawable.img_watermark_demo);
                demo.setAlpha(0.1f);
                setDemoWatermarkVisible(visible);
            }
        }
    }

    @Override
    protected void onPause() {
        isStopping = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        isStopping = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isStopping = true;
        isStillActive = false;
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the current activity only when it is this one, so a newer activity already registered
     * in its own onResume is left in place.
     */
    private void clearReferences() {
        errorManager = null;
        Activity currActivity = App.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((App) getApplicationContext()).setCurrentActivity(null);
    }

    /**
     * Returns null after onDestroy, which is why late callbacks such as those in
     * AuthentStrongActivity check it before use.
     */
    public ErrorManager getErrorManager() {
        return errorManager;
    }

    public boolean isStillActive() {
        return isStillActive;
    }

    public boolean isStopping() {
        return isStopping;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        isStopping = true;
        super.onSaveInstanceState(outState);
    }
}
