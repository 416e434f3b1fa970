/*
 * Dialog that shows one media item, either a photo loaded with Picasso or a video in a VideoView
 * with standard playback controls, chosen by the isPhoto argument. newInstance packs the URL and
 * the flag; onCreateView hides the unused view and hides the progress bar once the image request
 * is issued or the video is prepared. The Picasso instance built for photos is shut down in
 * onDestroyView.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;

public class ECConsultMedia extends DialogFragment {

	private VideoView video;

	private Picasso picasso;

	public static ECConsultMedia newInstance(String url, boolean isPhoto) {

		Bundle bundle = new Bundle();
		Log.e("DEBUG", "URL : " + url);
		Log.e("DEBUG", "isPHOTO? " + isPhoto);
		bundle.putString("url", url);
		bundle.putBoolean("isPhoto", isPhoto);

		ECConsultMedia f = new ECConsultMedia();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
		View view = null;
		String urlMedia = "";
		// Defaults used without arguments: an empty URL in photo mode.
		boolean isPhoto = true;

		Bundle aArgs = getArguments();
		if (aArgs != null) {
			urlMedia = aArgs.getString("url");
			isPhoto = aArgs.getBoolean("isPhoto");
		}

		view = aInflater.inflate(R.layout.ec_fragment_consult_media, aContainer, false);

		video = (VideoView) view.findViewById(R.id.video);
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		if(isPhoto == true){

			video.setVisibility(View.GONE);
			Picasso.Builder builder = new Picasso.Builder(getContext());
			builder.listener((picasso, uri, exception) -> exception.printStackTrace());
			// Kept in a field so onDestroyView can shut it down; it stays null in video mode.
			picasso = builder.build();
			final RequestCreator creator = picasso.load(urlMedia);
			creator.fit();
			creator.placeholder(R.drawable.img_ec_child_defaut);
			creator.into(photo);
			// Hidden as soon as the request is queued, not when the image arrives; the placeholder
			// covers the wait.
			progressBar.setVisibility(View.GONE);
		}
		else{
			photo.setVisibility(View.GONE);

			// Failures while setting up the video are only printed; the dialog then stays open
			// with its progress bar.
			try {
				MediaController mediaController = new MediaController(getContext());
				mediaController.setAnchorView(video);
				Uri videoUri = Uri.parse(urlMedia);
				video.setMediaController(mediaController);
				video.setVideoURI(videoUri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			video.requestFocus();
			// Playback starts only once the video is prepared, and the progress bar is hidden
			// then.
			video.setOnPreparedListener((mp) -> {

				Log.e("Error", "ONPREPARED");
				mp.start();
				progressBar.setVisibility(View.GONE);
				video.start();

			});
			video.setOnErrorListener((mp, what, extra) -> {
				Log.e("Error", "ERROR what = " + what);
				Log.e("Error", "ERROR extra = " + extra);
				// Returning false leaves the error to VideoView's default handling, which shows an
				// error dialog and then calls the completion listener.
				return false;
			});
			// setOnInfoListener on VideoView exists only from API 17, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				video.setOnInfoListener((mp, what, extra) -> {
					Log.e("Error", "INFO what = " + what);
					Log.e("Error", "INFO extra = " + extra);
					return false;
				});
			}
			video.setOnCompletionListener((mp) -> {

				Log.e("Error", "COMPLETTION OK");
				progressBar.setVisibility(View.GONE);
			});
		}

		final AppCompatButton closeButton = (AppCompatButton) view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener((View v) -> { closeFragment(); });

		return view;
	}

	private void closeFragment(){
		this.dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (picasso != null) {
			picasso.shutdown();
			picasso = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature has to be requested before content is set; super.onCreateDialog
		// returns the dialog before the fragment adds its view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
