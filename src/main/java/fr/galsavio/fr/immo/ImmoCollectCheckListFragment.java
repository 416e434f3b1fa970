package fr.galsavio.fr.immo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.PdfDocument;

import java.util.ArrayList;

/**
 * Displays a flat checklist built from the document categories, with a PDF export of the same
 * list.
 */
public class ImmoCollectCheckListFragment extends BREDFragment {
	private ArrayList<ImmoCollectDoc> mDocs = null;

	private ImmoCollectAdapter adapter;
	private RecyclerView recyclerView;

	/**
	 * Constructeur de ImmoCollecCheckListFragment
	 */
	public ImmoCollectCheckListFragment() {
		/*
			blank fragment constructor
		 */
	}

	/**
	 * Méthode pour instancier un ImmoCollectCheckListFragment
	 * @param list utile pour la mise en place de la liste des documents dans l'adapter
	 * @return ImmoCollectCheckListFragment
	 */
	public static ImmoCollectCheckListFragment newInstance(ArrayList<ImmoCollectDoc> list) {
		Bundle args = new Bundle();
		// The list must be serializable to go into the Bundle; it comes back as a deserialized
		// copy, not the caller's instance.
		args.putSerializable("DOCS", list);

		ImmoCollectCheckListFragment fragment = new ImmoCollectCheckListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Stays null when there are no arguments; initList and createPdf then do nothing.
			mDocs = (ArrayList<ImmoCollectDoc>) args.getSerializable("DOCS");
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
		View view = inflater.inflate(R.layout.fragment_immo_collect_checklist, container, false);

		LoadingView immoLoading = view.findViewById(R.id.immoLoading);
		AppCompatTextView title = view.findViewById(R.id.title);
		title.setText("Checklist des documents à préparer");
		// getActivity() is null once detached; a click at that point would throw.
		view.findViewById(R.id.previousButton).setOnClickListener((v) -> getActivity().onBackPressed());

		view.findViewById(R.id.printButton).setOnClickListener(v -> createPdf());

		//Récupération du recyclerView et paramétrage de l'adapter sur celui-ci
		recyclerView = view.findViewById(R.id.recyclerview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Third constructor: this adapter only shows labels and client documents, no listener or
		// loan.
		adapter = new ImmoCollectAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		// Called after setAdapter so that the adapter check in initList passes.
		initList();
		return view;
	}

	/**
	 * Méthode construisant la liste affichée : pour chaque sous-catégorie, son libellé suivi de ses documents
	 */
	private void initList(){
		// With null or empty docs, setData is never called and the list stays empty.
		if (adapter != null && mDocs != null && !mDocs.isEmpty()) {
			ArrayList<Object> immoCollectsFiltered = new ArrayList<>();

			for(ImmoCollectDoc doc: mDocs) {
				if (doc.subSections != null && !doc.subSections.isEmpty()) {
					for(ImmoCollectSubSection subSection: doc.subSections) {
						// Each label is added as a String, which the adapter shows as a section
						// header (type 3), even when the sub-section has no documents.
						immoCollectsFiltered.add(subSection.libelle);

						if(subSection.documents != null && !subSection.documents.isEmpty()) {
							// Documents follow their label directly, so order is label, its
							// documents, next label, and so on.
							immoCollectsFiltered.addAll(subSection.documents);
						}
					}
				}
			}
			adapter.setData(immoCollectsFiltered);
		}
	}

	private void createPdf() {
		if (mDocs != null && !mDocs.isEmpty()) {
			// Receives the original category list, not the flattened list shown on screen.
			PdfDocument.createPdf(getActivity(), mDocs);
		}
	}
}
