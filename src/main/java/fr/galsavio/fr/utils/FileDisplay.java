/*
 * Writes raw byte arrays into a fixed subdirectory of the app cache and passes them on in one of
 * three ways: as a FileProvider content URI, as an ACTION_VIEW intent to an external app, or as a
 * File given to a PdfViewerListener. Each writer first empties that subdirectory, so only the
 * newest file survives, and a URI or File from an earlier call may point at a deleted file.
 * saveAndShowInputStream uses fileExt to pick the extension and MIME type together, from the name
 * and the given MIME type. URL, I/O and security errors are logged and swallowed, so callers get
 * null or no callback instead of an exception.
 */
package fr.galsavio.fr.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

public class FileDisplay {

	/**
	 * Delegates to saveAndShowInputStream, which uses the FragmentActivity only as its Context.
	 */
	public static void showInputStream(FragmentActivity activity, byte[] inputStream, String fileResponseName, String fileMimetype) {
		saveAndShowInputStream(activity, inputStream, fileResponseName, fileMimetype);
	}

	/**
	 * Saves the bytes as the name with all spaces removed, a dot and fileExtension, so "My doc"
	 * with "pdf" gives "Mydoc.pdf", and returns its content URI; returns null when any caught
	 * exception occurs.
	 */
	public static Uri getUriFromByte(Context context, byte[] inputStream, String fileResponseName, String fileExtension) {
		try {
			File directory = new File(context.getCacheDir(), "bred_tmp");
			// The mkdir result is ignored; if the directory is missing, the FileOutputStream below
			// throws an IOException and null is returned.
			directory.mkdir();

			// Delete older files
			try {
				// listFiles returns null for a missing or unreadable directory; the resulting
				// NullPointerException is swallowed so the write still runs.
				for (File tmpFile : directory.listFiles()) {
					tmpFile.delete();
				}
			} catch (Exception ignored) {
			}

			// Write file
			fileResponseName = fileResponseName.replace(" ", "") + "." + fileExtension;

			File tmpFile = new File(directory, fileResponseName);
			@SuppressWarnings("resource")
			FileOutputStream tmpFileOs = new FileOutputStream(tmpFile);

			tmpFileOs.write(inputStream);
			tmpFileOs.close();

			// Get content URI from the file provider
			return FileProvider.getUriForFile(context, "fr.galsavio.fr.provider", tmpFile);

		} catch (MalformedURLException e) {
			Log.e("SYNC getUpdate", "malformed url error", e);
		} catch (IOException e) {
			Log.e("SYNC getUpdate", "io error", e);
		} catch (SecurityException e) {
			Log.e("SYNC getUpdate", "security error", e);
		}
		return null;
	}

	/**
	 * Resolves extension and MIME type, writes the file, then asks another app to view it. There
	 * are three cases: a MIME type the platform map knows wins; otherwise a known extension in the
	 * name sets the MIME type; otherwise the file gets ".pdf" and the PDF MIME type.
	 */
	private static void saveAndShowInputStream(Context context, byte[] inputStream, String fileResponseName, String fileMimetype) {
		try {
			File directory = new File(context.getCacheDir(), "bred_tmp");
			directory.mkdir();

			// Delete older files
			try {
				for (File tmpFile : directory.listFiles()) {
					tmpFile.delete();
				}
			} catch (Exception ignored) {
			}

			// Write file
			String extension = ".pdf";
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = fileExt(fileResponseName);

			Log.e("DEBUG_FILE", "fileExt[AVANT] : " + type);
			// Example: name "releve" with "application/pdf" gives extension ".pdf", and type null
			// becomes ".pdf", so the file is "releve.pdf"; the name "a.pdf" contains ".pdf", so
			// nothing is appended.
			if (fileMimetype != null && mime.getExtensionFromMimeType(fileMimetype) != null) {
				extension = fileMimetype;
				extension = "." + mime.getExtensionFromMimeType(extension);
				// After this step, type always holds the extension taken from the MIME type, so
				// the MIME type overrides whatever extension the name carries.
				if (type == null || !extension.equalsIgnoreCase(type)) {
					type = extension;
				}
				// contains is a case-sensitive substring test anywhere in the name, not only at
				// its end.
				if (fileResponseName.contains(type)) {
					extension = "";
				} else {
					extension = type;
				}
				Log.e("DEBUG_FILE", "fileExt : " + extension);
			} else if (type != null && mime.getMimeTypeFromExtension(type.substring(1)) != null) {
				fileMimetype = mime.getMimeTypeFromExtension(type.substring(1));
				extension = "";
			} else {
				// extension still holds its initial ".pdf", so the name gets that suffix.
				fileMimetype = mime.getMimeTypeFromExtension("pdf");
			}
			// Spaces are removed only here, after the contains check ran on the original name.
			fileResponseName = fileResponseName.replace(" ", "") + extension;
			Log.e("DEBUG_FILE", "fileName : " + fileResponseName);
			File tmpFile = new File(directory, fileResponseName);
			@SuppressWarnings("resource")
			FileOutputStream tmpFileOs = new FileOutputStream(tmpFile);

			tmpFileOs.write(inputStream);
			tmpFileOs.close();

			// Get content URI from the file provider
			Uri contentUri = FileProvider.getUriForFile(context, "fr.galsavio.fr.provider", tmpFile);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The grant flags let the viewing app open the content URI; NEW_TASK allows starting
			// it from a plain Context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setDataAndType(contentUri, fileMimetype);
			try {
				// When no app handles the MIME type, a long toast names the type and nothing else
				// happens.
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(context, "Vous n'avez pas d'applications installées pour lire ce type de fichiers. (fichier de type : " + fileMimetype + " )", Toast.LENGTH_LONG).show();

			}
		} catch (MalformedURLException e) {
			Log.e("SYNC getUpdate", "malformed url error", e);
		} catch (IOException e) {
			Log.e("SYNC getUpdate", "io error", e);
		} catch (SecurityException e) {
			Log.e("SYNC getUpdate", "security error", e);
		}
	}

