package fr.galsavio.fr.utils;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;

/**
 *
 * This manager class helps to display a dialog when the user is about to call a phone number.
 * The number is submitted and then the dialog will be displayed and when validated will open the phone app.
 *
 */
public class PhoneCallManager
{
    private FragmentActivity    mActivity;
    private String              mMessage;
    private String              mPhoneToDisplay;
    private String              mPhoneToCall;

    /**
     * The activity is kept for the lifetime of this manager and is used both to show the dialog
     * and to start the dialer.
     */
    public PhoneCallManager(FragmentActivity activity)
    {
        mActivity = activity;
    }
    /**
     * @param phoneToDisplay{String} The phone shown in the dialog title
     * @param message{String} The dialog message, a default one is used when null
     * @param phoneToCall{String} The phone to dial
     */
    public void askForPhoneCall(String phoneToDisplay, String message, String phoneToCall)
    {
        mPhoneToDisplay = phoneToDisplay;
        mMessage = message;
        mPhoneToCall = phoneToCall;
        if (mActivity != null)
        {
            // ACTION_DIAL only fills in the dialer, so the user still has to press call and no
            // call permission is needed.
            showCallDialog(Intent.ACTION_DIAL);
        }
    }

    private void showCallDialog(final String action)
    {
        AlertDialogBuilder.createCancelableAlertDialog(mActivity, "Appeler " + mPhoneToDisplay + " ?", mMessage == null ? "Coût d'une communication locale." : mMessage, "Appeler", (dialogInterface, which) ->
        {
            try
            {
                // The number is appended unchanged. Any spaces or symbols in it are left for the
                // dialer to interpret.
                String path = "tel:" + mPhoneToCall;
                Intent intent = new Intent(action, Uri.parse(path));
                mActivity.startActivity(intent);
            }
            catch (Exception e)
            {
                // Any failure to start the dialer, such as no handling app, falls back to a toast
                // instead of crashing.
                if (mActivity != null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
