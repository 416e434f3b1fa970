/*
 * An activity that shows a list dialog for browsing external storage, starting at its root.
 * loadFileList rebuilds fileList and adapter from path, and every move rebuilds the dialog with
 * removeDialog and then showDialog. pathHistory records each entered directory name so that "Up"
 * can strip the last one from path. Picking a file only stores its name in chosenFile.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import fr.galsavio.fr.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExploreOld extends Activity {

	ListAdapter adapter;
	private Item[] fileList;
	private File path = new File(Environment.getExternalStorageDirectory() + "");
	private String chosenFile;
	ArrayList<String> pathHistory = new ArrayList<>();
	/**
	 * This becomes false once inside a subdirectory, which makes loadFileList add the "Up" row at
	 * index 0.
	 */
	private Boolean firstLvl = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFileList();
		showDialog(1000);
		Log.d("F_PATH", path.getAbsolutePath());

	}

	private void loadFileList() {
		try {
			// mkdirs does nothing on an existing directory; a SecurityException is only logged.
			path.mkdirs();
		} catch (SecurityException e) {
			Log.e("F_PATH", "unable to write on the sd card ");
		}

		if (path.exists()) {
			FilenameFilter filter = (dir, filename) -> {
				File sel = new File(dir, filename);
				return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();
			};
			// The filter keeps every entry that is not hidden; list returns null on an I/O error,
			// and that case becomes an empty list.
			String[] fList = path.list(filter);
			if (fList == null) {
				fList = new String[0];
			}
			fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				fileList[i] = new Item(fList[i], R.drawable.img_file);

				if (new File(path, fList[i]).isDirectory()) {
					fileList[i].icon = R.drawable.img_folder;
					Log.d("DIRECTORY", fileList[i].file);
				} else {
					Log.d("FILE", fileList[i].file);
				}
			}
			// Shifts the entries down by one so that index 0 holds the synthetic Up row, which the
			// click handler expects.
			if (!firstLvl) {
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.img_folder);
				fileList = temp;
			}
		} else {
			Log.e("F_PATH", "path does not exist");
		}

		adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = v.findViewById(android.R.id.text1);

				// put the image on the text view
				tv.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);

				// Converts 5 dp to pixels with rounding; at density 2.0 this gives (int) 10.5 =
				// 10.
				tv.setCompoundDrawablePadding(
						(int) (5 * getResources().getDisplayMetrics().density + 0.5f));
				return v;
			}
		};

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// With nothing loaded, an empty dialog is returned instead of the list.
		if (fileList == null) {
			Log.e("F_PATH", "No files loaded");
			return builder.create();
		}

		switch (id) {
			case 1000:
				builder.setTitle("Choose your file");
				builder.setAdapter(adapter , (dialog1 , which) -> {
					chosenFile = fileList[which].file;
					// A real directory is entered; any other row counts as Up only if its name is
					// "up" ignoring case and no such entry exists, so a real file named Up is not
					// taken for it.
					File sel = new File(path + "/" + chosenFile);
					if (sel.isDirectory()) {
						firstLvl = false;

						// Adds chosen directory to list
						pathHistory.add(chosenFile);
						fileList = null;
						path = new File(sel + "");
						loadFileList();
						removeDialog(1000);
						showDialog(1000);
						Log.d("F_PATH", path.getAbsolutePath());
					}

					// Navigate up to the previous directory
					else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {

						// Cuts path at the last occurrence of the popped name, so "/sdcard/Docs"
						// minus "Docs" gives "/sdcard/", which File normalizes.
						String s = pathHistory.remove(pathHistory.size() - 1);
						path = new File(path.toString().substring(0,
								path.toString().lastIndexOf(s)));
						fileList = null;
						if (pathHistory.isEmpty()) {
							firstLvl = true;
						}
						loadFileList();
						removeDialog(1000);
						showDialog(1000);
						Log.d("F_PATH", path.getAbsolutePath());
					}
				});
				break;

		}
		// builder.show() displays the dialog before returning it to showDialog.
		dialog = builder.show();
		return dialog;
	}

	private class Item {
		public String file;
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

}
