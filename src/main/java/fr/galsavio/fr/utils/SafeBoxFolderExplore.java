/*
 * Browses a folder tree as a stack of open folders: the last entry is the one listed and chosen. A
 * tap on a child pushes it, and a tap on ".." pops back. rootFolder and listener are read from the
 * public fields, so they must be set before the dialog is created.
 */
package fr.galsavio.fr.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a safe box folder under rootFolder: a tap on a folder opens it, the button
 * chooses the folder shown.
 */
public class SafeBoxFolderExplore extends DialogFragment {

    public interface SafeBoxFolderExploreListener {
        void onChooseFolder(SafeBoxFolder folder);
    }

    private static final String PARENT = "..";

    public SafeBoxFolder rootFolder;
    public SafeBoxFolderExploreListener listener;

    private final List<SafeBoxFolder> path = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Below the root, row 0 is "..", so child rows are shifted by one: with path [root,
            // A], row 2 opens A.folders.get(1).
            if (path.size() > 1 && position == 0) {
                path.remove(path.size() - 1);
            } else {
                path.add(current().folders.get(path.size() > 1 ? position - 1 : position));
            }
            refresh();
        });
        dialog = new AlertDialog.Builder(requireContext()).setView(list)
                .setPositiveButton("Choisir ce dossier", (d, which) -> {
                    // With no rootFolder, current() is null and that null is what the listener
                    // receives.
                    if (listener != null) listener.onChooseFolder(current());
                })
                .setNegativeButton("Annuler", null).create();
        // Restarts from rootFolder each time the dialog is created. This runs after adapter and
        // dialog exist because refresh uses both.
        path.clear();
        if (rootFolder != null) path.add(rootFolder);
        refresh();
        return dialog;
    }

    private SafeBoxFolder current() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private void refresh() {
        SafeBoxFolder folder = current();
        adapter.clear();
        // With no folder on the path, the list stays empty and the title is left unset.
        if (folder == null) return;
        dialog.setTitle(folder.name);
        if (path.size() > 1) adapter.add(PARENT);
        if (folder.folders != null) {
            for (SafeBoxFolder child : folder.folders) adapter.add(child.name);
        }
    }
}
