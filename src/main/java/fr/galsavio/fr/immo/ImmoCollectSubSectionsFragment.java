/*
 * Lists the subsections of one collected document, which arrives in the fragment arguments
 * together with the full document list and the loan. The rows alternate a subsection's label
 * string and the subsection itself in an ImmoCollectAdapter. A reload fetches the documents again,
 * takes the one whose label matches the current document and rebuilds the rows. Two things trigger
 * a reload: the adapter, through the callback it gets at construction, and any notification from
 * ImmoSignatureDocObservable. The observer is added in onCreateView and removed in onDestroyView,
 * so it lives only as long as the view.
 */
package fr.galsavio.fr.immo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.ui.activities.ImmoCollectActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ImmoSignatureDocObservable;

import java.util.ArrayList;
import java.util.Observer;

public class ImmoCollectSubSectionsFragment extends BREDFragment
{
    private LoadingView loadingView;
    private ImmoCollectAdapter adapter;
    private RecyclerView recyclerView;
    private BredAppCompatTextViewV5Regular900 callContactButton;
    /**
     * Kept in a field because deleteObserver needs the same instance that addObserver received.
     */
    private Observer fileSignatureObserver;
    private ArrayList<ImmoCollectDoc> immoCollectDocs;

    private ImmoCollectDoc mDoc = null;
    private ImmoCollect mPret = null;

    public ImmoCollectSubSectionsFragment() {}

    /**
     * Stores the document, the full list and the loan under DOC, DOCS and PRET; onCreate reads
     * them back with these same keys.
     */
    public static ImmoCollectSubSectionsFragment newInstance(ImmoCollectDoc doc, ArrayList<ImmoCollectDoc> immoCollectDocs, ImmoCollect pret)
    {
        Bundle args = new Bundle();
        args.putSerializable("DOC", doc);
        args.putSerializable("DOCS", immoCollectDocs);
        args.putSerializable("PRET", pret);

        ImmoCollectSubSectionsFragment fragment = new ImmoCollectSubSectionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null)
        {
            this.mDoc = (ImmoCollectDoc) extras.getSerializable("DOC");
            // Unchecked cast: the bundle returns only a Serializable, so this depends on DOCS
            // holding the list that newInstance put there.
            this.immoCollectDocs = (ArrayList<ImmoCollectDoc>) extras.getSerializable("DOCS");
            this.mPret = (ImmoCollect) extras.getSerializable("PRET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_immo_collect_subsections, container, false);

        loadingView = mView.findViewById(R.id.immoLoading);
        AppCompatTextView title = mView.findViewById(R.id.title);
        mView.findViewById(R.id.previousButton).setOnClickListener(v -> getActivity().onBackPressed());

        this.recyclerView = mView.findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets this document, the full list and a reload callback it can call to fetch
        // the documents again.
        this.adapter = new ImmoCollectAdapter(getActivity(), mDoc, () -> getCollectDocs(), immoCollectDocs);
        this.recyclerView.setAdapter(this.adapter);

        callContactButton   = mView.findViewById(R.id.callContactButton);
        if (mPret != null && mPret.contactFinancements)
        {
            ImmoManager.displayCallContact(callContactButton, getActivity());
        }
        else
        {
            callContactButton.setVisibility(View.GONE);
        }

        // Each subsection adds two rows, its label and then itself, so two subsections give four
        // rows in the order label, item, label, item; with no subsections the list is set empty.
        if(this.mDoc != null)
        {
            title.setText(mDoc.libelle);
            ArrayList<Object> arrayList = new ArrayList<>();

            if (this.mDoc.subSections != null)
            {
                for (ImmoCollectSubSection subSection : this.mDoc.subSections)
                {
                    arrayList.add(subSection.libelle);

                    arrayList.add(subSection);
                }
            }
            this.adapter.setData(arrayList);
        }

        // Both observer arguments are ignored, so any notification reloads the documents.
        fileSignatureObserver = (o, arg) ->
        {
            android.util.Log.e("OBSERVER", "RELOAD -> GETCOLLECDOCS : ImmoCollectSubSectionsFragment");
            getCollectDocs();
        };
        Log.e("OBSERVER", "ADD fileSignatureObserver");
        ImmoSignatureDocObservable.getInstance().addObserver(fileSignatureObserver);

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removing the observer here stops notifications from reaching this fragment once its view
        // is gone.
        Log.e("OBSERVER", "DELETE fileSignatureObserver");
        if (fileSignatureObserver != null)
        {
            ImmoSignatureDocObservable.getInstance().deleteObserver(this.fileSignatureObserver);
        }
    }

    private void getCollectDocs()
    {
        // The loan comes from ImmoCollectActivity.mPret, not from this fragment's arguments;
        // without a number an error dialog is shown and nothing is fetched.
        ImmoCollect pret = ImmoCollectActivity.mPret;
        if (pret == null || pret.numero == null)
        {
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Impossible d'accéder au dossier. Merci de réessayer ultérieurement.", 0), getActivity());
            return;
        }

        if (this.loadingView != null)
        {
            this.loadingView.start();
        }

        ImmoManager.getCollectDocs(pret.numero, true, new Callback<ArrayList<ImmoCollectDoc>>()
        {
            @Override
            public void success(ArrayList<ImmoCollectDoc> object)
            {
                if (loadingView != null)
                {
                    loadingView.stop();
                }

                ImmoCollectDoc newDoc = null;
                for (ImmoCollectDoc doc : object)
                {
                    // The first document whose label equals the current one, ignoring case,
                    // replaces it, so Revenus matches REVENUS. mDoc must be set here, because its
                    // libelle is read on every pass.
                    if (doc.libelle != null && doc.libelle.equalsIgnoreCase(mDoc.libelle))
                    {
                        newDoc = doc;
                        break;
                    }
                }

                // With no match, the current document and the rows stay unchanged.
                if (newDoc != null)
                {
                    mDoc = newDoc;
                    if(mDoc != null)
                    {
                        ArrayList<Object> arrayList = new ArrayList<>();
                        if (mDoc.subSections != null)
                        {
                            for (ImmoCollectSubSection subSection : mDoc.subSections)
                            {
                                arrayList.add(subSection.libelle);
                                arrayList.add(subSection);
                            }
                        }
                        adapter.setData(arrayList);
                    }
                }
            }

            @Override
            public void failure(BREDError breDError)
            {
                if (loadingView != null)
                {
                    loadingView.stop();
                }

                // On failure only the loading view is stopped and the error shown; the rows stay
                // as they were.
                AlertDialogBuilder.errorDialog(breDError, getActivity());
            }
        });
    }
}
