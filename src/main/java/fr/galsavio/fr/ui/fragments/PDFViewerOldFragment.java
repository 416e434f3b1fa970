/*
 * Shows a PDF, downloaded from the URL passed in the arguments, inside an AlertDialog with
 * configurable buttons. onCreateDialog reads the arguments, builds the buttons, inflates the
 * layout and starts a background task. That task calls DownloadFile, which adds a loading overlay,
 * fetches the raw bytes, unwraps a base64 "fluxPdf" JSON payload if there is one, and hands the
 * bytes to FileDisplay. FileDisplay's callback then calls display, which loads the file into the
 * PDF view at pageNumber. The positive button uses confirmListener as it stands when
 * onCreateDialog runs, so setActionListener has to be called before the dialog is created.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.pdfview.PDFView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.FileDisplay;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PDFViewerOldFragment extends DialogFragment {

	public static String KEY_TITLE = "title";
	public static String KEY_DATA = "data";
	public static String KEY_ACTION_TEXT = "action_text";
	public static String KEY_CANCEL_ACTION_TEXT = "cancel_action_text";
	/**
	 * Key for the boolean read into cancelableOutside. Bundle.getBoolean returns false when the
	 * entry is missing, so a caller that never sets it gets a dialog that cannot be cancelled.
	 */
	public static String KEY_CANCELABLE_OUTSIDE = "";

	private PDFView m_pdf_view;
	private View mainView;
	private TextView msgTxtView;
	private String title;
	private String url;
	private String actionButtonText;
	private String cancelActionButtonText;
	/**
	 * Overwritten by getArgumentsFromBundle before it is read, so this initial value never reaches
	 * the builder.
	 */
	private boolean cancelableOutside = true;
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener cancelListener;

	/**
	 * Page that the PDF view opens on. It is set back to 0 only when display is told to reset, so
	 * otherwise a reload keeps the earlier value.
	 */
	Integer pageNumber = 0;

	/**
	 * Copies every argument into its field. It runs first in onCreateDialog so that the title,
	 * cancel and button logic below sees the values.
	 */
	private void getArgumentsFromBundle() {
		Bundle args = getArguments();
		title = args.getString(KEY_TITLE);
		url = args.getString(KEY_DATA);
		actionButtonText = args.getString(KEY_ACTION_TEXT);
		cancelActionButtonText = args.getString(KEY_CANCEL_ACTION_TEXT);
		cancelableOutside = args.getBoolean(KEY_CANCELABLE_OUTSIDE);
	}

	/**
	 * Stored for the positive button. It is read only while onCreateDialog builds the buttons, so
	 * setting it later does not change a dialog that already exists.
	 */
	public void setActionListener(DialogInterface.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		getArgumentsFromBundle();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != null) {
			builder.setTitle(title);
		}

		// The builder is cancelable by default, so it only needs to be told when cancelling must
		// be turned off.
		if (!cancelableOutside) {
			builder.setCancelable(cancelableOutside);
		}

		// Button cases. With both texts, the custom positive and negative buttons are used. With
		// only the action text, a fixed "Annuler" negative button is added with no listener, so it
		// just dismisses. With only the cancel text, there is a single negative button. With
		// neither, there is a lone "Terminer" button.
		if (actionButtonText != null && cancelActionButtonText != null) {
			// action and cancel
			builder.setPositiveButton(actionButtonText, confirmListener);
			builder.setNegativeButton(cancelActionButtonText, cancelListener);
		} else if (actionButtonText != null && cancelActionButtonText == null) {
			// action only
			builder.setPositiveButton(actionButtonText, confirmListener);
			builder.setNegativeButton("Annuler", null);

		} else {
			if (actionButtonText == null) {
				if (cancelActionButtonText != null) {
					// cancel only
					builder.setNegativeButton(cancelActionButtonText, cancelListener);
				} else {
					// dialog alert tout court
					builder.setNegativeButton("Terminer", null);
				}
			} else {
				builder.setNegativeButton("Terminer", null);
			}
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because the dialog supplies the container through setView.
		mainView = inflater.inflate(R.layout.fragment_ext_lib_pdf, null);
		msgTxtView = mainView.findViewById(R.id.errorMessage);
		m_pdf_view = mainView.findViewById(R.id.pdfViewOld);
		m_pdf_view.setVisibility(View.VISIBLE);
		builder.setView(mainView);
		// The download starts once for each dialog creation. doInBackground runs off the main
		// thread, which is why DownloadFile posts its view changes with runOnUiThread.
		MyAsyncTask task = new MyAsyncTask();
		task.execute(new String[]{url});

		return builder.create();
	}

	/**
	 * Records the URL as a Crashlytics custom key for crash reports. It loads only a file that is
	 * non-null and non-empty, so a zero-length file leaves the view unchanged.
	 */
	private void display(File file, boolean resetPage) {
		FirebaseCrashlytics.getInstance().setCustomKey("pdf_url", this.url);

		if (resetPage) {
			pageNumber = 0;
		}
		if (file != null && file.length() > 0) {

			PDFView.Configurator configurator =  m_pdf_view.fromFile(file);

			configurator.defaultPage(pageNumber);
			configurator.enableSwipe(true);
			configurator.load();
		}

	}

	/**
	 * Returns without doing anything if the fragment is detached. The overlay is added on the UI
	 * thread because this method runs inside the AsyncTask's background thread.
	 */
	public void DownloadFile(String url){
	    Activity activity = this.getActivity();

	    if(activity == null || !isAdded()){
	    	return;
    	}

		LoadingView loadingView = new LoadingView(activity);
		activity.runOnUiThread(() -> ((ViewGroup) mainView).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));

		// On success, data[0] holds the response bytes and data[1] holds the MIME type string
		// passed on to FileDisplay.
		BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>() {
			@Override
			public void success(Object[] data) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				// The raw bytes are the default. Only a body that parses as a JSON object is
				// replaced by its decoded "fluxPdf" value, with newlines and carriage returns
				// stripped first. Any exception from parsing or decoding leaves pdf as the raw
				// bytes.
				byte[] pdf = (byte[]) data[0];
				try {
					// check if the data is a json containing a base64 string or raw
					JSONTokener reader = new JSONTokener(new String((byte[]) data[0]).replaceAll("\n", ""));
					Object object = reader.nextValue();

					if (object instanceof JSONObject) {
						String fileData = ((JSONObject) object).optString("fluxPdf").trim().replaceAll("\n", "").replaceAll("\r", "");
						pdf = Base64.decode(fileData);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}

				// Checked again because the activity may have finished or the fragment detached
				// while the request was running.
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					checkStoragePermissionForDataDisplay(pdf, (String) data[1]);
				}
				loadingView.close();
			}

			@Override
			public void failure(BREDError error) {
				// With an activity, the overlay is closed and the error is passed to the
				// activity's error manager; the cast requires the host to be that activity class.
				// With no activity, the error title, message and code are written on three lines
				// into the message view instead.
				FragmentActivity activity = getActivity();
				Log.e("DEBUG", "failure dans pdfviewfragment (getRawData) ");
				if (activity != null) {
					Log.e("DEBUG", "addErrorMessage normal ");
					loadingView.close();
					((BREDActivity) activity).getErrorManager().addErrorMessage(error);
				} else {
					Log.e("DEBUG", "message textview");
					if (msgTxtView != null) {
						msgTxtView.setText(error.getErrorTitle() + "\n" + error.getErrorMessage() + "\n" + error.getErrorCode());
					}
				}

			}
		});
    }

	/**
	 * Hands the PDF data to FileDisplay, which calls back to display the resulting file.
	 */
    private void checkStoragePermissionForDataDisplay(byte[] rawData, String mimeType){
	    FileDisplay.showInputStreamPdf(getActivity(), rawData, mimeType, new FileDisplay.PdfViewerListener() {
		    @Override
		    public void PDFdisplay(File file, boolean resetPage) {
			    display(file, resetPage);
		    }
	    });
    }

// ############ ASINTASK ###########

	private class MyAsyncTask extends AsyncTask<String, Void, Void> {

		/**
		 * Produces no result, because all later work happens through the request and FileDisplay
		 * callbacks.
		 */
		@Override
		protected Void doInBackground(String... options) {
			DownloadFile(options[0]);
			return null;
		}



	}
}
