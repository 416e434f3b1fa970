/*
 * Presents a list dialog for picking a file from external storage. It opens in a non-empty DCIM or
 * Pictures folder when more than one of those names is found at the root. onCreate sets up the
 * thumbnail loader and the start path, loadFileList reads the current path into fileList and the
 * adapter, and the click handler either descends, steps back through pathHistory, or hands the
 * chosen file to listener and dismisses. path, fileList, pathHistory and firstLvl are shared by
 * these steps and change together. Thumbnail loading through ImageResizer is paused, flushed and
 * closed with the fragment lifecycle.
 */
package fr.galsavio.fr.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LocalFileExplore extends DialogFragment {

    /**
     * Name of the last clicked entry, relative to path.
     */
    private String chosenFile;
    /**
     * Directory currently listed; it starts at the external storage root.
     */
    private File path = new File(Environment.getExternalStorageDirectory() + "");

    /**
     * Stack of directory names entered below the root, used to step back; it also holds the
     * auto-selected DCIM or Pictures name.
     */
    ArrayList<String> pathHistory = new ArrayList<>();

    /**
     * Set false when a name is pushed and true when the stack empties; it decides whether the back
     * entry is shown.
     */
    private Boolean firstLvl = true;

    private ImageResizer mImageResizer;

    /**
     * Entries in display order; index 0 is the back entry whenever the list is not at top level.
     */
    private List<Item> fileList;
    FileAdapter adapter;

    /**
     * Receives the picked file; when it is null, a selection only dismisses the dialog.
     */
    public OnCloseFileExploreDialogListener listener;
    public interface OnCloseFileExploreDialogListener {
        void onDialogFileSelection(File file);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
        cacheParams.setMemCacheSizePercent(0.25f);
        new ImageCache(cacheParams);

        mImageResizer = new ImageResizer(getActivity(), 50);
        mImageResizer.setLoadingImage(R.drawable.img_file);

        // Registers the cache with the activity's fragment manager, configured by the same params
        // object.
        mImageResizer.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        // Auto-descent happens only when the filter matches more than one name, so a root holding
        // only DCIM starts at the root. Example: a root with non-empty DCIM and Pictures starts in
        // DCIM; if DCIM has no visible entries, it starts in Pictures.
        if (path.exists()) {

            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return ("DCIM".equalsIgnoreCase(name)) || ("Pictures".equalsIgnoreCase(name));
                }
            };

            if (path.list(fileFilter) != null) {
                List<String> dirs = Arrays.asList(path.list(fileFilter));
                if (dirs.size() > 1) {
                    // Tries to find DCIM directory
                    String directoryToGo = null;
                    if (dirs.contains("DCIM")) {
                        File tmp = new File(path + "/DCIM");

                        // visibleFilesFilter is already set here because field initializers run
                        // before onCreate.
                        if (tmp.isDirectory() && tmp.list(visibleFilesFilter) != null && tmp.list(visibleFilesFilter).length > 0) {
                            directoryToGo = "DCIM";
                        }
                    }

                    // Finds Pictures directory
                    if (directoryToGo == null && dirs.contains("Pictures")) {
                        File tmp = new File(path + "/Pictures");

                        if (tmp.isDirectory() && tmp.list(visibleFilesFilter) != null && tmp.list(visibleFilesFilter).length > 0) {
                            directoryToGo = "Pictures";
                        }
                    }

                    if (directoryToGo != null) {
                        File tmp = new File(path + "/" + directoryToGo);
                        // Pushing the name lets the back entry strip it and return to the root.
                        firstLvl = false;
                        pathHistory.add(directoryToGo);
                        path = new File(tmp + "");
                    }

                }
            }
        }

        // Fills fileList and creates the adapter before onCreateDialog, which reads both.
        loadFileList();

        Log.d("F_PATH", path.getAbsolutePath());
    }



    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the thumbnail work that onPause told to exit early, then redraws the rows.
        mImageResizer.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any fling pause, asks pending loads to exit early, then flushes the cache.
        mImageResizer.setPauseWork(false);
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache that was registered in onCreate.
        mImageResizer.closeCache();
    }


    /**
     * Accepts visible files and directories only
     */
    private FilenameFilter visibleFilesFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            // Rejects hidden entries and anything that is neither a regular file nor a directory.
            return (file.isFile() || file.isDirectory()) && !file.isHidden();
        }
    };


    /**
     * First creating directory element and then mark its icon if it is file or folder
     */
    private void loadFileList() {
        // Rebuilds fileList from path and pushes it into the adapter, so callers set path first.
        // mkdirs creates a missing directory so listing can proceed; a SecurityException is only
        // logged.
        try {
            path.mkdirs();
        } catch (SecurityException e) {
            Log.e("F_PATH", "unable to write on the sd card ");
        }
        // check whether path exists
        if (path.exists()) {

            File[] files = path.listFiles(visibleFilesFilter);

            // Sorts by lastModified, newest first; entries with equal times keep their listed
            // order because the object sort is stable.
            if (files != null && files.length > 1) {
                // Sorts from most recent to older
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        if (file1.lastModified() > file2.lastModified()) {
                            return -1;
                        } else if (file1.lastModified() < file2.lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }

            fileList = new ArrayList<Item>();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // fill array with values
                    fileList.add(new Item(files[i].getName(), R.drawable.img_file));

                    // set icon based on whether it is a file or folder
                    if (files[i].isDirectory()) {
                        // fileList.get(i) lines up with files[i] only because the back entry is
                        // inserted after this loop.
                        fileList.get(i).icon = R.drawable.img_folder;
                        Log.d("DIRECTORY", fileList.get(i).file);
                    } else {
                        Log.d("FILE", fileList.get(i).file);
                    }
                }
            }

            if (!firstLvl) {
                // Inserted at index 0, so click positions and adapter rows both include it.
                fileList.add(0, new Item("Précedent", R.drawable.img_arrow_left));
            }

            Log.d("FILE", "Files finish");

        } else {
            Log.e("F_PATH", "path does not exist");
        }

        // The adapter is created once; later calls clear and refill it, and each step notifies the
        // ListView.
        if (adapter == null) {
            adapter = new FileAdapter(getActivity());
            adapter.addItems(fileList);
        } else {
            Log.d("FILE", "Will add !");
            adapter.clear();
            adapter.addItems(fileList);
            Log.d("FILE", "All added !");
        }
    }

    /**
     * This is a dialog builder for choosing a file
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setCancelable(false);

        // Returns a bare dialog with no list when loading produced no entries.
        if (fileList == null) {
            Log.e("F_PATH", "No files loaded");
            return builder.create();
        }

        builder.setTitle("Choisissez un fichier");


        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Work is paused during a fling only below Honeycomb; any other scroll state
                // resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        mImageResizer.setPauseWork(true);
                    }
                } else {
                    mImageResizer.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int which, long id) {
                // which indexes fileList, including the back entry at 0.
                chosenFile = fileList.get(which).file;
                File sel = new File(path + "/" + chosenFile);

                // if selected file is a directory
                if (sel.isDirectory()) {

                    firstLvl = false;

                    // Adds chosen directory to list
                    pathHistory.add(chosenFile);
                    fileList = null;
                    path = new File(sel + "");

                    loadFileList();

                    Log.d("F_PATH", path.getAbsolutePath());

                } else if (((chosenFile.equalsIgnoreCase("précedent")) && (!sel.exists()))) {
                    // Present directory removed from list
                    String s = pathHistory.remove(pathHistory.size() - 1);
                    // Cuts path at the last occurrence of the popped name. Example:
                    // /sdcard/DCIM/Camera with Camera popped gives /sdcard/DCIM/, whose trailing
                    // slash File drops. The !sel.exists() test stops a real entry named like the
                    // back label from taking this branch.
                    path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                    fileList = null;

                    // if we are back to base dir ( firstLvl = true )
                    if (pathHistory.isEmpty()) {
                        firstLvl = true;
                    }
                    loadFileList();

                    Log.d("F_PATH", path.getAbsolutePath());
                } else {
                    // Callback returning selected file
                    if (LocalFileExplore.this.listener != null) {
                        // Passes the File built from path and the name; the dialog closes whether
                        // or not a listener is set.
                        listener.onDialogFileSelection(sel);
                    }
                    dismiss();
                }
            }
        });


        builder.setView(listView);
        return builder.show();
    }


    /**
     * File list entry with its icon
     */
    private class Item {
        /**
         * Display name, which is also the entry's name inside path.
         */
        public String file;
        /**
         * Drawable resource id for the row icon.
         */
        public int icon;

        public Item(String file, Integer icon) {
            this.file = file;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return file;
        }
    }


    /**
     * Holds its own list in mData, while getView reads icons from fileList by position; the two
     * line up after each loadFileList.
     */
    private class FileAdapter extends BaseAdapter {

        private ArrayList<Item> mData = new ArrayList<Item>();
        private LayoutInflater inflater;

        public FileAdapter(Context context) {
            if (context != null) {
                inflater = LayoutInflater.from( context );
            }
        }

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        public void addItems(List<Item> items) {
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Item getItem(int position) {
            return mData.get( position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Item item = getItem( position );

            if (convertView == null) {
                convertView = inflater.inflate( R.layout.view_file_item, parent, false );
            }

            // Recycled rows are reset to white before reuse.
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            TextView textView = convertView.findViewById( android.R.id.text1 );
            ImageView thumbImage = convertView.findViewById(R.id.thumbImage);
            textView.setText( item.file );
            Log.d("FILE", "View "+thumbImage+" position "+position);
            // The icon acts as a placeholder; only for existing regular files is loadImage then
            // called with the full path, which is also stored as the view's tag.
            thumbImage.setImageResource(fileList.get(position).icon);

            File tmp = new File( path + "/" + item.file );
            thumbImage.setTag(path + "/" + item.file);

            if (tmp.exists() && tmp.isFile()) {
                mImageResizer.loadImage(path + "/" + item.file, thumbImage);
            }

            return convertView;
        }
    }
}
