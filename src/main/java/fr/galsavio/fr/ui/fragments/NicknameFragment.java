/*
 * Lets the user choose a new login nickname. The validate button checks the text locally for a
 * length of 8 to 31 characters, then sends it through UserManager.changeLoginIdentifier. On
 * success the form gives way to a success panel, whose next button switches the main activity to
 * the accounts menu item. Local and network errors both end in the same error dialog.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

public class NicknameFragment extends BREDFragment {

    private EditText nickameEditText;
    private LinearLayout successContainer;
    private LinearLayout mainContainer;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nickname, container, false);
        AppCompatButton validButton = v.findViewById(R.id.validButton);
        AppCompatButton nextButton = v.findViewById(R.id.nextButton);
        successContainer = v.findViewById(R.id.successContainer);
        mainContainer = v.findViewById(R.id.mainContainer);
        nickameEditText = v.findViewById(R.id.nickameEditText);
        loadingView = v.findViewById(R.id.loadingView);

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text leads to the retrieval error message, not to the "too short" message.
                if (nickameEditText != null && !nickameEditText.getText()
                                                               .toString()
                                                               .isEmpty()) {
                    String nicknameText = nickameEditText.getText().toString();
                    // Length counts UTF-16 code units: 7 is too short, 32 too long, and 8 through
                    // 31 are sent.
                    if (nicknameText.length() < 8) {
                        error("Votre pseudonyme est trop court.");
                    } else if (nicknameText.length() > 31) {
                        error("Votre pseudonyme est trop long.");
                    } else {
                        changeLogin(nicknameText);
                    }
                } else {
                    error("Erreur dans la récupération du pseudonyme.\n\nMerci de réessayer plus tard.");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the static MainActivity.thisRef, so this fragment must be hosted while
                // that activity instance exists.
                MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
            }
        });
        return v;
    }

    /**
     * Wraps a local message in a BREDError with a fixed title and code 0, so it goes through the
     * same dialog as network failures.
     */
    private void error(String message) {
        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", message, 0), getActivity());
    }

    private void changeLogin(String login) {
        if (loadingView != null) {
            // The loader is shown by its visibility, while both callbacks hide it with close().
            loadingView.setVisibility(View.VISIBLE);
        }
        UserManager userManager = new UserManager();
        userManager.changeLoginIdentifier(login, new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                loadingView.close();
                // On success the form container is hidden and the success panel is shown; each
                // step is skipped if its view was not found.
                if (successContainer != null) {
                    successContainer.setVisibility(View.VISIBLE);
                }
                if (mainContainer != null) {
                    mainContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                // On failure the form stays visible, so the user can edit the nickname and submit
                // again.
                loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }
}
