/*
 * Shows one safe box folder's content, subfolders first and then files, in a list, and lets the
 * user open, upload, create, move and delete items through SafeBoxManager server calls. The caller
 * sets mFolder before the fragment is displayed. onStart then fetches the folder's files, and
 * loadAdapter merges mFolder.folders and mFolder.files into the adapter. Most successful changes
 * edit those in-memory lists and call loadAdapter again instead of refetching; an upload
 * refetches. Overlays (loading, upload progress, empty message) are added onto the fragment's root
 * view. Row buttons carry index tags that are resolved back against mFolder's lists, so those tags
 * depend on the folders-before-files order.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.ProgressCallback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxFile;
import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.ui.views.UploadingProgressView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.LocalFileExplore;
import fr.galsavio.fr.utils.SafeBoxFolderExplore;
import fr.galsavio.fr.utils.Safety;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SafeFolderFragment extends BREDFragment {


    /**
     * Created empty in onCreateView and filled later by loadAdapter, so the list is blank until
     * the first fetch completes.
     */
    private FolderAdapter folderAdapter;
    /**
     * Shared by every server operation: each one replaces this overlay and its callback closes
     * whatever overlay is held here when it runs.
     */
    private LoadingView loadingView;
    /**
     * Non-null only while the empty message is attached to the root view, which keeps loadAdapter
     * from adding it twice.
     */
    private NoContentView noContentView;
    /**
     * A plain public field rather than a fragment argument, so it must be assigned right after
     * construction, as the folder click handler does for subfolders.
     */
    public SafeBoxFolder mFolder;

    /**
     * Read only in onCreateView, so it has to be set before the view is created to hide the add
     * buttons.
     */
    public boolean showActionButtons = true;

    public static SafeFolderFragment newInstance() {
        SafeFolderFragment fragment = new SafeFolderFragment();
        return fragment;
    }

    public SafeFolderFragment() {
        // Required empty public constructor
    }


    /**
     * The root of fragment_safe_folder is cast to ViewGroup elsewhere to host overlays, so it must
     * stay a ViewGroup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_safe_folder, container, false);

        TextView mainTitleText = view.findViewById(R.id.folderTitleText);
        if (mFolder != null) {
            mainTitleText.setText(mFolder.name.toUpperCase(Locale.getDefault()));
        }

        ListView listView = (ListView) view.findViewById(R.id.folder_list);

        folderAdapter = new FolderAdapter(getActivity());

        listView.setAdapter(folderAdapter);


        // Folders open a new instance of this fragment in place of the current one; files are
        // downloaded and displayed.
        listView.setOnItemClickListener((parent, clickedView, position, id) -> {
            Object object = folderAdapter.getItem(position);
            if (object instanceof SafeBoxFolder) {
                SafeFolderFragment safeGestionFragment = new SafeFolderFragment();
                safeGestionFragment.mFolder = (SafeBoxFolder) folderAdapter.getItem(position);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Putting the transaction on the back stack lets Back return to the parent folder,
                // whose onStart then reloads its files.
                fragmentTransaction.addToBackStack("Sous dossier");
                fragmentTransaction.replace(R.id.content_frame, safeGestionFragment);
                fragmentTransaction.commit();
            } else if (object instanceof SafeBoxFile) {
                showFile((SafeBoxFile) object);
            }
        });

        AppCompatButton addFolderButton = view.findViewById(R.id.addFolderButton);
        addFolderButton.setOnClickListener((v) -> askForNewFolderName());

        AppCompatButton addFileButton = view.findViewById(R.id.addFileButton);
        addFileButton.setOnClickListener((v) -> addDocument());

        // Hides the whole container holding both add buttons, which is what makes a view-only
        // listing.
        if (!showActionButtons) {
            LinearLayout buttonLayout = view.findViewById(R.id.buttonLayout);
            buttonLayout.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Nothing is fetched when mFolder is null, so a fragment created through newInstance without a
     * folder stays empty.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Files are refetched each time the fragment starts. Returning from a
        // subfolder or upload triggers this again through onStart.
        if (mFolder != null) {
            loadFiles();
        }
    }

    /**
     * The picked file is uploaded only after UserManager.keepSessionAlive succeeds; if it fails,
     * the error is shown and nothing is uploaded.
     */
    private void addDocument() {
        LocalFileExplore localFileExplore = new LocalFileExplore();
        localFileExplore.listener = (file -> {
            UserManager.keepSessionAlive(new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                    uploadFile(file);
                }

                @Override
                public void failure(BREDError error) {
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        });

        localFileExplore.show(getChildFragmentManager(), "1000");

    }

    /**
     * The progress overlay fills the root view until the upload ends. A success refetches the
     * files from the server rather than inserting the file locally.
     */
    private void uploadFile(File file) {
        if (mFolder != null) {

            UploadingProgressView uploadingProgressView = new UploadingProgressView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(uploadingProgressView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // The local file's own name is sent as the stored name, and the file goes into the
            // folder currently shown.
            new SafeBoxManager().uploadFile(file, file.getName(), mFolder.id, new ProgressCallback<Boolean>() {
                @Override
                public void progress(int progress) {
                    uploadingProgressView.setProgression(progress);
                }

                @Override
                public void success(Boolean result) {
                    uploadingProgressView.close();
                    loadFiles();
                }

                @Override
                public void failure(BREDError error) {
                    uploadingProgressView.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    /**
     * The dialog hands back the entered name, which goes straight to addFolder.
     */
    private void askForNewFolderName() {
        SafeBoxAddFolderDialogFragment newFragment = new SafeBoxAddFolderDialogFragment();

        newFragment.setAddFolderDialogListener((name) -> {
            addFolder(name);
        });

        newFragment.show(getChildFragmentManager(), "");
    }

    /**
     * On success the returned folder is appended to mFolder.folders, creating that list if needed.
     * It therefore shows after the existing subfolders and before the files.
     */
    private void addFolder(String name) {
        if (mFolder != null) {

            if (getActivity() != null) {
                loadingView = new LoadingView(getActivity());
                if (getView() != null) {
                    ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }

            new SafeBoxManager().createFolder(name, mFolder.id, new Callback<SafeBoxFolder>() {
                @Override
                public void success(SafeBoxFolder result) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    // A null result closes the overlay without changing the list.
                    if (result != null) {
                        if (mFolder.folders == null) {
                            mFolder.folders = new ArrayList();
                        }
                        mFolder.folders.add(result);
                        loadAdapter();
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    /**
     * The folder is deleted only when the user confirms with "Oui"; "Non" just cancels the dialog.
     */
    private void askConfirmDeleteFolder(SafeBoxFolder folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Supprimer ce dossier ?");
        builder.setMessage(folder.name).setPositiveButton("Oui", (dialog, which) -> {
            deleteFolder(folder);
        }).setNegativeButton("Non", (dialog, which) -> {
            dialog.cancel();
        });
        builder.create().show();
    }

    /**
     * The folder leaves the in-memory list only when the server returns true. A false result just
     * closes the overlay.
     */
    private void deleteFolder(SafeBoxFolder folder) {
        if (getActivity() != null) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        new SafeBoxManager().deleteFolder(folder.id, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (result) {
                    mFolder.folders.remove(folder);
                    loadAdapter();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * The item index maps to choices: 0 moves the document and 1 deletes it, with no confirmation
     * step for deletion.
     */
    private void showFileActionChoice(SafeBoxFile file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(file.name);
        List<String> choices = Arrays.asList("Déplacer le document", "Supprimer le document");
        builder.setItems(choices.toArray(new CharSequence[0]), (dialog, which) -> {
            if (which == 0) {
                askForFolderDestination(file);
            } else if (which == 1) {
                deleteFile(file);
            }
        });
        builder.create().show();
    }

    /**
     * The picker starts from the root folder that the manager derives from mFolder. Choosing the
     * folder currently shown is ignored, so no request is sent.
     */
    private void askForFolderDestination(final SafeBoxFile file) {
        if (mFolder != null) {
            SafeBoxManager manager = new SafeBoxManager();
            SafeBoxFolderExplore safeBoxFolderExplore = new SafeBoxFolderExplore();
            safeBoxFolderExplore.rootFolder = manager.getRootFolder(mFolder);
            safeBoxFolderExplore.listener = (SafeBoxFolder destinationFolder) -> {
                if (!mFolder.id.equals(destinationFolder.id)) {
                    moveFile(file, destinationFolder);
                }
            };

            safeBoxFolderExplore.show(getChildFragmentManager(), "1000");
        }
    }

    /**
     * Both in-memory lists are updated on success, so the current view drops the file without a
     * refetch.
     */
    private void moveFile(SafeBoxFile file, SafeBoxFolder destinationFolder) {
        if (getActivity() != null) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        new SafeBoxManager().moveFile(file.id, destinationFolder.id, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (loadingView != null) {
                    loadingView.close();
                }

                // The destination only gets the file if its file list has already been loaded.
                // Otherwise it will obtain the file from its own fetch.
                if (destinationFolder.files != null) {
                    destinationFolder.files.add(file);
                }
                mFolder.files.remove(file);
                loadAdapter();
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Like deleteFolder, the local list changes only when the server answers true.
     */
    private void deleteFile(SafeBoxFile file) {
        if (getActivity() != null) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        new SafeBoxManager().deleteFile(file.id, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (result) {
                    mFolder.files.remove(file);
                    loadAdapter();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Each call builds a new list, folders then files, and hands it to the adapter. The index tags
     * in getView rely on this order.
     */
    private void loadAdapter() {
        List<Object> objects = new ArrayList();
        if (mFolder != null) {
            if (mFolder.folders != null) {
                objects.addAll(mFolder.folders);
            }
            if (mFolder.files != null) {
                objects.addAll(mFolder.files);
            }
        }

        // The adapter is normally already created in onCreateView; this branch covers a call made
        // before that.
        if (folderAdapter == null) {
            folderAdapter = new FolderAdapter(this.getActivity(), objects);
        } else {
            folderAdapter.setData(objects);
        }

        // Affiche ou pas le message "no_content"
        if (getActivity() != null && getView() != null) {
            if (folderAdapter.isEmpty()) {
                if (noContentView == null) {
                    noContentView = new NoContentView(getActivity());
                    noContentView.setTitle("Pas de document");
                    ((ViewGroup) getView()).addView(noContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }

            } else {
                if (noContentView != null) {
                    ((ViewGroup) getView()).removeView(noContentView);
                    noContentView = null;
                }
            }
        }
    }

    /**
     * The download is started from an AsyncTask, so DownloadFile runs off the UI thread.
     */
    private void showFile(SafeBoxFile safeBoxFile) {
        MyAsyncTask myAsyncTask = new MyAsyncTask();
        myAsyncTask.execute(safeBoxFile);
    }

    /**
     * Only the file list is replaced by the fetch; subfolders are whatever mFolder.folders already
     * holds.
     */
    private void loadFiles() {
        if (mFolder != null && Safety.isSafeFragment(this)) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            new SafeBoxManager().retrieveFolderFiles(mFolder.id, new Callback<List<SafeBoxFile>>() {
                @Override
                public void success(List<SafeBoxFile> documents) {
                    if (loadingView != null) {
                        loadingView.close();
                    }

                    // The server list replaces any local file edits, which is why the upload path
                    // calls this method after success.
                    mFolder.files = documents;
                    loadAdapter();
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    /**
     * Holds a mixed list of SafeBoxFolder and SafeBoxFile items. Any item that is not a folder is
     * treated as a file.
     */
    public class FolderAdapter extends BaseAdapter {

        private List<Object> mData;


        /**
         * The context argument is not stored; rows are inflated through the fragment's activity.
         */
        public FolderAdapter(Context context) {
            mData = new ArrayList();
        }

        public FolderAdapter(Context context, List<Object> data) {
            mData = data;
        }


        /**
         * The list is replaced, not copied, and the ListView redraws through notifyDataSetChanged.
         */
        public void setData(List<Object> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Two view types (0 for folders, 1 for files) make the ListView recycle a row only into a
         * row of the same kind, so a recycled convertView already has the right layout.
         */
        @Override
        public int getItemViewType(int position) {
            Object object = getItem(position);
            if (object instanceof SafeBoxFolder) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object object = mData.get(position);

            // Inflation happens only when no recycled view is given; the view type keeps the
            // recycled layout matching the item.
            if (convertView == null) {
                if (object instanceof SafeBoxFolder) {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.safe_folder_item, parent, false);
                } else {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.safe_file_item, parent, false);
                }
            }

            if (object instanceof SafeBoxFolder) {
                TextView folderTitle = convertView.findViewById(R.id.textView);
                folderTitle.setText(((SafeBoxFolder) object).name);
                BredAppCompatButtonV5 paramButton = convertView.findViewById(R.id.paramButton);
                // For a folder, the list position equals its index in mFolder.folders because
                // folders come first.
                paramButton.setTag(position);
                paramButton.setOnClickListener(folderDeleteClickListener);
            } else {
                TextView fileTitle = convertView.findViewById(R.id.textView);
                fileTitle.setText(((SafeBoxFile) object).name);
                // Example: with 2 folders, the file at list position 3 gets tag 1, which is
                // mFolder.files.get(1).
                BredAppCompatButtonV5 paramButton = convertView.findViewById(R.id.paramButton);
                // Files are listed after the sub folders
                paramButton.setTag(position - (mFolder.folders != null ? mFolder.folders.size() : 0));
                paramButton.setOnClickListener(fileSettingClickListener);
            }

            return convertView;
        }
    }

    /**
     * Resolves the button's tag as an index into mFolder.folders and asks for confirmation before
     * deleting that folder.
     */
    private View.OnClickListener folderDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();

            if (mFolder != null) {

                SafeBoxFolder folder = mFolder.folders.get(position);

                askConfirmDeleteFolder(folder);
            }
        }
    };

    /**
     * Resolves the tag as an index into mFolder.files, shifted in getView by the folder count,
     * then offers move or delete.
     */
    private View.OnClickListener fileSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mFolder != null) {
                SafeBoxFile file = mFolder.files.get(position);
                showFileActionChoice(file);
            }
        }
    };

    /**
     * Takes a single file; only the first argument is downloaded.
     */
    private class MyAsyncTask extends AsyncTask<SafeBoxFile, Void, Void> {

        @Override
        protected Void doInBackground(SafeBoxFile... strings) {
            DownloadFile(strings[0]);
            return null;
        }
    }

    /**
     * The file id is appended to this path, after the configured base URL.
     */
    private static String BRED_SAFEBOX_FOLDER_FILE = "/applications/usr/file/get/";

    /**
     * Runs on the AsyncTask's background thread, so adding the overlay is posted to the UI thread.
     * It is skipped when the activity is gone or finishing.
     */
    public void DownloadFile(SafeBoxFile safeBoxFile) {
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            loadingView = new LoadingView(activity);
            activity.runOnUiThread(() -> {
                if (getView() != null) {
                    ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            });
        }


        // Example: a file with id "42" is requested from the base URL followed by
        // "/applications/usr/file/get/42".
        String url = Config.getBaseURL() + BRED_SAFEBOX_FOLDER_FILE + safeBoxFile.id;
        BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>() {
            @Override
            public void success(Object[] resultList) {
                // The raw result is read as an array: element 0 holds the file bytes and element 1
                // a String, both passed to FileDisplay with the file's name.
                FileDisplay.showInputStream(SafeFolderFragment.this.getActivity(), (byte[]) resultList[0],
                        safeBoxFile.name, (String) resultList[1]);
                Activity activity = SafeFolderFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                    });
                }
            }

            @Override
            public void failure(BREDError error) {
                // The overlay is closed on the UI thread. The error is reported only while the
                // fragment still has an activity.
                Activity activity = SafeFolderFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                    });
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

}
