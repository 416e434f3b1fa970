/*
 * Screen step that asks the user to turn on notifications. The activation button shows the loading
 * view and calls UserManager.registerNotification; success swaps in the success layout, bubble
 * image and dot views and moves the stepper, while failure hides the loading view and shows the
 * error in a dialog. The bypass button is wired only when the user allows later activation. The
 * next button continues through mInterface when one is set, and otherwise broadcasts a result and
 * finishes the activity.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;

public class LoginNotificationFragment extends BREDFragment {

    /**
     * Optional host callback; when it is null, nextStep broadcasts and closes the activity
     * instead.
     */
    private LoginSettingInterface mInterface;

    private TutoAdapter adapterLogo;
    private ListView listviewLogo;
    private LoadingView loadingView;
    private FrameLayout mainContainer;
    private LinearLayout successContainer;
    /**
     * On success dotImgSuccess is shown and dotImg is hidden.
     */
    private View dotImgSuccess;
    private View dotImg;
    private IndexPathBredSecure stepper;

    public void setInterface(LoginSettingInterface i){
        mInterface = i;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_notification, container, false);
        mainContainer = (FrameLayout) view.findViewById(R.id.mainContainer);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        successContainer = (LinearLayout) view.findViewById(R.id.successContainer);
        AppCompatButton activationButton = (AppCompatButton) view.findViewById(R.id.activationButton);

        listviewLogo = (ListView) view.findViewById(R.id.listviewLogo);
        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_notification);

        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        dotImgSuccess= view.findViewById(R.id.dotImgSuccess);
        dotImg= view.findViewById(R.id.dotImg);

        stepper = (IndexPathBredSecure) view.findViewById(R.id.stepper);
        stepper.setTotalIndex(AuthentificationActivity.indexNumber);
        stepper.indexTarget(AuthentificationActivity.indexTarget, false);

        // Read once when the view is built; the button handlers below use this same object.
        User user = UserManager.getUser();
        AppCompatButton keep = (AppCompatButton) view.findViewById(R.id.activationButton);
        keep.setOnClickListener(v->{
            // The loading view is shown before the request and hidden in both callbacks.
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            UserManager.registerNotification(getActivity(), user, true, new Callback<Boolean>() {
                @Override
                public void success(Boolean bank) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);

                    if (mainContainer != null)
                        mainContainer.setVisibility(View.GONE);
                    if (successContainer != null) {
                        successContainer.setVisibility(View.VISIBLE);
                    }
                    if (adapterLogo != null) {
                        adapterLogo.setData(R.drawable.img_bulle_notification_ok);
                    }
                    if (dotImgSuccess != null)
                        dotImgSuccess.setVisibility(View.VISIBLE);
                    if (dotImg != null)
                        dotImg.setVisibility(View.GONE);


                    // The second argument is true here and false when the view is created.
                    stepper.indexTarget(AuthentificationActivity.indexTarget, true);
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        });

        Button byPassButton = (AppCompatButton) view.findViewById(R.id.byPassButton);
        // The button is wired only for a known user with laterActivationNotification set;
        // otherwise it is made INVISIBLE, which keeps its space in the layout.
        if(user != null && user.laterActivationNotification){
            byPassButton.setOnClickListener(v -> {
                // Skipping prefers the host's skipStep; without a host it takes the same path as
                // the next button.
                if(mInterface != null){
                    mInterface.skipStep();
                }else{
                    nextStep();
                }
            });
        }else{
            byPassButton.setVisibility(View.INVISIBLE);
        }

        AppCompatButton nextButton = (AppCompatButton) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(v->{
            nextStep();
        });



        return view;
    }

    /**
     * With a host, control passes to its nextStep. Without one, an intent with this action and
     * result -2 is broadcast and the activity is finished, so this screen can also close its
     * activity by itself.
     */
    private void nextStep(){
        if(mInterface != null){
            mInterface.nextStep();
        }else{
            Intent intent = new Intent("fr.galsavio.fr.service.certificat");
            intent.putExtra("result",-2);
            getActivity().sendBroadcast(intent);
            getActivity().finish();
        }
    }
}
