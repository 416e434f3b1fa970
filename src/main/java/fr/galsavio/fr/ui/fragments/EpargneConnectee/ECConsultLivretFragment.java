/*
 * Shows one child's savings booklet: a header with the child's name, photo, booklet label and
 * balance, then a single list that switches between three tabs (invitations sent, contributions
 * received and guestbook messages). Invitations are fetched from ECManager on every start and
 * cached in invitationList. Contributions and messages are both built from the booklet's own
 * transaction list, and each entry is tagged with an index so the shared HistoryAdapter knows
 * which row content to show. Other buttons open the share screen, deactivate the booklet after a
 * confirmation dialog and then return home, or pick a gallery image that is shown at once and
 * uploaded as a multipart JPEG. onCreateView dereferences child and livret, so the fragment has to
 * be built through newInstance.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECGuest;
import fr.galsavio.fr.data.models.EpargneConnectee.ECInvitation;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.data.models.EpargneConnectee.ECTransaction;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.MaskTransformation;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ECConsultLivretFragment extends BREDFragment implements OnBackPressListener{

	private ECChild child;
	private ECProject livret;

	/**
	 * Bundle keys that newInstance writes and onCreateView reads back; both sides depend on the
	 * same strings.
	 */
	private static String KEY_CHILD = "child";
	private static String KEY_LIVRET = "livret";
	private ImageView photo;
	/**
	 * Holds the picked image between onActivityResult and the upload request, whose getByteData
	 * compresses it only when the request body is built.
	 */
	private Bitmap bitmap;
	/**
	 * The child's savings entry whose codeNature matches livret.poste; it stays null when nothing
	 * matches, and the label and amount views then keep their layout defaults.
	 */
	private Poste poste;
	private HistoryAdapter historyAdapter;
	private AppCompatButton invitButton;
	private AppCompatButton contributionButton;
	private AppCompatButton commentBookButton;
	private TextView emptyView;

	/**
	 * Cache of the last invitation response. It is null until the first successful fetch, and the
	 * invitation tab reuses it instead of fetching again.
	 */
	private List<Object> invitationList;

	public ECConsultLivretFragment() {
		// Required empty public constructor
	}

	/**
	 * Both models go in as Serializable arguments so they survive fragment recreation and are read
	 * back in onCreateView.
	 */
	public static ECConsultLivretFragment newInstance(ECChild child,ECProject livret) {
		ECConsultLivretFragment fragment = new ECConsultLivretFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_CHILD, child);
		args.putSerializable(KEY_LIVRET, livret);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the invitation list is refreshed after returning from the share
		// screen.
		getInvitations();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			child = (ECChild) getArguments().getSerializable(KEY_CHILD);
			livret = (ECProject) getArguments().getSerializable(KEY_LIVRET);
		}
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ec_consult_livret, container, false);
		final TextView childTextView = (TextView) view.findViewById(R.id.childTextView);
		photo = (ImageView)view.findViewById(R.id.photo);
		final AppCompatButton pictureButton = (AppCompatButton) view.findViewById(R.id.pictureButton);
		final AppCompatButton shareButton = (AppCompatButton) view.findViewById(R.id.shareButton);
		shareButton.setOnClickListener((View v) -> { showShareLivretFragment(); });
		if(null != child && null != child.prenom)
		{
			childTextView.setText(child.prenom.toUpperCase());
		}

		String photoUrl = child.bredy.photourl;
		getThumbnail((photoUrl + "").replace("\\", ""));

		// Takes the first savings entry whose nature code equals the booklet's poste, ignoring
		// case; later matches are ignored because of the break.
		for (Poste poste : child.postesEpargne)
		{
			if(livret.poste.equalsIgnoreCase(poste.codeNature))
			{
				this.poste = poste;
				break;
			}
		}

		if(null != this.poste)
		{
			TextView livretNameTextView = (TextView) view.findViewById(R.id.livretNameTextView);
			TextView amountTextView = (TextView) view.findViewById(R.id.amountTextView);
			livretNameTextView.setText(this.poste.libelle);
			// The balance is formatted by SommeNumberFormat and followed by a space and the
			// currency symbol.
			amountTextView.setText(SommeNumberFormat.formatMoney(this.poste.solde.valeur)+ " " + this.poste.solde.monnaie.symbole);
		}

		ListView contributionListView = (ListView) view.findViewById(R.id.contributionListView);
		final AppCompatButton disconnectButton = view.findViewById(R.id.disconnectButton);
		disconnectButton.setOnClickListener((v) -> {

			disconnectLivret();

		});
		// One adapter serves all three tabs, and each tab replaces its items. When a tab has no
		// rows, the list shows the empty view, which carries that tab's text.
		contributionListView.setAdapter(historyAdapter = new HistoryAdapter(getContext()));
		contributionListView.setEmptyView(emptyView = (TextView) view.findViewById(R.id.empty));

		invitButton = (AppCompatButton) view.findViewById(R.id.invitButton);
		contributionButton = (AppCompatButton) view.findViewById(R.id.contributionButton);
		commentBookButton = (AppCompatButton) view.findViewById(R.id.commentBookButton);

		// The active tab is shown by disabling its button and giving it the blue background, while
		// the other two are re-enabled in grey. Because a disabled button receives no clicks, the
		// active tab cannot be clicked again.
		invitButton.setOnClickListener((v) -> {
			if(invitButton.isSelected() == true)
				return;
			invitButton.setEnabled(false);
			invitButton.setBackgroundResource(R.drawable.custom_ec_roundedbluebutton);
			contributionButton.setEnabled(true);
			contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
			commentBookButton.setEnabled(true);
			commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

			emptyView.setText("Aucun participant invité pour le moment");

			// Fetches only when no response has arrived yet; otherwise the cached invitations are
			// shown straight away.
			if(null == invitationList)
			{
				getInvitations();
			}
			else
			{
				historyAdapter.setItems(invitationList);
			}
		});

		contributionButton.setOnClickListener((v) -> {
			if(contributionButton.isSelected() == true)
				return;

			invitButton.setEnabled(true);
			invitButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
			contributionButton.setEnabled(false);
			contributionButton.setBackgroundResource(R.drawable.custom_ec_roundedbluebutton);
			commentBookButton.setEnabled(true);
			commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

			emptyView.setText("Aucune participation reçu pour le moment");
			// Contributions are not requested from the server; they come from the transactions
			// carried in the livret argument, so they reflect its state at creation.
			getParticipations();
		});

		commentBookButton.setOnClickListener((v) -> {
			if(commentBookButton.isSelected() == true)
				return;

			invitButton.setEnabled(true);
			invitButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
			contributionButton.setEnabled(true);
			contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
			commentBookButton.setEnabled(false);
			commentBookButton.setBackgroundResource(R.drawable.custom_ec_roundedbluebutton);

			emptyView.setText("Aucun message reçu pour le moment");
			// Uses the same transactions as the contribution tab; only the tag written on each
			// entry differs.
			getLivreDor();
		});



		// Starts on the invitation tab, which matches the success callback in getInvitations: that
		// callback fills the list only while the invitation button is disabled.
		invitButton.setEnabled(false);
		invitButton.setBackgroundResource(R.drawable.custom_ec_roundedbluebutton);
		contributionButton.setEnabled(true);
		contributionButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
		commentBookButton.setEnabled(true);
		commentBookButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);



		pictureButton.setOnClickListener((v) -> {

			showFileChooser();

		});

		return view;
	}

	/**
	 * Only the positive button starts the server call; cancelling or dismissing the dialog leaves
	 * the booklet untouched.
	 */
	private void disconnectLivret()
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		alertDialogBuilder.setMessage("Vous êtes sur le point de désactiver le service \"Livret Connecté\". Vous ne pourrez plus envoyer d'invitation à vos proches et ils ne pourront plus contribuer par carte bancaire.");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle("Suppression");
		alertDialogBuilder.setPositiveButton("Désactiver", (dialog, which) -> {
			deleteLivret();
			dialog.cancel();
		});
		alertDialogBuilder.setNegativeButton("Annuler", (dialog, which) -> {
			dialog.cancel();
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	private void showShareLivretFragment() {
		// Puts the share screen in the content frame and records it on the back stack so Back
		// returns here.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ECShareFragment fragment = ECShareFragment.newInstance(child, livret, ECProject.KEY_LIVRET);
		transaction.addToBackStack("partage livret");
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}


	private void getParticipations()
	{
		List<Object> list = new ArrayList<>();
		List<ECTransaction> transactions = livret.transactions;
		if(null != transactions)
		{
			for (ECTransaction t : transactions){
				// The tag is written onto the shared ECTransaction objects, and getLivreDor
				// overwrites it with 2. An entry's tag therefore matches the last tab built, which
				// is the one the adapter reads at bind time.
				t.index = 1; //index for participation
				list.add(t);
			}
		}
		historyAdapter.setItems(list);
	}

	private void getLivreDor()
	{
		List<Object> list = new ArrayList<>();
		List<ECTransaction> transactions = livret.transactions;
		if(null != transactions)
		{
			for (ECTransaction t : transactions){
				t.index = 2; //index for message
				list.add(t);
			}
		}
		historyAdapter.setItems(list);
	}

	/**
	 * Called from onStart, so it reruns each time the fragment becomes visible and replaces the
	 * cached list even when another tab is showing; the adapter is only refilled while the
	 * invitation tab is active.
	 */
	private void getInvitations() {


		// Invitations are requested for this child and this booklet's idCagnotte.
		ECManager.getSharedInstance().getInvitations(child.id, livret.idCagnotte, new Callback<List<ECInvitation>>() {
			@Override
			public void success(List<ECInvitation> welcomeResponse) {

				if(null != invitationList)
					invitationList.clear();

				// The adapter copies items into its own list, so clearing the old cache does not
				// remove rows already on screen.
				invitationList = new ArrayList<>();
				if(null != welcomeResponse)
				{
					for (ECInvitation i : welcomeResponse){
						// Tag 0 marks an invitation; the adapter gives view type 0 to any entry
						// that is not a transaction tagged 1 or 2.
						i.index = 0; //index for invitation

						invitationList.add(i);
					}
					// A disabled invitation button means that tab is active. Other tabs keep their
					// rows and pick up the cache when the user switches back.
					if(!invitButton.isEnabled())
						historyAdapter.setItems(invitationList);
				}
			}

			@Override
			public void failure(BREDError breDError) {
				// The callback can arrive after the fragment is detached, when getActivity returns
				// null; the error is then dropped.
				if(getActivity() != null) {
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);
				}
			}
		});


	}

	/**
	 * Lays a full-size LoadingView over the fragment's root while the delete request runs, but
	 * only if the view still exists; each outcome closes it.
	 */
	private void deleteLivret() {

		LoadingView loadingView = new LoadingView(getActivity());
		if(null != getView()){
			ViewGroup root = (ViewGroup)getView();
			root.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		Log.e("DEBUG", "child.id = " + child.id);
		Log.e("DEBUG", "idCagnotte livret = " + livret.idCagnotte);

		ECManager.getSharedInstance().deleteCagnotte(child.id, livret.idCagnotte, new Callback<JSONObject>() {
			@Override
			public void success(JSONObject welcomeResponse) {



				// Pops the support manager's entry that pushed this screen before the home screen
				// replaces it.
				if(getActivity() == null || getFragmentManager() == null) {
					loadingView.close();
					return;
				}
				if(getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}

				// The home screen replaces the content frame without a back stack entry, so Back
				// does not lead to the deleted booklet.
				ECHomeFragment newFragment = new ECHomeFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, newFragment);
				transaction.commit();

				loadingView.close();
			}

			@Override
			public void failure(BREDError breDError) {
				// The overlay is closed before the error is reported, so the screen becomes usable
				// again.
				loadingView.close();
				if(getActivity() != null) {
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);
				}
			}
		});

	}





	private void showFileChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
	}

	@Override
	public boolean onBackPressed() {
		Log.e("DEBUG", "passe dans le onbackpressed");

		// With an empty back stack, the home screen replaces this one; both branches return false.
		if (getFragmentManager().getBackStackEntryCount() == 0) {

			ECHomeFragment newFragment = new ECHomeFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();

			return false;
		}
		else
			getActivity().getFragmentManager().popBackStack();
		return false;
	}

	/**
	 * Holds a copy of the current tab's items, each an ECInvitation or an ECTransaction, and
	 * chooses a row type from the class and the index tag.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private ArrayList<Object> mData = new ArrayList<>();
		private LayoutInflater inflater;

		public HistoryAdapter(Context context) {
			if (null != context)
				inflater = LayoutInflater.from(context);
		}

		/**
		 * Copies the items rather than keeping the caller's list, so later changes to that list
		 * only appear after another setItems.
		 */
		public void setItems(List<Object> items) {
			mData.clear();
			mData.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the id, so ids change whenever setItems reorders or replaces
			// rows.
			return i;
		}

		@Override
		public int getViewTypeCount() {
			// The three types mirror the tags: 0 for invitations, 1 for participations and 2 for
			// messages. getItemViewType has to stay within 0 to 2.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// For example, a transaction tagged 2 gives type 2, while an invitation, a null entry
			// or a transaction with any other tag gives 0.
			Object entry = mData.get(position);
			if(null != entry) {
				if (entry instanceof ECTransaction)
				{
					if(((ECTransaction) entry).index == 1)
					{
						return 1; //participaion
					}
					else if(((ECTransaction) entry).index == 2)
					{
						return 2; //message
					}

				}
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final Object entry = getItem(position);

			if (convertView == null) {
				// All three types share one layout, so a recycled row fits any type.
				convertView = inflater.inflate(R.layout.ec_invit_item, viewGroup, false);
			}

			TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			TextView infoTextView = (TextView) convertView.findViewById(R.id.infoTextView);
			AppCompatButton media = (AppCompatButton) convertView.findViewById(R.id.media);

			nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.ec_blue));
			// Rows are recycled, so media is hidden first and only shown again when this row has a
			// photo or video.
			media.setVisibility(View.GONE);
			media.setOnClickListener(null);
			if (entry instanceof ECInvitation) {
				nameTextView.setText(((ECInvitation) entry).prenom + " " + ((ECInvitation) entry).nom);
				// created is a decimal string parsed to long before it is formatted as
				// day/month/year; a non-numeric value throws NumberFormatException.
				dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(((ECInvitation) entry).created)));
				infoTextView.setText(((ECInvitation) entry).destination);
			} else if (entry instanceof ECTransaction) {

				ECTransaction t = (ECTransaction) entry;
				ECGuest info = t.guest;
				// The media URL is read for both tags, so a participation row also gets a media
				// button when its message has a photo or video.
				String url = t.message.photourl;

				int index = t.index;
				if(index == 1) //participation
				{
					nameTextView.setText(info.prenom + " " + info.nom);
					dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(t.created)));
					// The amount is printed as stored and followed by a euro sign, unlike the
					// header balance, which goes through SommeNumberFormat.
					infoTextView.setText(t.montant + " €");
				}
				else if(index == 2) //livredor
				{
					nameTextView.setText(info.prenom + " " + info.nom);
					dateTextView.setText(DateFormatter.format("dd/MM/yyyy", Long.parseLong(t.created)));
					infoTextView.setText(t.message.message);
				}

				// A photo is preferred over a video when a message has both.
				if(null != url)
				{
					Log.e("DEBUG", "PHOTO DETECTED");
					media.setVisibility(View.VISIBLE);
					media.setOnClickListener(v -> {
						// true makes ECConsultMedia load the URL as an image; the dialog is shown
						// through this fragment's manager.
						ECConsultMedia fragment = ECConsultMedia.newInstance(url, true);
						fragment.show(getFragmentManager(), "media");

					});
				}
				else if(null != t.message.video){
					Log.e("DEBUG", "VIDEO DETECTED");
					String videoUrl = t.message.video.videourl;
					if(null != videoUrl) {
						Log.e("DEBUG", "VIDEO DETECTED URL : " + videoUrl);
						media.setVisibility(View.VISIBLE);
						media.setOnClickListener(v -> {
							// false makes ECConsultMedia play the URL as a video.
							ECConsultMedia fragment = ECConsultMedia.newInstance(videoUrl, false);
							fragment.show(getFragmentManager(), "media");

						});
					}

				}

			}
			return convertView;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only a successful result carrying a URI from the chooser started with code 1; a
		// cancelled pick does nothing.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri filePath = data.getData();

			Picasso.Builder builder = new Picasso.Builder(getContext());
			builder.listener(new Picasso.Listener() {
				@Override
				public void onImageLoadFailed(final Picasso picasso, final Uri uri, final Exception exception) {
					exception.printStackTrace();
				}
			});
			// The picked image is shown at once with the same mask and placeholder as the
			// thumbnail, independent of whether the upload succeeds.
			final RequestCreator creator = builder.build().load(filePath);
			creator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
			creator.placeholder(R.drawable.img_ec_child_defaut);

			creator.into(photo);

			try {
				//Getting the Bitmap from Gallery
				bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
				if(null != bitmap) {
					// The child's id becomes the path segment of the upload URL.
					uploadImage(child.id);
				}
				else
				{
					//Fall back to the image currently displayed
					bitmap = ((BitmapDrawable)photo.getDrawable()).getBitmap();
					uploadImage(child.id);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}



	/**
	 * POSTs the stored bitmap as the multipart part "photo" while a LoadingView covers the screen;
	 * the error listener closes that overlay.
	 */
	private void uploadImage(String codeBREDY){
		Log.e("BREDVolleyApiClient" , "CHILD : " + codeBREDY);

		LoadingView loadingView = new LoadingView(getActivity());
		if(null != getView()){
			ViewGroup root = (ViewGroup)getView();
			root.addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// For example, an id of "42" gives ECManager.BRED_BASE_EC + "/42/photo".
		String url = ECManager.BRED_BASE_EC + "/" + codeBREDY + "/photo";

		VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingView.close();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Collections.emptyMap() equals any empty map, so every empty result from the
				// parent is swapped for a HashMap that accepts put; a non-empty map is extended in
				// place.
				Map<String,String> customHeaders = super.getHeaders();
				if (customHeaders == null ||customHeaders.equals(Collections.emptyMap()))
					customHeaders = new HashMap<>();

				customHeaders.put("Code-Site", "01_20");

				return customHeaders;
			}

			@Override
			protected Map<String, DataPart> getByteData() {
				Map<String, DataPart> params = new HashMap<>();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Compresses to JPEG at quality 80 when Volley builds the body, so bitmap must
				// still hold the picked image at send time.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
				byte[] byteArray = byteArrayOutputStream .toByteArray();
				params.put("photo", new DataPart("photo", byteArray, "image/jpeg"));
				return params;
			}
		};

		// Sets a 20000 ms timeout with one retry; the backoff multiplier of 1.0 keeps the retry at
		// 20 seconds too.
		volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		//adding the request to volley
		CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(volleyMultipartRequest);
	}

	/**
	 * Loads the URL into photo, fitted to the view and masked, with a default picture shown while
	 * loading. A null or empty URL leaves whatever image the layout shows.
	 */
	private void getThumbnail(String urlThumbnail)
	{

		if(null != urlThumbnail) {
			if(!urlThumbnail.isEmpty()) {
				String filePath = (urlThumbnail + "").replace("\\", "");

				// Builds a new Picasso instance on each call, with a listener that only prints
				// load failures.
				Picasso.Builder builder = new Picasso.Builder(getContext());
				builder.listener(new Picasso.Listener() {
					@Override
					public void onImageLoadFailed(final Picasso picasso, final Uri uri, final Exception exception) {
						exception.printStackTrace();
					}
				});
				final RequestCreator creator = builder.build().load(filePath);
				creator.fit();
				creator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
				creator.placeholder(R.drawable.img_ec_child_defaut);

				creator.into(photo);
			}}
	}

}
