package fr.galsavio.fr.immo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectProject;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;
import fr.galsavio.fr.immo.viewmodel.ViewHolderCollectChecklistSectionItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderCollectDocItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderCollectHomeItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderCollectSubSectionDocClientItem;
import fr.galsavio.fr.immo.viewmodel.ViewHolderCollectSubSectionItem;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class ImmoCollectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Never null and never replaced; setData copies into it, so later changes to the caller's list
	 * do not reach the adapter.
	 */
	private ArrayList<Object> mDataCollect = new ArrayList<>();
	public AppCompatActivity mContext;
	public ImmoCollectInterface mListener;

	public ArrayList<ImmoCollectDoc> mImmoCollectDocs;
	public ImmoCollectDoc mDoc;
	public ImmoCollect mPret;

	/**
	 * Constructeur de l'adapter
	 * @param activity activité hôte, transmise aux viewholders
	 * @param immoCollectDoc document transmis aux items des sous-catégories
	 * @param listener listener transmis aux items des sous-catégories
	 * @param list La liste des différentes catégories de projet avec leur sous-catégorie. Utile pour la gestion des documents
	 */
	public ImmoCollectAdapter(Activity activity, ImmoCollectDoc immoCollectDoc, ImmoCollectInterface listener, ArrayList<ImmoCollectDoc> list){
		// The cast requires the host to be a BREDActivity; any other Activity throws
		// ClassCastException here.
		mContext = (BREDActivity) activity;
		mListener = listener;
		mDoc = immoCollectDoc;
		mImmoCollectDocs = list;
	}

	/**
	 * Second constructeur de l'adapter
	 * @param activity activité hôte, transmise aux viewholders
	 * @param list La liste des différentes catégories de projet avec leur sous-catégorie. Utile pour la gestion des documents
	 * @param pret pret transmis aux items document
	 */
	public ImmoCollectAdapter(Activity activity, ArrayList<ImmoCollectDoc> list, ImmoCollect pret){
		// Same cast rule as the first constructor; mListener and mDoc stay null with this
		// constructor.
		mContext = (BREDActivity) activity;
		mImmoCollectDocs = list;
		mPret = pret;
	}

	/**
	 * Troisème contructeur de l'adapter (utilisation pour la checklist)
	 * @param activity activité hôte, transmise aux viewholders
	 */
	public ImmoCollectAdapter(Activity activity){
		// Checklist use: mImmoCollectDocs, mListener, mDoc and mPret all stay null, so only String
		// and ImmoCollectSubSectionDocClient items fit this instance.
		mContext = (BREDActivity) activity;
	}

	/**
	 * Méthode utile pour donner à l'adapter les informations nécessaires à l'affichage dans le recyclerView demandé
	 * Suivant le type d'objet contenu dans le tableau, l'adapter choisit le template adéquate
	 * @param data ArrayList d'object contenant toutes les données à afficher
	 */
	public void setData(ArrayList<Object> data){
		// A null list is ignored and the current content kept; an empty list clears the display.
		if(data != null) {
			mDataCollect.clear();
			mDataCollect.addAll(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		return mDataCollect.size();
	}

	/**
	 * Méthode utile pour retourner un int correspondant à la viewholder souhaitée à utiliser sur chaque item de la position donnée
	 * @param position position de l'item
	 * @return int correspondant au viewType de l'objet à la position demandée
	 */
	@Override
	public int getItemViewType(int position) {
		// Out-of-range positions and unknown item types fall back to type 0, so they get the
		// header view holder.
		if(mDataCollect != null && position < mDataCollect.size()) {
			Object item = mDataCollect.get(position);

			if(item instanceof ImmoCollectProject){
				// These numbers must match the cases in onCreateViewHolder and onBindViewHolder;
				// changing one without the others routes items to the wrong holder.
				return 0; // Permet le routage vers la viewholder du header (catégorie, référence, ...)
			}else if(item instanceof ImmoCollectDoc){
				return 1; // Permet le routage vers la viewholder des items document
			}else if(item instanceof ImmoCollectSubSection){
				return 2; // Permet le routage vers la viewholder des items des sous-catégories de projet
			}else if(item instanceof String){
				return 3; // Permet le routage vers la viewholder de la checklist (affichage du nom de la sous-catégorie)
			}else if(item instanceof ImmoCollectSubSectionDocClient) {
				return 4; // Permet le routage vers la viewholder de la checklist (affichage des items Documents)
			}

			// Unknown item types reach case 0, where the instanceof check in onBindViewHolder
			// skips binding and leaves the holder unbound.
			return 0;
		}
		return 0;
	}

	/**
	 * Méthode instanciant une nouvelle viewholder
	 * @param parent parent de la viewholder à instancier, utile pour retrouver l'emplacement adéquate pour l'inflater
	 * @param viewType int correspondant à la viewholder à choisir
	 * @return viewholder instanciée
	 */
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;

		switch (viewType) {
			case 0:
			// Grouped with case 0 so any unexpected view type still yields a holder instead of an
			// uninitialised variable.
			default:
				viewHolder = new ViewHolderCollectHomeItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_home_adapter, parent, false), mContext);
				break;

			case 1:
				viewHolder = new ViewHolderCollectDocItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_doc_adapter, parent, false), mContext, mImmoCollectDocs);
				break;

			case 2:
				viewHolder = new ViewHolderCollectSubSectionItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_subsection_adapter, parent, false), mContext, mListener, mImmoCollectDocs);
				break;

			case 3:
				viewHolder = new ViewHolderCollectChecklistSectionItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_checklist_section_adapter, parent, false), mContext);
				break;

			case 4:
				viewHolder = new ViewHolderCollectSubSectionDocClientItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_item_collect_checklist_subsection_docclient_adapter, parent, false), mContext);
				break;
		}
		return viewHolder;
	}


	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Read before dispatching; each case checks instanceof again so a type mismatch leaves the
		// holder untouched instead of throwing.
		Object item = mDataCollect.get(position);
		switch (getItemViewType(position)) {
			case 0:
				ViewHolderCollectHomeItem viewHolderHomeItem = (ViewHolderCollectHomeItem) holder;
				if(item instanceof ImmoCollectProject) {
					viewHolderHomeItem.bind((ImmoCollectProject) item);
				}
				break;

			case 1:
				ViewHolderCollectDocItem viewHolderCollectDocItem = (ViewHolderCollectDocItem) holder;
				if(item instanceof ImmoCollectDoc) {
					viewHolderCollectDocItem.bind((ImmoCollectDoc) item, mPret);
				}
				break;

			case 2:
				ViewHolderCollectSubSectionItem viewHolderSubSectionItem = (ViewHolderCollectSubSectionItem) holder;
				if(item instanceof ImmoCollectSubSection) {
					// Passes the adapter itself so the sub-section holder can call back into it.
					viewHolderSubSectionItem.bind((ImmoCollectSubSection) item, this, mDoc);
				}
				break;

			case 3:
				ViewHolderCollectChecklistSectionItem viewHolderChecklistSectionItem = (ViewHolderCollectChecklistSectionItem) holder;
				if(item instanceof String) {
					viewHolderChecklistSectionItem.bind((String) item);
				}
				break;

			case 4:
				ViewHolderCollectSubSectionDocClientItem viewHolderChecklistDocItem = (ViewHolderCollectSubSectionDocClientItem) holder;
				if(item instanceof ImmoCollectSubSectionDocClient) {
					viewHolderChecklistDocItem.bind((ImmoCollectSubSectionDocClient) item);
				}
				break;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when items move.
		return position;
	}

}
