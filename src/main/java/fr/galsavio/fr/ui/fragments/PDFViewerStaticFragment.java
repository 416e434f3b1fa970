/*
 * Full-screen fragment that shows a PDF taken either from a base64 string in its arguments or from
 * a URL it downloads, with buttons that jump to minimum or maximum zoom. newInstance stores the
 * arguments, and onCreateView inflates the views, then takes the raw path when raw is non-null and
 * the download path otherwise. Both paths run in AsyncTasks and end in FileDisplay, whose callback
 * calls display. display posts all view work to the UI thread, loads the file, and wires the zoom
 * buttons.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.FileDisplay;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PDFViewerStaticFragment extends BREDFragment {

	public static String KEY_TITLE = "title";
	public static String KEY_DATA = "data";
	/**
	 * Key for base64 PDF content. When present, it takes precedence over the URL.
	 */
	public static String KEY_RAWDATA = "rawdata";

	private PDFView m_pdf_view;
	private View mainView;
	private TextView msgTxtView;
	private String url;
	private String raw;
	private BredAppCompatButtonV5 zoomInButton;
	private BredAppCompatButtonV5 zoomOutButton;

	Integer pageNumber = 0;

	/**
	 * With no arguments, url and raw both stay null, so onCreateView takes the download path with
	 * a null URL.
	 */
	private void getArgumentsFromBundle() {
		Bundle args = getArguments();
		if (args != null) {
			args.getString(KEY_TITLE);
			url = args.getString(KEY_DATA);
			raw = args.getString(KEY_RAWDATA);
		}
	}

	/**
	 * Any argument may be null. A non-null rawData chooses decoding in place over downloading.
	 */
	public static PDFViewerStaticFragment newInstance(String title, String url, String rawData) {
		PDFViewerStaticFragment pdfViewerStaticFragment = new PDFViewerStaticFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_DATA, url);
		args.putString(KEY_RAWDATA, rawData);
		pdfViewerStaticFragment.setArguments(args);
		return pdfViewerStaticFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept in the field as well as the local, because DownloadFile later adds its loading
		// overlay to this root view.
		View mainView = getActivity().getLayoutInflater().inflate(R.layout.fragment_ext_lib_pdf, null);
		this.mainView = mainView;

		msgTxtView = mainView.findViewById(R.id.errorMessage);
		m_pdf_view = mainView.findViewById(R.id.pdfView);
		zoomInButton = mainView.findViewById(R.id.zoomInButton);
		zoomOutButton = mainView.findViewById(R.id.zoomOutButton);
		m_pdf_view.setVisibility(View.VISIBLE);

		// Read after the views are found so that the raw-or-URL choice below has the argument
		// values.
		getArgumentsFromBundle();

		if (this.raw != null) {
			MyAsyncTaskFromRaw myAsyncTaskFromRaw = new MyAsyncTaskFromRaw();
			myAsyncTaskFromRaw.execute(new String[]{raw});
		} else {
			MyAsyncTask task = new MyAsyncTask();
			task.execute(new String[]{url});
		}

		return mainView;
	}

	private void display(File file, boolean resetPage) {
		FirebaseCrashlytics.getInstance().setCustomKey("pdf_url", this.url);

		// FileDisplay may call back off the UI thread, so view work is posted to it; nothing is
		// shown once the fragment has detached.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// pageNumber is reset inside the runnable, so the reset and the load that reads it happen
		// in order on the UI thread.
		activity.runOnUiThread(() -> {
			if (resetPage) {
				pageNumber = 0;
			}
			if (file != null && file.length() > 0) {
				if (m_pdf_view != null) {
					// Both branches configure the view the same way, starting at pageNumber with
					// annotation rendering off. The only difference is that the scroll handle,
					// which needs a Context, is added only when one is available.
					if (getContext() != null) {
						DefaultScrollHandle scrollHandle = new DefaultScrollHandle(this.getContext());
						PDFView.Configurator configurator = m_pdf_view.fromFile(file);
						configurator.defaultPage(pageNumber);
						configurator.enableAnnotationRendering(false);
						configurator.scrollHandle(scrollHandle);
						configurator.load();

						// The zoom listeners are attached only after a non-empty file is loaded,
						// and each display replaces them. Zooming centres on the view's pivot
						// point, which is the view centre unless a pivot has been set.
						zoomOutButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								PointF pivot = new PointF();
								pivot.x = m_pdf_view.getPivotX();
								pivot.y = m_pdf_view.getPivotY();
								m_pdf_view.zoomCenteredTo(m_pdf_view.getMinZoom(), pivot);
							}
						});

						zoomInButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								PointF pivot = new PointF();
								pivot.x = m_pdf_view.getPivotX();
								pivot.y = m_pdf_view.getPivotY();
								m_pdf_view.zoomCenteredTo(m_pdf_view.getMaxZoom(), pivot);
							}
						});
					} else {
						PDFView.Configurator configurator = m_pdf_view.fromFile(file);

						configurator.defaultPage(pageNumber);
						configurator.enableAnnotationRendering(false);
						configurator.load();
						zoomOutButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								PointF pivot = new PointF();
								pivot.x = m_pdf_view.getPivotX();
								pivot.y = m_pdf_view.getPivotY();
								m_pdf_view.zoomCenteredTo(m_pdf_view.getMinZoom(), pivot);
							}
						});

						zoomInButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								PointF pivot = new PointF();
								pivot.x = m_pdf_view.getPivotX();
								pivot.y = m_pdf_view.getPivotY();
								m_pdf_view.zoomCenteredTo(m_pdf_view.getMaxZoom(), pivot);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Same download flow as the dialog variant: check for detachment, show an overlay, fetch,
	 * unwrap a "fluxPdf" JSON payload, then display. The difference is that a failure is shown
	 * through AlertDialogBuilder.errorDialog.
	 */
	public void DownloadFile(String url) {
		Activity activity = this.getActivity();

		if (activity == null || !isAdded()) {
			return;
		}

		LoadingView loadingView = new LoadingView(activity);
		activity.runOnUiThread(() -> ((ViewGroup) this.mainView).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));

		BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>() {
			@Override
			public void success(Object[] data) {
				if (getActivity() == null || !isAdded()) {
					return;
				}

				// Raw bytes are kept unless the body parses as a JSON object. In that case the
				// base64 "fluxPdf" field is decoded instead, and any exception keeps the raw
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

				// The fragment may have detached while the request was running, so the check is
				// made again before anything is handed to FileDisplay.
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					checkStoragePermissionForDataDisplay(pdf, (String) data[1]);
				}
				loadingView.close();
			}

			@Override
			public void failure(BREDError error) {
				// Without an activity, no dialog can be shown, so the error's title, message and
				// code go into the message view if it exists.
				FragmentActivity activity = getActivity();
				Log.e("DEBUG", "failure dans pdfviewfragment (getRawData) ");
				if (activity != null) {
					Log.e("DEBUG", "addErrorMessage normal ");
					loadingView.close();
					AlertDialogBuilder.errorDialog(error, activity);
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
	private void checkStoragePermissionForDataDisplay(byte[] rawData, String mimeType) {
		FileDisplay.showInputStreamPdf(getActivity(), rawData, mimeType, new FileDisplay.PdfViewerListener() {
			@Override
			public void PDFdisplay(File file, boolean resetPage) {
				display(file, resetPage);
			}
		});

	}

	/**
	 * Raw-content path: passes a fixed file name "flux_bred" to FileDisplay instead of the MIME
	 * type used on the download path.
	 */
	private void checkStoragePermissionForDataDisplayFromRaw(byte[] rawData, String fileName) {
		FileDisplay.showInputStreamFromRawPdf(getActivity(), rawData, fileName, new FileDisplay.PdfViewerListener() {
			@Override
			public void PDFdisplay(File file, boolean resetPage) {
				display(file, resetPage);
			}
		});
	}

	// ############ ASINTASK ###########

	private class MyAsyncTaskFromRaw extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... options) {
			// Decodes in the background. If decoding fails, the exception is printed and nothing
			// is displayed. The attachment check skips display when the fragment has already gone.
			try {
				byte[] pdf = Base64.decode(options[0]);
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					checkStoragePermissionForDataDisplayFromRaw(pdf, "flux_bred");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class MyAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... options) {
			DownloadFile(options[0]);
			return null;
		}

	}
}
