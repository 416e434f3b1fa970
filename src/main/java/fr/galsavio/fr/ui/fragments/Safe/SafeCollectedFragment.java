/*
 * Shows the contents of a collected safe-box folder in one ListView with two tabs: documents,
 * listing the folder's subfolders then its files, and providers, listing retrievers loaded from
 * the server. Both tabs share one ListAdapter, and the isFacturier flag records which tab is
 * active so that server callbacks arriving later only rebuild the list when their tab is shown.
 * Tapping rows downloads and opens a file, opens a subfolder or opens a provider for editing, and
 * per-row buttons lead to confirm dialogs that move or delete files and delete folders through
 * SafeBoxManager. Every network action shows a LoadingView overlay on the root view and reports
 * failures through the hosting BREDActivity's error manager.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.Safe.SafeBoxFile;
import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;
import fr.galsavio.fr.data.models.Safe.SafeBoxRetriever;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.TabFragment;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.SafeBoxFolderExplore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SafeCollectedFragment extends TabFragment
{
    /**
     * Path placed between Config.getBaseURL() and a file id to build the download URL, e.g. file
     * id 42 gives the base URL followed by /applications/usr/file/get/42.
     */
    private static String BRED_SAFEBOX_FOLDER_FILE = "/applications/usr/file/get/";
    /**
     * Folder whose subfolders and files fill the documents tab; it is read by loadFiles during
     * onCreateView, so it must be assigned before the view is created or no files are requested.
     */
    public SafeBoxFolder collectedFolder ;
    /**
     * Providers from the last successful retrieveRetrievers call; null until then, which
     * loadAdapterWithRetrievers treats as an empty list.
     */
    private List<SafeBoxRetriever> retrievers ;
    /**
     * Single adapter shared by both tabs; switching tabs replaces its data rather than creating a
     * new adapter.
     */
    private ListAdapter adapter ;
    /**
     * Overlay shared by the download task, moveFile and deleteFile; each of these replaces the
     * reference, so a callback closes whichever overlay was created last.
     */
    private LoadingView loadingView ;
    private AppCompatButton documentButton ;
    private AppCompatButton facturierButton ;
    /**
     * False by default, so the documents tab is the one shown first; the item click listener,
     * onStart and the load callbacks all branch on it.
     */
    private boolean isFacturier ;
    private LinearLayout buttonLayout ;
    /**
     * Empty-state view added over the root view only while the adapter is empty; null whenever it
     * is not on screen.
     */
    private NoContentView noContentView ;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

            // In the providers tab the adapter holds only the retrievers list in its original
            // order, so the position indexes retrievers directly.
            if(isFacturier)
            {
                SafeBoxRetriever retriever = retrievers.get(position);
                SafeBoxFacturierEditFragment safeBoxFacturierFragment = new SafeBoxFacturierEditFragment();
                safeBoxFacturierFragment.retriever = retriever ;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Added to the back stack so the back button returns to this list after editing.
                transaction.addToBackStack("Edition du collecteur");
                transaction.replace(R.id.content_frame, safeBoxFacturierFragment);
                transaction.commit();
            }
            else
            {
                // In the documents tab items are folders followed by files, so the item's type
                // decides between downloading and opening.
                Object object = adapter.getItem(position);

                if(object instanceof SafeBoxFile)
                {
                    SafeBoxFile file = (SafeBoxFile) object ;
                    MyAsyncTask myAsyncTask = new MyAsyncTask() ;
                    myAsyncTask.execute(file) ;
                }
                else if(object instanceof SafeBoxFolder)
                {
                    SafeBoxFolder folder = (SafeBoxFolder) object ;
                    SafeFolderFragment fragment = new SafeFolderFragment() ;
                    fragment.mFolder = folder ;
                    // The subfolder screen is opened without its action buttons.
                    fragment.showActionButtons = false ;
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("Sous dossier");
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
            }
        }
    };
    /**
     * Takes no arguments; collectedFolder has to be set on the returned instance before it is
     * shown.
     */
    public static SafeCollectedFragment newInstance()
    {
        return new SafeCollectedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each time the view is created the files and providers are requested again, while the tab
        // flag keeps its value.
        View rootView = inflater.inflate(R.layout.fragment_safe_collected_home, container, false);
        documentButton = rootView.findViewById(R.id.documentsButton) ;
        documentButton.setOnClickListener(v -> {
            showDocuments() ;
            // The active tab's button is coloured blue and the other grey; the showing method runs
            // first so the list changes before the colours.
            documentButton.setTextColor(ContextCompat.getColor(getContext(), R.color.bred_blue));
            facturierButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
        });
        facturierButton = rootView.findViewById(R.id.facturierButton) ;
        facturierButton.setOnClickListener(view -> {
            showFacturiers() ;
            documentButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
            facturierButton.setTextColor(ContextCompat.getColor(getContext(), R.color.bred_blue));
        });

        buttonLayout = rootView.findViewById(R.id.buttonLayout) ;
        AppCompatButton addFolderButton = rootView.findViewById(R.id.addFolderButton);
        addFolderButton.setOnClickListener(view -> askForNewFolderName());
        AppCompatButton addFacturierButton = rootView.findViewById(R.id.addFacturierButton) ;
        addFacturierButton.setOnClickListener(view -> addFacturier());
        // Created with an empty list so the ListView has an adapter before any data arrives.
        adapter = new ListAdapter(null) ;
        ListView listView = rootView.findViewById(R.id.listView) ;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Both requests run independently; whichever finishes first only fills the list if its tab
        // is the active one.
        loadFiles();
        loadRetreivers();
        return rootView ;
    }

    /**
     * Rebuilds the list from cached data whenever the fragment starts, such as when returning from
     * a pushed fragment, and in the providers tab shows the add buttons again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if(isFacturier)
        {
            loadAdapterWithRetrievers();
            buttonLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            loadAdapterWithDocuments();
        }
    }
    /**
     * The add-folder and add-provider buttons live in buttonLayout, which is only visible on the
     * providers tab.
     */
    private void showDocuments()
    {
        buttonLayout.setVisibility(View.GONE);
        loadAdapterWithDocuments();
        isFacturier = false ;
    }
    private void showFacturiers()
    {
        buttonLayout.setVisibility(View.VISIBLE);
        loadAdapterWithRetrievers();
        isFacturier = true ;
    }

    /**
     * The dialog reports the entered name back through the listener, which starts the server call.
     */
    private void askForNewFolderName()
    {
        SafeBoxAddFolderDialogFragment fragment = new SafeBoxAddFolderDialogFragment() ;
        fragment.setAddFolderDialogListener((name) -> addFolder(name));
        fragment.show(getChildFragmentManager(), "");
    }
    /**
     * Does nothing without a collected folder id; on success the new folder is added to the cached
     * folders list, which appears on the next documents rebuild, e.g. from onStart or a tab
     * switch.
     */
    private void addFolder(String name)
    {
        if(collectedFolder!=null && collectedFolder.id!=null)
        {
            // A local overlay separate from the loadingView field, so it cannot be replaced by a
            // download or move running at the same time.
            LoadingView loadingView = new LoadingView(getActivity()) ;
            if(getView()!=null)
            {
                ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            SafeBoxManager manager = new SafeBoxManager() ;
            manager.createFolder(name, collectedFolder.id, new Callback<SafeBoxFolder>()
            {
                @Override
                public void success(SafeBoxFolder folder)
                {
                    loadingView.close();
                    // A null folder in a successful response adds nothing.
                    if(folder!=null)
                    {
                        if(collectedFolder.folders == null)
                        {
                            collectedFolder.folders = new ArrayList<>();
                        }
                        collectedFolder.folders.add(folder);
                    }
                }

                @Override
                public void failure(BREDError error)
                {
                    loadingView.close();
                    if(getActivity()!=null)
                    {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }
    /**
     * Called from the delete confirm dialog; the folder is only removed locally when the server
     * answers true.
     */
    private void deleteFolder(SafeBoxFolder folder)
    {
        if(folder!=null && folder.id!=null)
        {
            LoadingView loadingView = new LoadingView(getActivity()) ;
            if(getView()!=null)
            {
                ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            SafeBoxManager manager = new SafeBoxManager() ;
            manager.deleteFolder(folder.id, new Callback<Boolean>()
            {
                @Override
                public void success(Boolean aBoolean)
                {
                    loadingView.close();
                    if(aBoolean)
                    {
                        collectedFolder.folders.remove(folder);
                        // Rebuilds the documents list so later rows and their position tags shift
                        // up by one.
                        loadAdapterWithDocuments();
                    }
                }

                @Override
                public void failure(BREDError error)
                {
                    loadingView.close();
                    if(getActivity()!=null)
                    {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }
    /**
     * Requests the collected folder's files; nothing is requested when collectedFolder is null.
     */
    private void loadFiles()
    {
        if(collectedFolder!=null)
        {
            SafeBoxManager manager = new SafeBoxManager() ;
            manager.retrieveFolderFiles(collectedFolder.id, new Callback<List<SafeBoxFile>>()
            {
                @Override
                public void success(List<SafeBoxFile> files)
                {
                    // The cached files list is replaced even when the providers tab is shown, so
                    // switching back to documents shows the new files.
                    collectedFolder.files = files ;
                    if(!isFacturier)
                    {
                        loadAdapterWithDocuments();
                    }
                }

                @Override
                public void failure(BREDError error)
                {
                    if(getActivity()!=null)
                    {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }
    /**
     * Requests the provider list without any folder, so it runs regardless of collectedFolder.
     */
    private void loadRetreivers()
    {
        SafeBoxManager manager = new SafeBoxManager() ;
        manager.retrieveRetrievers(new Callback<List<SafeBoxRetriever>>()
        {
            @Override
            public void success(List<SafeBoxRetriever> safeBoxRetrievers)
            {
                // Cached even when the documents tab is shown so that showFacturiers can display
                // it without another request.
                retrievers = safeBoxRetrievers ;
                if(isFacturier)
                {
                    loadAdapterWithRetrievers();
                }
            }

            @Override
            public void failure(BREDError error)
            {
                if(getActivity()!=null)
                {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
    /**
     * Builds the documents list with all folders first and then all files; the position tags set
     * in getView and folderDeleteClickListener rely on this order.
     */
    private void loadAdapterWithDocuments()
    {
        List<Object> items = new ArrayList<>();
        if(collectedFolder!=null)
        {
            if(collectedFolder.folders!=null)
            {
                items.addAll(collectedFolder.folders) ;
            }
            if(collectedFolder.files!=null)
            {
                items.addAll(collectedFolder.files);
            }
        }
        // The adapter normally exists from onCreateView; setData copies into its existing list so
        // the ListView keeps the same adapter.
        if(adapter==null)
        {
            adapter = new ListAdapter(items);
        }
        else
        {
            adapter.setData(items);
        }

        // Without an activity the data is still updated but the empty-state view is left
        // untouched, since creating one needs a context.
        if(getActivity()!=null)
        {
            if(adapter.isEmpty())
            {
                // Created and attached once; later empty states only change its title.
                if(noContentView==null)
                {
                    noContentView = new NoContentView(getActivity()) ;
                    if(getView()!=null)
                    {
                        ((ViewGroup)getView()).addView(noContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
                noContentView.setTitle("Pas de document");
            }
            else
            {
                // Removed from the root view and dropped so that a later empty state creates and
                // attaches a fresh one.
                if(noContentView!=null)
                {
                    if(getView()!=null)
                    {
                        ((ViewGroup)getView()).removeView(noContentView);
                    }
                    noContentView = null ;
                }
            }
        }

    }

    /**
     * Same flow as the documents version but with only the cached retrievers and a different
     * empty-state title.
     */
    private void loadAdapterWithRetrievers()
    {
        List<Object> items = new ArrayList<>() ;
        if(retrievers!=null)
        {
            items.addAll(retrievers);
        }

        if(adapter==null)
        {
            adapter = new ListAdapter(items);
        }
        else
        {
            adapter.setData(items);
        }

        if(getActivity()!=null)
        {
            if(adapter.isEmpty())
            {
                if(noContentView==null)
                {
                    noContentView = new NoContentView(getActivity()) ;
                    if(getView()!=null)
                    {
                        ((ViewGroup)getView()).addView(noContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
                noContentView.setTitle("Pas de fournisseur");
            }
            else
            {
                if(noContentView!=null)
                {
                    if(getView()!=null)
                    {
                        ((ViewGroup)getView()).removeView(noContentView);
                    }
                    noContentView = null ;
                }
            }
        }
    }

    /**
     * Starts the add-provider flow on its first step, keyed on the back stack by that fragment's
     * own keyword.
     */
    private void addFacturier()
    {
        SafeBoxFacturierStep1Fragment fragment = new SafeBoxFacturierStep1Fragment() ;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(SafeBoxFacturierStep1Fragment.BACK_STACK_KEYWORD);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Downloads one file and opens it; the file is passed as the single execute argument and read
     * as element zero.
     */
    private class MyAsyncTask extends AsyncTask<SafeBoxFile, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.e("DEBUG", "onPreExecute download file") ;
            // If the fragment is already detached no overlay is created, so the later callbacks
            // find loadingView unchanged and may close an older overlay.
            Activity activity = getActivity() ;
            if(activity != null)
            {
                loadingView = new LoadingView(activity);
                activity.runOnUiThread(() ->
                {
                    if(getView()!=null)
                    {
                        ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(SafeBoxFile... safeBoxFiles)
        {
            Log.e("DEBUG", "doInBackground download file") ;
            SafeBoxFile file = safeBoxFiles[0] ;
            String baseUrl = Config.getBaseURL() ;
            // E.g. a file id of 42 is appended directly after the trailing slash of the path
            // constant.
            String url = baseUrl + BRED_SAFEBOX_FOLDER_FILE + file.id ;
            BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>()
            {
                @Override
                public void success(Object[] objects)
                {
                    if(getActivity()!=null)
                    {
                        // The overlay is closed through runOnUiThread so it happens on the main
                        // thread whichever thread delivers the callback.
                        getActivity().runOnUiThread(() ->
                        {
                            if(loadingView!=null)
                            {
                                loadingView.close();
                            }
                        });
                        // The file is not shown when the activity is finishing.
                        if(!getActivity().isFinishing())
                        {
                            // The response array carries the bytes at index 0 and a String at
                            // index 1, handed to FileDisplay together with the file's name.
                            FileDisplay.showInputStream(getActivity(), (byte[]) objects[0], file.name,  (String) objects[1]);
                        }
                    }
                }

                @Override
                public void failure(BREDError error)
                {
                    if(getActivity()!=null)
                    {
                        getActivity().runOnUiThread(() ->
                        {
                                    if(loadingView!=null)
                                    {
                                        loadingView.close();
                                    }
                                });
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
            // Completion is handled entirely in the callback; onPostExecute is not overridden, so
            // the null result is unused.
            return null;
        }
    }
    /**
     * The dialog shows the folder name as its message and only the positive button leads to
     * deleteFolder.
     */
    private void askConfirmDeleteFolder(SafeBoxFolder folder)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Supprimer ce dossier ?") ;
        builder.setMessage(folder.name)
                .setPositiveButton("Oui", (dialog, which) -> deleteFolder(folder))
                .setNegativeButton("Non", (dialog, which) -> dialog.cancel());
        builder.create().show() ;

    }
    private void showFileActionChoice(SafeBoxFile file)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(file.name) ;
        // The index passed to the listener follows the order of these two labels: 0 moves the file
        // and 1 deletes it.
        builder.setItems(Arrays.asList(new String[]{"Déplacer le document", "Supprimer le document"}).toArray(new CharSequence[0]), (dialog, which) ->
        {
            if(which==0)
            {
               askForFolderDestination(file);
            }
            else if(which==1)
            {
                deleteFile(file);
            }
        });
        builder.create().show() ;
    }

    /**
     * Shows the overlay, asks the server to move the file and, on success, updates both cached
     * lists before rebuilding the active tab.
     */
    private void moveFile(SafeBoxFile file, SafeBoxFolder destinationFolder)
    {
        if(getActivity()!=null)
        {
            loadingView = new LoadingView(getActivity()) ;
            if(getView()!=null)
            {
                ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        SafeBoxManager manager = new SafeBoxManager() ;
        manager.moveFile(file.id, destinationFolder.id, new Callback<Boolean>()
        {
            @Override
            public void success(Boolean aBoolean)
            {
                if(loadingView!=null)
                {
                    loadingView.close();
                }
                // The destination's files are only updated when that folder already holds a loaded
                // files list.
                if(destinationFolder.files!=null)
                {
                    destinationFolder.files.add(file);
                }
                collectedFolder.files.remove(file);

                if(isFacturier)
                {
                    loadAdapterWithRetrievers();
                    buttonLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    loadAdapterWithDocuments();
                }
            }

            @Override
            public void failure(BREDError error)
            {
                if(loadingView!=null)
                {
                    loadingView.close();
                }
                if(getActivity()!=null)
                {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
    /**
     * The file is removed from the cached list only when the server answers true; the active tab
     * is then rebuilt.
     */
    private void deleteFile(SafeBoxFile file)
    {
        if(getActivity()!=null)
        {
            loadingView = new LoadingView(getActivity()) ;
            if(getView()!=null)
            {
                ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        SafeBoxManager manager = new SafeBoxManager() ;
        manager.deleteFile(file.id, new Callback<Boolean>()
        {
            @Override
            public void success(Boolean aBoolean)
            {
                if(loadingView!=null)
                {
                    loadingView.close();
                }
                if(aBoolean)
                {
                    collectedFolder.files.remove(file);
                    if(isFacturier)
                    {
                        loadAdapterWithRetrievers();
                        buttonLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        loadAdapterWithDocuments();
                    }
                }
            }

            @Override
            public void failure(BREDError error)
            {
                if(loadingView!=null)
                {
                    loadingView.close();
                }
                if(getActivity()!=null)
                {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
    /**
     * Opens a folder picker rooted at the root folder SafeBoxManager derives from the collected
     * folder, so any folder in the tree can be chosen.
     */
    private void askForFolderDestination(SafeBoxFile file)
    {
        if(collectedFolder!=null)
        {
            SafeBoxManager manager = new SafeBoxManager() ;
            SafeBoxFolderExplore fragment = new SafeBoxFolderExplore() ;
            fragment.rootFolder = manager.getRootFolder(collectedFolder) ;
            fragment.listener = (folder) ->
            {
                // Only move when a different folder than the current one is chosen
                if(!this.collectedFolder.id.equals(folder.id))
                {
                    moveFile(file, folder);
                }
            };
            fragment.show(getChildFragmentManager(), "1000");
        }
    }

    /**
     * Attached to each file row's parameter button; the button's tag is set in getView.
     */
    private View.OnClickListener fileSettingClickListener = (view) ->
            {
                    int position = (int)view.getTag() ;
                    if(collectedFolder!=null)
                    {
                        // The tag is the adapter position, where folders come before files
                        SafeBoxFile file = (SafeBoxFile) adapter.getItem(position) ;
                        showFileActionChoice(file);
                    }
            };
    /**
     * Attached to each folder row's parameter button; because folders come first in the documents
     * list, the adapter position equals the index in collectedFolder.folders.
     */
    private View.OnClickListener folderDeleteClickListener = (view) ->
            {
                    int position = (int)view.getTag() ;
                    if(collectedFolder!=null)
                    {
                        SafeBoxFolder folder = collectedFolder.folders.get(position) ;
                        askConfirmDeleteFolder(folder);
                    }
            };
    /**
     * Holds a mixed list of folders, files and retrievers and picks a row layout from each item's
     * runtime type.
     */
    public class ListAdapter extends BaseAdapter
    {
        private List<Object> mData ;
        /**
         * A null argument gives an empty list; otherwise the given list is used as the backing
         * store itself.
         */
        public ListAdapter(List<Object> data)
        {
            if(data==null)
            {
                mData = new ArrayList<>() ;
            }
            else
            {
                mData = data ;
            }
        }
        /**
         * Clears and refills the existing backing list, then notifies the ListView; a null
         * argument leaves the adapter empty.
         */
        public void setData(List<Object> data)
        {
            mData.clear();
            if(data!=null)
            {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, so an id changes whenever rows above it are added or
            // removed.
            return position ;
        }
        @Override
        public int getViewTypeCount()
        {
            // One view type per layout: folder 0, file 1, provider 2, so a recycled row always has
            // the layout its item needs.
            return 3 ;
        }
        @Override
        public int getItemViewType(int position)
        {
            Object object = mData.get(position);
            if(object instanceof SafeBoxFolder)
            {
                return 0 ;
            }
            else if(object instanceof SafeBoxFile)
            {
                return 1 ;
            }
            else // SafeBoxRetriever
            {
                return 2 ;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object object = mData.get(position);
            // Only a new row is inflated from the item's type; a recycled convertView already
            // matches that type through getItemViewType.
            if(convertView == null)
            {
                if(object instanceof SafeBoxFolder)
                {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.safe_folder_item, parent, false);
                }
                else if(object instanceof SafeBoxFile)
                {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.safe_file_item, parent, false);
                }
                else // SafeBoxRetriever
                {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.safe_facturier_item, parent, false);
                }
            }
            if(object instanceof SafeBoxFolder)
            {
                SafeBoxFolder folder = (SafeBoxFolder) object ;
                ((TextView)convertView.findViewById(R.id.textView)).setText(folder.name);
                Button paramButton =  (BredAppCompatButtonV5) convertView.findViewById(R.id.paramButton);
                // The position is stored on the button because the shared click listeners receive
                // only the view, and it is reset on every bind so recycled rows point at their
                // current item.
                paramButton.setTag(position);
                paramButton.setOnClickListener(folderDeleteClickListener);
            }
            else if(object instanceof SafeBoxFile)
            {
                SafeBoxFile file = (SafeBoxFile) object ;
                ((TextView)convertView.findViewById(R.id.textView)).setText(file.name);
                Button paramButton =  (BredAppCompatButtonV5) convertView.findViewById(R.id.paramButton);
                paramButton.setTag(position);
                paramButton.setOnClickListener(fileSettingClickListener);
            }
            else // SafeBoxRetriever
            {
                SafeBoxRetriever retriever = (SafeBoxRetriever) object ;
                TextView titleTextView = convertView.findViewById(R.id.titleTextView) ;
                // The provider's label is shown when present, otherwise its provider name.
                if(retriever.label!=null)
                {
                    titleTextView.setText(retriever.label);
                }
                else
                {
                    titleTextView.setText(retriever.providerName);
                }
            }
            return convertView ;
        }
    }
}
