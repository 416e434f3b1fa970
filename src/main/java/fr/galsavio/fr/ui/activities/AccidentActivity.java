/*
 * Offers phone numbers for an accident: tapping a number button opens a call prompt for that
 * number with a cost notice. A flag tracks whether instance state has been saved since the last
 * resume, and taps do nothing while it is set.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.PhoneCallManager;

public class AccidentActivity extends BREDActivity{

    private boolean saveInstanceDone=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident);
    }

    /**
     * Acts only on AppCompatButton views and takes the number from the button's own label. The
     * cost text defaults to local and switches to international when the label contains "+33". For
     * example, a label "+33 1 00 00 00 00" gives the international notice.
     */
    public void requestCall(View view){
        if (view instanceof AppCompatButton) {
            String number=((Button) view).getText().toString();
            String price="Coût d'une communication locale.";
            if(number.contains("+33")){
                price="Coût d'un appel international.";
            }
            // No prompt is started between onSaveInstanceState and the next onResume.
            if(!saveInstanceDone){
                new PhoneCallManager(this).askForPhoneCall(number,price,number);
            }


        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is reset when the activity resumes, so taps open the call prompt again once
        // the activity is back in the foreground.
        this.saveInstanceDone=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.saveInstanceDone=false;
    }
}
