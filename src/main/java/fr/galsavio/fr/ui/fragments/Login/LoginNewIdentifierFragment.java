/*
 * Runs one step of a setup flow in which the user may replace their login identifier. The stepper
 * takes its size and position from static fields on AuthentificationActivity. The change button
 * sends a non-empty new login to UserManager.changeLoginIdentifier, and the next button skips the
 * step. Progress is reported to a LoginSettingInterface set through setInterface: skipStep on skip
 * and nextStep after a successful change. A LoadingView covers the root view while the request
 * runs.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;

public class LoginNewIdentifierFragment extends BREDFragment
{
    private EditText            loginEditText;

    private ListView            listviewLogo;
    private TutoAdapter         adapterLogo;
    /**
     * Paired indicators: dotImg is shown until a change succeeds, then hidden while dotImgSuccess
     * is made visible.
     */
    private View dotImgSuccess;
    private View dotImg;
    private IndexPathBredSecure         stepper;

    /**
     * While this is null, skipping does nothing and a successful change only updates the
     * indicators.
     */
    private LoginSettingInterface       mInterface;

    public void setInterface(LoginSettingInterface userInterface)
    {
        this.mInterface     =   userInterface;
    }
    //=================================================================================
    //  MARK: - Override
    //=================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view   =   inflater.inflate(R.layout.fragment_login_new_identifier, container, false);

        loginEditText            =   view.findViewById(R.id.loginEditText);

        listviewLogo           =   (ListView)view.findViewById(R.id.listviewLogo);
        adapterLogo     =   new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);

        adapterLogo.setData(R.drawable.img_bulle_identifiant);

        dotImgSuccess           =   view.findViewById(R.id.dotImgSuccess);
        dotImg                  =   view.findViewById(R.id.dotImg);

        stepper                 =   (IndexPathBredSecure)view.findViewById(R.id.stepper);
        // Read from static fields when the view is created, so the stepper shows whatever values
        // AuthentificationActivity holds at that moment.
        stepper.setTotalIndex(AuthentificationActivity.indexNumber);
        stepper.indexTarget(AuthentificationActivity.indexTarget, false);

        AppCompatButton changeButton = view.findViewById(R.id.changeLoginButton);
        changeButton.setOnClickListener((v) ->
        {
            String login    =   loginEditText.getText().toString();
            // Only an empty field is rejected; whitespace-only text is sent as the new login.
            if("".equalsIgnoreCase(login))
            {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Identifiant vide", "Veuillez saisir un identifiant.", null);
            }
            else
            {
                changeLogin(login);
            }
        });

        AppCompatButton nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener((v) ->
        {
            if(mInterface != null)
            {
                mInterface.skipStep();
            }
        });

        return view;
    }

    //=================================================================================
    //  MARK: - Utils
    //=================================================================================
    private void changeLogin(String newLogin)
    {
        LoadingView loading = new LoadingView(getActivity());
        // The overlay is added only when the root view exists; the cast requires the layout's root
        // to be a ViewGroup.
        if(getView() != null)
        {
            ((ViewGroup)getView()).addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        new UserManager().changeLoginIdentifier(newLogin, new Callback<Boolean>()
        {
            @Override
            public void success(Boolean response)
            {
                // The overlay is closed first in both outcomes. On success the pending dot is
                // swapped for the success dot before the flow moves on.
                loading.close();
                if(dotImgSuccess != null)
                {
                    dotImgSuccess.setVisibility(View.VISIBLE);
                }
                if(dotImg != null)
                {
                    dotImg.setVisibility(View.GONE);
                }
                if(mInterface != null)
                {
                    mInterface.nextStep();
                }
            }

            @Override
            public void failure(BREDError error)
            {
                loading.close();
                // Errors go to the host's error manager, which requires the host to be a
                // BREDActivity; if the fragment is detached when the reply arrives, the error is
                // not shown.
                if(getActivity() != null)
                {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
