/*
 * Screen showing one loan's document collection, with a three-step progress header above the
 * document list. The arguments supply the loan and a first document list, and onCreate reads them
 * before onCreateView uses them. The adapter starts with no rows; rows appear only after
 * getCollectDocs, run on every onResume, gets a server response. That response replaces
 * immoCollectDocs, sets isPretCompleted through checkIfCompleted, and redraws the header through
 * headerManager, using the view kept in mView.
 */
package fr.galsavio.fr.immo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class ImmoCollectFragment extends BREDFragment {
	/**
	 * Starts as the list from the arguments and is replaced by each successful fetch response,
	 * which may be null.
	 */
	private ArrayList<ImmoCollectDoc> immoCollectDocs;

	private ImmoCollectAdapter adapter;
	private RecyclerView recyclerView;
	private LoadingView loadingView;
	private BredAppCompatTextViewV5Regular900 callContactButton;

	/**
	 * Set only in the fetch success callback, so the header drawn during onCreateView reads its
	 * previous value, false on a new instance.
	 */
	boolean isPretCompleted = false;

	/**
	 * Kept so the asynchronous fetch callback can find the header views again and redraw them.
	 */
	private View mView;
	private ImmoCollect mPret = null;

	/**
	 * Constructeur de ImmoCollectFragment
	 */
	public ImmoCollectFragment() {
		/*
			blank fragment constructor
		 */
	}

	/**
	 * Méthode pour instancier un ImmoCollectFragment
	 * @param pret le pret sélectionné
	 * @param list utile pour la mise en place des données dans l'adapter
	 * @return ImmoCollectFragment
	 */
	public static ImmoCollectFragment newInstance(ImmoCollect pret, ArrayList<ImmoCollectDoc> list) {
		Bundle args = new Bundle();
		args.putSerializable("PRET", pret);
		args.putSerializable("DOCS", list);

		ImmoCollectFragment fragment = new ImmoCollectFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mPret = (ImmoCollect) args.getSerializable("PRET");
			immoCollectDocs = (ArrayList<ImmoCollectDoc>) args.getSerializable("DOCS");
		}
	}

	/**
	 * Méthode appelée au démarage ou redémarage de l'activité pour instancier la view voulue
	 * @param inflater inflater nécessaire pour "gonfler" la view
	 * @param container container du fragment
	 * @param savedInstanceState état sauvegardé du fragment
	 * @return View instanciée
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_immo_collect, container, false);

		loadingView = mView.findViewById(R.id.immoLoading);
		AppCompatTextView title = mView.findViewById(R.id.title);
		callContactButton = mView.findViewById(R.id.callContactButton);

		// The call button is set up only when the loan has contactFinancements set; a missing loan
		// or a false flag hides it entirely.
		if(mPret != null && mPret.contactFinancements)
			ImmoManager.displayCallContact(callContactButton, getActivity());
		else
			callContactButton.setVisibility(View.GONE);

		mView.findViewById(R.id.previousButton).setOnClickListener((v) -> getActivity().onBackPressed());

		//Récupération du recyclerView et paramétrage de l'adapter sur celui-ci
		recyclerView = mView.findViewById(R.id.recyclerview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		// This constructor only stores the docs and the loan for the document viewholders and sets
		// no rows, so the list stays empty until getCollectDocs calls setData.
		adapter = new ImmoCollectAdapter(getActivity(), immoCollectDocs, mPret);
		recyclerView.setAdapter(adapter);
		//On définit ici le séparateur entre chaque item
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
		recyclerView.addItemDecoration(dividerItemDecoration);

		if(mPret != null){
			// For example, libelleProjet "Achat" and numero "42" give the title "Achat - n°42".
			title.setText(mPret.libelleProjet + " - n°"+ mPret.numero);
			// Draws the header with the current isPretCompleted; it is redrawn once the fetch
			// result is known.
			headerManager(mView);
		}

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The documents are refetched every time the fragment resumes, including its first
		// display, so the list and the header follow the latest response.
		getCollectDocs();
	}

	/**
	 * Méthode utile pour la récupération et la gestion des documents reçus.
	 * Lance les méthodes de callback via ImmoManager.getCollectDocs()
	 */
	private void getCollectDocs(){
		if (mPret != null && mPret.numero != null) {
			if (loadingView != null) {
				loadingView.start();
			}
			// Nothing is fetched without a loan number; the else branch shows an error instead and
			// never starts the loading view.
			ImmoManager.getCollectDocs(mPret.numero, false, new Callback<ArrayList<ImmoCollectDoc>>() {

				@Override
				public void success(ArrayList<ImmoCollectDoc> response) {
					if (loadingView != null) {
						loadingView.stop();
					}
					// Must be assigned before checkIfCompleted, which reads this field rather than
					// the response.
					immoCollectDocs = response;
					// A null response counts as completed, because checkIfCompleted returns true
					// on null, while the adapter keeps its previous rows.
					isPretCompleted = checkIfCompleted();

					if (immoCollectDocs != null) {
						ArrayList<Object> data = new ArrayList<>();
						data.addAll(immoCollectDocs);
						// setData clears the adapter and re-adds every document, so each fetch
						// fully replaces the displayed list.
						adapter.setData(data);
					}

					// headerManager needs the activity to resolve drawables and colors, so the
					// redraw is skipped if the fragment is no longer attached when the response
					// arrives.
					if (getActivity() != null) {
						headerManager(mView);
					}
				}

				@Override
				public void failure(BREDError error) {
					if (loadingView != null) {
						loadingView.stop();
					}
					// On failure the loading view stops and the list and header keep whatever they
					// last showed.
					AlertDialogBuilder.errorDialog(error, getActivity());
				}
			});
		} else {
			AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Impossible d'accéder au dossier. Merci de réessayer ultérieurement.", 0), getActivity());
		}
	}

	/**
	 * Three steps (check3, check1, check2) in that display order.
	 */
	private void headerManager(View mView){
		if(mPret != null) {
			BredAppCompatTextViewV5Regular900 check3Icon = mView.findViewById(R.id.check3);
			BredAppCompatTextViewV5Regular900 check1Icon = mView.findViewById(R.id.check1);
			BredAppCompatTextViewV5Regular900 check2Icon = mView.findViewById(R.id.check2);
			View line1 = mView.findViewById(R.id.line1);
			View line2 = mView.findViewById(R.id.line2);
			AppCompatTextView subtitleIndicator = mView.findViewById(R.id.subtitleIndicator);
			AppCompatTextView subtitleCheck1 = mView.findViewById(R.id.subtitleCheck1);
			AppCompatTextView subtitleCheck2 = mView.findViewById(R.id.subtitleCheck2);
			Drawable roundedGrey = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_grey_medium);
			Drawable roundedRed = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_action_color);
			Drawable roundedBlue = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_brednewblue);
			int color_grey = ContextCompat.getColor(getActivity(), R.color.grey_medium);
			int color_action = ContextCompat.getColor(getActivity(), R.color.action_color);
			int color_blue = ContextCompat.getColor(getActivity(), R.color.bred_blue_new);

			// Outcome of the two flags: documents incomplete and not accepted makes step check3
			// the active red step, with both lines and the other steps grey.
			if(!isPretCompleted && !mPret.dossierAccepteBanque){
				check3Icon.setText("\uf56d");
				check3Icon.setBackground(roundedRed);
				subtitleIndicator.setTextColor(color_action);
				line1.setBackgroundColor(color_grey);

				check1Icon.setText("");
				check1Icon.setBackground(roundedGrey);
				subtitleCheck1.setTextColor(color_grey);
				line2.setBackgroundColor(color_grey);

				check2Icon.setText("");
				check2Icon.setBackground(roundedGrey);
				subtitleCheck2.setTextColor(color_grey);
			}
			else if(isPretCompleted && !mPret.dossierAccepteBanque){
				check3Icon.setText("\uf00c");
				check3Icon.setBackground(roundedBlue);
				subtitleIndicator.setTextColor(color_blue);
				line1.setBackgroundColor(color_blue);

				check1Icon.setText("\uf002");
				check1Icon.setBackground(roundedRed);
				subtitleCheck1.setTextColor(color_action);
				line2.setBackgroundColor(color_grey);

				check2Icon.setText("");
				check2Icon.setBackground(roundedGrey);
				subtitleCheck2.setTextColor(color_grey);
			}
			else if(isPretCompleted && mPret.dossierAccepteBanque){
				check3Icon.setText("\uf00c");
				check3Icon.setBackground(roundedBlue);
				subtitleIndicator.setTextColor(color_blue);
				line1.setBackgroundColor(color_blue);

				check1Icon.setText("\uf00c");
				check1Icon.setBackground(roundedBlue);
				subtitleCheck1.setTextColor(color_blue);
				line2.setBackgroundColor(color_blue);

				check2Icon.setText("\uf00c");
				check2Icon.setBackground(roundedRed);
				subtitleCheck2.setTextColor(color_action);
			}
			else if(!isPretCompleted && mPret.dossierAccepteBanque){
				check3Icon.setText("\uf56d");
				check3Icon.setBackground(roundedRed);
				subtitleIndicator.setTextColor(color_action);
				line1.setBackgroundColor(color_grey);

				check1Icon.setText("");
				check1Icon.setBackground(roundedGrey);
				subtitleCheck1.setTextColor(color_grey);
				line2.setBackgroundColor(color_grey);

				check2Icon.setText("");
				check2Icon.setBackground(roundedGrey);
				subtitleCheck2.setTextColor(color_grey);
			}
		}
	}

	/**
	 * Returns true for a null or empty list, and false as soon as any document has completed
	 * false; for example, flags true then false give false.
	 */
	private boolean checkIfCompleted() {
		if (immoCollectDocs == null) {
			return true;
		}

		for (ImmoCollectDoc immoCollectDoc : immoCollectDocs) {
			if (!immoCollectDoc.completed) {
				return false;
			}
		}

		return true;
	}
}
