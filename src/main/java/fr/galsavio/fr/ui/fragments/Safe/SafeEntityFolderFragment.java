/*
 * Shows the statements of one account of a legal entity and lets the user move between that
 * entity's accounts. The corporation and account travel in the fragment arguments and are read
 * back in onCreate. loadFiles then fetches the file list for that pair and fills a plain list of
 * names. The files list is shared state: it is refilled on each load, and a tapped row's position
 * indexes it directly to build the document address. Choosing another account in the bottom sheet
 * swaps the account field and loads again.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.Safe.SafeBoxFile;
import fr.galsavio.fr.data.models.Safe.SafeBoxFileParent;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-statements of one account of a legal entity the user is mandated for. A tap opens the
 * statement; the account button switches to another account of the entity.
 */
public class SafeEntityFolderFragment extends BREDFragment {

    /**
     * Both come from the arguments; while either is null, no request is made.
     */
    private Corporation corporation;
    private Account account;
    /**
     * Kept in the same order as the list rows, so a tapped position maps to exactly one file.
     */
    private final List<SafeBoxFile> files = new ArrayList<>();
    private ListView listView;
    private Button accountButton;
    private LoadingView loadingView;

    /**
     * Both values are stored as Serializable, so the fragment can be rebuilt from its arguments
     * alone.
     */
    public static SafeEntityFolderFragment newInstance(Corporation corporation, Account account) {
        Bundle args = new Bundle();
        args.putSerializable("corporation", corporation);
        args.putSerializable("account", account);
        SafeEntityFolderFragment fragment = new SafeEntityFolderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            corporation = (Corporation) getArguments().getSerializable("corporation");
            account = (Account) getArguments().getSerializable("account");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_safe_entity_folder, container, false);
        loadingView = view.findViewById(R.id.loadingView);
        listView = view.findViewById(R.id.listView);
        accountButton = view.findViewById(R.id.accountButton);
        if (corporation != null) {
            ((TextView) view.findViewById(R.id.titleTextView)).setText(corporation.getRaisonSociale());
        }
        accountButton.setOnClickListener(v -> chooseAccount());
        // The document address is the base URL, then the account-file path constant, then the file
        // id, joined as plain strings; the file name is passed along with it.
        listView.setOnItemClickListener((parent, v, position, id) -> Document.showDocument(files.get(position).name,
                Config.getBaseURL() + SafeBoxManager.BRED_SAFEBOX_MANDATAIRE_ACCOUNT_FILE + files.get(position).id, getActivity().getSupportFragmentManager()));
        // Runs on every view creation, so coming back to this fragment fetches the list again.
        loadFiles();
        return view;
    }

    private void loadFiles() {
        if (corporation == null || account == null) return;
        // The button text is updated before the request, so a newly chosen account shows at once,
        // even while loading.
        accountButton.setText(account.intitule + " n° " + account.numeroFormate);
        loadingView.setVisibility(View.VISIBLE);
        // The request uses the entity's id and the raw account number, not the formatted one shown
        // on the button.
        new SafeBoxManager().getFilesForAccount(corporation.getIdPM(), account.numero, new Callback<SafeBoxFileParent>() {
            @Override
            public void success(SafeBoxFileParent result) {
                loadingView.setVisibility(View.GONE);
                // The answer can arrive after the fragment is gone. The loading view is hidden
                // first, and then the list is left alone if the fragment is detached.
                if (!isAdded()) return;
                files.clear();
                // A null result or a null file list leaves an empty list, shown through an empty
                // adapter.
                if (result != null && result.files != null) {
                    files.addAll(result.files);
                }
                List<String> names = new ArrayList<>();
                for (SafeBoxFile file : files) {
                    names.add(file.name);
                }
                listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                // Errors go to the hosting activity's error manager, but only while an activity is
                // still attached.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Lists the entity's accounts in a sheet; the one chosen replaces the current account.
     */
    private void chooseAccount() {
        final List<Account> accounts = corporation != null ? corporation.getComptes() : null;
        // Nothing opens when the entity has no accounts or the fragment has no activity.
        if (accounts == null || accounts.isEmpty() || getActivity() == null) return;
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The position indexes the same accounts list the adapter draws, so the chosen row becomes
        // the current account before the reload.
        final SafeEntityComboListener listener = position -> {
            account = accounts.get(position);
            dialog.dismiss();
            loadFiles();
        };
        recyclerView.setAdapter(new RecyclerView.Adapter<VHSafeEntityComboItem>() {
            @Override
            public VHSafeEntityComboItem onCreateViewHolder(ViewGroup parent, int viewType) {
                return new VHSafeEntityComboItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.safe_entity_combo_item, parent, false), listener);
            }

            @Override
            public void onBindViewHolder(VHSafeEntityComboItem holder, int position) {
                // Rows use the same label-and-number text as the account button.
                holder.bind(accounts.get(position).intitule + " n° " + accounts.get(position).numeroFormate, position);
            }

            @Override
            public int getItemCount() {
                return accounts.size();
            }
        });
        dialog.setContentView(recyclerView);
        dialog.show();
    }
}
