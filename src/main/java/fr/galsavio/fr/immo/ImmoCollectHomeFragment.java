/*
 * Shows the home screen of one loan file. The loan arrives through the fragment arguments and is
 * drawn once when the view is created. The screen is drawn again when the fetched list of
 * collected documents comes back. Whether every document is completed, combined with the bank's
 * acceptance flag on the loan, picks one of four states: together they set the description, the
 * checklist visibility, the transfer button label and the colored step header. The fetched list is
 * handed to the checklist and transfer screens, which replace this one in the activity's fragment
 * container and stay on the back stack.
 */
package fr.galsavio.fr.immo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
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
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ImmoCollectHomeFragment extends BREDFragment
{
    private LoadingView                         immoLoading;
    private AppCompatTextView                   infoText;
    private AppCompatTextView                   title;
    private AppCompatTextView                   amount;
    private AppCompatTextView                   description;
    private LinearLayout                        checkListContainer;
    private BredAppCompatTextViewV5Regular900   callContactButton;
    private AppCompatButton transferButton;
    private RecyclerView recyclerView;
    private ImmoCollectAdapter adapter;

    /**
     * Loan read back from the arguments; while it is null, updateView and headerManager draw
     * nothing and getCollectDocs only shows an error dialog.
     */
    private ImmoCollect mPret = null;
    /**
     * True only when every fetched document is completed; it keeps its initial false until a fetch
     * succeeds.
     */
    boolean isPretCompleted = false;
    /**
     * Null until a fetch succeeds; it is handed as is to the checklist and transfer screens when
     * their buttons are clicked.
     */
    private ArrayList<ImmoCollectDoc> immoCollectDocs;

    /**
     * Root view kept so the fetch callback can redraw through updateView after onCreateView has
     * returned.
     */
    private View mView;

    public ImmoCollectHomeFragment() {}

    /**
     * Packs the loan under the PRET key, which onCreate reads back, so the loan type must stay
     * Serializable. Android rebuilds the fragment through the empty constructor above and restores
     * these arguments.
     */
    public static ImmoCollectHomeFragment newInstance(ImmoCollect pret)
    {
        Bundle args = new Bundle();
        args.putSerializable("PRET", pret);

        ImmoCollectHomeFragment fragment = new ImmoCollectHomeFragment();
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
            this.mPret = (ImmoCollect) extras.getSerializable("PRET");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every view is looked up before getCollectDocs runs, so immoLoading is already set when
        // the fetch starts it.
        mView               = inflater.inflate(R.layout.fragment_immo_collect_home, container, false);

        amount              = mView.findViewById(R.id.amount);
        transferButton = mView.findViewById(R.id.transferButton);
        immoLoading         = mView.findViewById(R.id.immoLoading);
        infoText            = mView.findViewById(R.id.infoText);
        title               = mView.findViewById(R.id.title);
        checkListContainer  = mView.findViewById(R.id.checkListContainer);
        description         = mView.findViewById(R.id.description);
        callContactButton   = mView.findViewById(R.id.callContactButton);

        // The contact button is shown only when the loan exists and has contactFinancements set;
        // otherwise it is removed from the layout.
        if (mPret != null && mPret.contactFinancements)
        {
            ImmoManager.displayCallContact(callContactButton, getActivity());
        }
        else
        {
            callContactButton.setVisibility(View.GONE);
        }

        // Closing ends the whole activity, not just this fragment.
        mView.findViewById(R.id.closeButton).setOnClickListener(v -> getActivity().finish());

        // The fetch starts before the first updateView, so the screen is drawn at once from the
        // loan alone and again from the success callback.
        getCollectDocs();
        updateView();

        return mView;
    }

    /**
     * Redraws every part of the screen that depends on the loan; each run builds a new adapter and
     * new click listeners rather than updating the old ones.
     */
    private void updateView()
    {
        if(mPret != null)
        {
            title.setText(mPret.libelleProjet + " - n°" + mPret.numero);
            // The funding amount is formatted by SommeNumberFormat and then gets a space and the
            // euro sign appended.
            amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(mPret.montantFinancement)) + " €");
            
            // The two flags give four cases, and each branch below takes exactly one of them;
            // headerManager sets the header colors for the same four cases.
            if (!isPretCompleted && !mPret.dossierAccepteBanque)
            {
                checkListContainer.setVisibility(View.VISIBLE);

                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                // Deadline: one month and one day after the file was created
                Calendar deadline = Calendar.getInstance();
                deadline.setTime(new Date(mPret.dateCreation));
                // The day is added before the month, and this order matters near the end of a
                // month because adding a month clamps to the month's last day. From 30/01 in a
                // non-leap year, day first gives 31/01 then 28/02; month first would give 28/02
                // then 01/03.
                deadline.add(Calendar.DATE, 1);
                deadline.add(Calendar.MONTH, 1);
                String dateString = formatter.format(deadline.getTime());
                String comment = "Pour étudier votre demande et notamment votre solvabilité, vos documents doivent nous être transmis avant le <b>" + dateString + "</b>.\n\n Pour réaliser une évaluation appropriée, il est nécessaire que vos justificatifs soient exacts et complets.";

                description.setText(StringFormatter.fromHtml(comment));
            }
            else if (isPretCompleted && !mPret.dossierAccepteBanque)
            {
                checkListContainer.setVisibility(View.GONE);
                // All documents completed but not yet accepted by the bank: the checklist is
                // hidden, and the transfer button keeps its action but gets a consult label.
                description.setText("Nous étudions votre dossier pour apporter une réponse dans les meilleurs délais.\n");

                infoText.setVisibility(View.INVISIBLE);
                transferButton.setText("Je consulte mes justificatifs");
            }
            else if (!isPretCompleted && mPret.dossierAccepteBanque)
            {
                checkListContainer.setVisibility(View.VISIBLE);
                description.setText("Afin que votre offre de prêt soit finalisée, merci de nous transmettre les documents ou non conformes dès que possible.");
            }
            else if (isPretCompleted && mPret.dossierAccepteBanque)
            {
                checkListContainer.setVisibility(View.GONE);
                infoText.setVisibility(View.INVISIBLE);
                description.setText("Votre demande de financement est acceptée.\nNous vous informerons dès que votre offre de prêt vous sera transmise.\n");
                transferButton.setText("Je consulte mes justificatifs");
            }

            headerManager(mView);

            // The rows come only from the loan's projets, copied into an Object list to match
            // setData.
            recyclerView = mView.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            adapter = new ImmoCollectAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            
            ArrayList<Object> arrayList = new ArrayList<>();

            arrayList.addAll(mPret.projets);
            adapter.setData(arrayList);

            // The lambda reads immoCollectDocs when it is clicked, not when it is set, so it
            // passes whatever the latest successful fetch stored.
            mView.findViewById(R.id.checkListButton).setOnClickListener(v ->
            {
                FragmentTransaction ftChild = getActivity().getSupportFragmentManager().beginTransaction();
                ftChild.addToBackStack("ImmoCollectCheckListFrag");
                ftChild.replace(R.id.fragmentContainer, ImmoCollectCheckListFragment.newInstance(immoCollectDocs));
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, but then the transaction may not be restored.
                ftChild.commitAllowingStateLoss();
            });

            transferButton.setOnClickListener(v -> {
                FragmentTransaction ftChild = getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();
                ftChild.addToBackStack("ImmoCollectHomeFrag");
                ftChild.replace(R.id.fragmentContainer,
                        ImmoCollectFragment.newInstance(mPret, immoCollectDocs));
                ftChild.commitAllowingStateLoss();
            });
        }
    }

    /**
     * Returns false at the first document whose completed is false, otherwise true. A null or
     * empty list therefore counts as completed, and a list with completed values true, false
     * returns false on the second entry.
     */
    private boolean checkIfCompleted() {
        if (this.immoCollectDocs != null)
        {
            for (ImmoCollectDoc doc : this.immoCollectDocs)
            {
                if (!doc.completed)
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void getCollectDocs()
    {
        // Without a loan number there is nothing to request, so an error is shown and
        // isPretCompleted keeps its value.
        if (mPret == null || mPret.numero == null)
        {
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Impossible d'accéder au dossier. Merci de réessayer ultérieurement.", 0), getActivity());
            return;
        }
        
        if (immoLoading != null)
        {
            immoLoading.start();
        }
        
        ImmoManager.getCollectDocs(mPret.numero, true, new Callback<ArrayList<ImmoCollectDoc>>()
        {
            @Override
            public void success(ArrayList<ImmoCollectDoc> object)
            {
                if (immoLoading != null)
                {
                    immoLoading.stop();
                }
                
                // The list and the flag are stored before the isAdded check, so they are kept even
                // when no redraw can happen.
                immoCollectDocs = object;
                isPretCompleted = checkIfCompleted();
                // A fragment closed before the documents came has no activity to draw with.
                if (!isAdded()) return;
                updateView();
            }

            @Override
            public void failure(BREDError breDError)
            {
                if (immoLoading != null)
                {
                    immoLoading.stop();
                }
                // Nothing is redrawn on failure, so the screen keeps the state drawn from the loan
                // alone.
                AlertDialogBuilder.errorDialog(breDError, getActivity());
            }
        });
    }

    /**
     * Colors the three-step header from the same two flags. Red marks the current step, blue the
     * steps before it and grey the ones after; each connecting line turns blue once the step
     * before it is done.
     */
    private void headerManager(View mView)
    {
        if(mPret != null)
        {
            BredAppCompatTextViewV5Regular900 check1Icon = mView.findViewById(R.id.check1);
            BredAppCompatTextViewV5Regular900 check2Icon = mView.findViewById(R.id.check2);
            BredAppCompatTextViewV5Regular900 check3Icon = mView.findViewById(R.id.check3);
            View line1 = mView.findViewById(R.id.line1);
            View line2 = mView.findViewById(R.id.line2);
            AppCompatTextView subtitleIndicator = mView.findViewById(R.id.subtitleIndicator);
            AppCompatTextView subtitleCheck1 = mView.findViewById(R.id.subtitleCheck1);
            AppCompatTextView subtitleCheck2 = mView.findViewById(R.id.subtitleCheck2);

            // Drawables and colors are read through getActivity, so this must run only while the
            // fragment is attached.
            Drawable blueOval = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_brednewblue);
            Drawable redOval = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_action_color);
            Drawable greyOval = ContextCompat.getDrawable(getActivity(), R.drawable.custom_oval_grey_medium);

            int grey = ContextCompat.getColor(getActivity(), R.color.grey_medium);
            int red = ContextCompat.getColor(getActivity(), R.color.action_color);
            int blue = ContextCompat.getColor(getActivity(), R.color.bred_blue_new);

            // The branch order differs from updateView, but the four branches still cover each
            // flag pair once. Both cases that are not completed draw the same header, whatever the
            // bank flag says.
            if (!isPretCompleted && !mPret.dossierAccepteBanque)
            {
                check3Icon.setText("\uF56D");
                check3Icon.setBackground(redOval);
                subtitleIndicator.setTextColor(red);

                line1.setBackgroundColor(grey);

                check1Icon.setText("");
                check1Icon.setBackground(greyOval);
                subtitleCheck1.setTextColor(grey);

                line2.setBackgroundColor(grey);

                check2Icon.setText("");
                check2Icon.setBackground(greyOval);
                subtitleCheck2.setTextColor(grey);
            }
            else if (isPretCompleted && !mPret.dossierAccepteBanque)
            {
                check3Icon.setText("\uF00C");
                check3Icon.setBackground(blueOval);
                subtitleIndicator.setTextColor(blue);

                line1.setBackgroundColor(blue);

                check1Icon.setText("\uF002");
                check1Icon.setBackground(redOval);
                subtitleCheck1.setTextColor(red);

                line2.setBackgroundColor(grey);

                check2Icon.setText("");
                check2Icon.setBackground(greyOval);
                subtitleCheck2.setTextColor(grey);
            }
            else if (isPretCompleted && mPret.dossierAccepteBanque)
            {
                // Completed and accepted: every step and line is blue except the last step, which
                // shows the same icon as the finished steps but on a red oval.
                check3Icon.setText("\uF00C");
                check3Icon.setBackground(blueOval);
                subtitleIndicator.setTextColor(blue);

                line1.setBackgroundColor(blue);

                check1Icon.setText("\uF00C");
                check1Icon.setBackground(blueOval);
                subtitleCheck1.setTextColor(blue);

                line2.setBackgroundColor(blue);

                check2Icon.setText("\uF00C");
                check2Icon.setBackground(redOval);
                subtitleCheck2.setTextColor(red);
            }
            else if (!isPretCompleted && mPret.dossierAccepteBanque)
            {
                check3Icon.setText("\uF56D");
                check3Icon.setBackground(redOval);
                subtitleIndicator.setTextColor(red);

                line1.setBackgroundColor(grey);

                check1Icon.setText("");
                check1Icon.setBackground(greyOval);
                subtitleCheck1.setTextColor(grey);

                line2.setBackgroundColor(grey);

                check2Icon.setText("");
                check2Icon.setBackground(greyOval);
                subtitleCheck2.setTextColor(grey);
            }
        }
    }
}
