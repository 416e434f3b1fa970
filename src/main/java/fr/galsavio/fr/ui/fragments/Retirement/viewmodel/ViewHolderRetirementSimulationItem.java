/*
 * Binds one saved retirement situation to a history row and, on tap, stacks that situation's
 * simulation list over the current screen. The constructor looks up the row view and its two text
 * views once. Because of that, bind can run again each time the row is recycled: it rewrites both
 * texts and replaces the click listener, so the tap always refers to the situation bound last.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementInterface;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementSavingStep2Fragment;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A saved retirement situation in the history: its label, creation date and number of
 * simulations; a tap lists its simulations (saving step 2).
 */
public class ViewHolderRetirementSimulationItem extends RecyclerView.ViewHolder {

    private final BREDActivity mContext;
    private final View mView;
    private final AppCompatTextView title;
    private final AppCompatTextView subtitle;

    public ViewHolderRetirementSimulationItem(View view, BREDActivity context, RetirementInterface listener) {
        super(view);
        mContext = context;
        mView = view;
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
    }

    public void bind(final RetirementItemSituation situation) {
        title.setText(situation.label);
        // A null simulation list counts as zero, so the subtitle reads "0 simulation(s)" and a tap
        // does nothing.
        int count = situation.retirements != null ? situation.retirements.size() : 0;
        // The creation time is passed to Date, so it is read as milliseconds since the epoch and
        // shown day/month/year in the device's time zone.
        subtitle.setText("Créée le " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(situation.dateCreation)) + " - " + count + " simulation(s)");
        mView.setOnClickListener(v -> {
            if (count > 0) {
                FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps the history list alive under the new screen, and
                // the back-stack entry lets Back remove the new screen again.
                transaction.add(R.id.content_frame, RetirementSavingStep2Fragment.newInstance(situation));
                transaction.addToBackStack("RetirementSavingFragment");
                transaction.commit();
            }
        });
    }
}
