/*
 * Opens a session on the safe box and then places the space chosen by index into a child
 * container. The index from the arguments drives showSpace: 2 builds the collected-bills screen,
 * and every other value builds a folder screen. For a folder screen, its folder and button flag
 * are set on public fields before it is added. Login only runs without saved state, since the
 * child fragment manager restores an existing child on recreation.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

/**
 * The e-safe: signs in to the safe box, then shows one of its spaces by index: 0 the bank's
 * documents, 1 the user's own documents (which can be added to), 2 the collected bills, 3 the
 * statements (the bank folder named so, or the bank documents).
 */
public class SafeFragment extends BREDFragment {

    /**
     * Missing arguments leave 0, which gives the bank documents.
     */
    private int index;
    private LoadingView loadingView;

    public static Fragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        SafeFragment fragment = new SafeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_safe, container, false);
        loadingView = view.findViewById(R.id.loadingView);
        if (savedInstanceState == null) {
            login();
        }
        return view;
    }

    private void login() {
        loadingView.setVisibility(View.VISIBLE);
        new SafeBoxManager().login(new Callback<Void>() {
            @Override
            public void success(Void result) {
                loadingView.setVisibility(View.GONE);
                // The login reply can come after the fragment has left its activity, and
                // getChildFragmentManager needs an attached fragment.
                if (isAdded()) {
                    showSpace();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void showSpace() {
        Fragment fragment;
        if (index == 2) {
            SafeCollectedFragment collected = SafeCollectedFragment.newInstance();
            collected.collectedFolder = SafeBoxManager.getCollectedDocumentFolder();
            fragment = collected;
        } else {
            SafeFolderFragment folder = SafeFolderFragment.newInstance();
            // Index 1 gives the personal folder with action buttons; 0, 3 and any other value
            // start from the bank folder without them.
            folder.mFolder = index == 1 ? SafeBoxManager.getPersonalDocumentFolder() : SafeBoxManager.getBankDocumentFolder();
            folder.showActionButtons = index == 1;
            // For index 3, the first direct subfolder whose lower-cased name contains "relev" is
            // used, for example one named "Relevés". With no match, the whole bank folder stays.
            if (index == 3 && folder.mFolder != null && folder.mFolder.folders != null) {
                for (SafeBoxFolder sub : folder.mFolder.folders) {
                    if (sub.name != null && sub.name.toLowerCase().contains("relev")) {
                        folder.mFolder = sub;
                        break;
                    }
                }
            }
            fragment = folder;
        }
        // commitAllowingStateLoss lets the swap go through even if the reply lands after the
        // activity saved its state.
        getChildFragmentManager().beginTransaction().replace(R.id.safeContainer, fragment).commitAllowingStateLoss();
    }
}