	/**
	 * Writes the bytes under a fixed base name with an extension from fileMimetype (".pdf" by
	 * default), then hands the File to callback with isAnim true; with no callback, the file is
	 * only written.
	 */
	public static void showInputStreamPdf(Context context, byte[] inputStream, String fileMimetype, PdfViewerListener callback) {
		try {
			File directory = new File(context.getCacheDir(), "bred_tmp");
			if (!directory.exists())
				directory.mkdir();
			// Delete older files
			try {
				for (File tmpFile : directory.listFiles()) {
					tmpFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Write file
			String extension = ".pdf";

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			if (fileMimetype != null && mime.getExtensionFromMimeType(fileMimetype) != null) {
				extension = fileMimetype;
				extension = "." + mime.getExtensionFromMimeType(extension);
			} else {
				mime.getMimeTypeFromExtension("pdf");
			}

			// The name depends only on the MIME type, so repeated calls rewrite the same file
			// after clearing the directory.
			String fileResponseName = "CGU_BRED" + extension;

			File tmpFile = new File(directory, fileResponseName);
			@SuppressWarnings("resource")
			FileOutputStream tmpFileOs = new FileOutputStream(tmpFile);

			tmpFileOs.write(inputStream);

			tmpFileOs.close();

			if (callback != null)
				callback.PDFdisplay(tmpFile, true);

		} catch (MalformedURLException e) {
			Log.e("SYNC getUpdate", "malformed url error", e);
		} catch (IOException e) {
			Log.e("SYNC getUpdate", "io error", e);
		} catch (SecurityException e) {
			Log.e("SYNC getUpdate", "security error", e);
		}
	}

	/**
	 * Saves the bytes as the given name plus ".pdf", with spaces turned into underscores and
	 * slashes into hyphens, so "Avis 3/4" becomes "Avis_3-4.pdf", and then passes the File to
	 * callback.
	 */
	public static void showInputStreamFromRawPdf(Context context, byte[] inputStream, String fileResponseName, PdfViewerListener callback) {
		try {
			File directory = new File(context.getCacheDir(), "bred_tmp");
			if (!directory.exists())
				directory.mkdir();
			// Delete older files
			try {
				for (File tmpFile : directory.listFiles()) {
					tmpFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Write file
			fileResponseName = fileResponseName + ".pdf";
			fileResponseName = fileResponseName.replaceAll(" ", "_");
			// Replacing slashes keeps the name a single path segment inside the cache
			// subdirectory.
			fileResponseName = fileResponseName.replaceAll("/", "-");

			File tmpFile = new File(directory, fileResponseName);
			FileOutputStream tmpFileOs = new FileOutputStream(tmpFile);

			tmpFileOs.write(inputStream);

			tmpFileOs.close();

			if (callback != null)
				callback.PDFdisplay(tmpFile, true);

		} catch (MalformedURLException e) {
			Log.e("SYNC getUpdate", "malformed url error", e);
		} catch (IOException e) {
			Log.e("SYNC getUpdate", "io error", e);
		} catch (SecurityException e) {
			Log.e("SYNC getUpdate", "security error", e);
		}
	}

	/**
	 * Returns the last dot-suffix of a name or URL, lowercased and including its dot, or null for
	 * a null or dotless input. A query is cut first, then anything from a % or / in the suffix, so
	 * "x/doc.PDF?v=1" gives ".pdf" and "a.b/c" gives ".b".
	 */
	private static String fileExt(String url) {
		if (url == null) {
			return null;
		}

		// Enlever un paramètre en query
		if (url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}

		if (url.lastIndexOf(".") == -1) {
			// Pas d'extension
			return null;
		}

		// EXT = .pdf, .jpeg, ..
		String ext = url.substring(url.lastIndexOf("."));

		// Tronquage de l'extension si caractère encodé de manière erronée
		if (ext.contains("%")) {
			ext = ext.substring(0, ext.indexOf("%"));
		}

		// Tronquage de l'extension si caractère "/" dans la query de l'URL
		if (ext.contains("/")) {
			ext = ext.substring(0, ext.indexOf("/"));
		}

		return ext.toLowerCase(Locale.getDefault());
	}

	/**
	 * Receives the written file; every call in this class passes isAnim as true.
	 */
	public interface PdfViewerListener {
		void PDFdisplay(File pdfFile, boolean isAnim);
	}
}
