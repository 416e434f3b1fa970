/*
 * Shows the list of mail folders and opens a folder's message list when a row is tapped. Each time
 * the fragment starts, it lays a loading overlay over its root view and asks MailManager for the
 * folder names. On success it copies them into the adapter and adds an empty-state view when there
 * are none. The `folders` field holds the last list returned, and the click handler indexes it.
 * The adapter keeps its own copy in the same order, so row positions and list indices match.
 * Errors go to the host activity's error manager.
 */
package fr.galsavio.fr.ui.fragments.Mail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.models.MailListType;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class MailFolderFragment extends BREDFragment {

    /**
     * Created in onCreateView over an empty list and refilled in place by each successful load.
     */
    private FolderAdapter adapter;

    // Data
    private List<String> folders;

    /**
     * The empty-state view currently attached to the root, or null; kept so the next load can
     * remove it before deciding whether to add a new one.
     */
    private NoContentView noContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_folder, container, false);

        ArrayList<String> arrayListFolder = new ArrayList<String>();
        // The adapter uses this list as its backing store and setData clears and refills it, so it
        // must be mutable.
        adapter = new FolderAdapter(arrayListFolder);
        ListView listView = view.findViewById(R.id.folder_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, clickedView, position, id) -> {
            // Opens the tapped folder as a FOLDER message list; the back stack entry lets Back
            // return here, where onStart reloads the folders.
            MailListFragment fragment = new MailListFragment();
            fragment.setMailListType(MailListType.FOLDER);
            fragment.setFolderName(folders.get(position));
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("Détail d'un mail");
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from the back stack, so the folders are fetched
        // again each time.
        loadFolders();
    }

    // ******************************************************************
    // Actions
    // ******************************************************************
    private void loadFolders() {

        // The overlay is added only when the root view exists; both callbacks close it, so it
        // stays up only while the request runs.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        new MailManager().retrieveFolders(new Callback<List<String>>() {
            @Override
            public void success(List<String> folderList) {
                loadingView.close();
                folders = folderList;
                adapter.setData(folders);
                // The empty-state view is only added when the list is empty and the fragment is
                // still attached. Any previous one is removed first, so a later non-empty load
                // shows the list.
                if (noContentView != null && noContentView.getParent() != null) {
                    ((ViewGroup) noContentView.getParent()).removeView(noContentView);
                }
                noContentView = null;
                if (folders.size() == 0 && getActivity() != null && getView() != null) {
                    noContentView = new NoContentView(getActivity());
                    noContentView.setTitle("Vous n'avez aucun dossier.");
                    ((ViewGroup) getView()).addView(noContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            @Override
            public void failure(BREDError error) {
                // Failure leaves the previous rows and any empty-state view in place; the error is
                // shown only while attached, through the host cast to BREDActivity.
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    public class FolderAdapter extends BaseAdapter {
        private List<String> mData;

        /**
         * Keeps the given list itself as its data.
         */
        public FolderAdapter(List<String> folders) {
            mData = folders;
        }

        /**
         * Replaces the contents in place and redraws; loading ["A","B"] after three folders leaves
         * exactly two rows.
         */
        public void setData(List<String> folderList) {
            mData.clear();
            mData.addAll(folderList);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // All rows share one layout and getView rebinds every field, so one type suffices.
            return 1;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they hold only until the next setData.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay below getViewTypeCount(), which is 1.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String mNewsItemViewModel = mData.get(position);

            if (convertView == null) {
                // Inflation goes through the host activity, so rows can only be built while the
                // fragment is attached.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.safe_folder_item, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            textView.setText(mNewsItemViewModel);

            BredAppCompatButtonV5 button = convertView.findViewById(R.id.paramButton);
            // Hidden on every bind, so recycled rows never show it either.
            button.setVisibility(View.GONE);

            return convertView;
        }
    }
}
