/*
 * Sets up a fixed row for the income-complement simulation. After bind it opens the first saving
 * step as a new fragment when tapped. The constructor fills in the fixed content, and bind only
 * decides whether a tap does anything.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementSavingStep1Fragment;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;

public class ViewHolderSimulationComplement extends RecyclerView.ViewHolder {

    private FragmentActivity mContext;
    public View mView;
    private AppCompatImageView icon;
    private AppCompatTextView title;
    private AppCompatTextView subtitle;

    public ViewHolderSimulationComplement(View view, FragmentActivity context) {
        super(view);
        mContext = context;
        mView = view;
        icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        // The old background is cleared before the drawable is set, and the subtitle is hidden
        // because this row shows only a title.
        icon.setBackground(null);
        icon.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.img_retraite_action2));
        title.setText("Je simule un complément de revenu pour ma retraite");
        subtitle.setVisibility(View.GONE);
    }

    public void bind(RetirementItemAdapter item) {
        // With a null or empty situations list no listener is set, so the row does not react to
        // taps. A recycled holder, though, keeps any listener set by an earlier bind.
        if (item.situations != null && !item.situations.isEmpty()) {
            mView.setOnClickListener(v -> {
                FragmentTransaction fragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
                // add puts the step on top of what is already in content_frame instead of
                // replacing it, and the back stack entry lets the back action remove it again.
                fragmentTransaction.add(R.id.content_frame, RetirementSavingStep1Fragment.newInstance(item.situations));
                fragmentTransaction.addToBackStack("RetirementSavingFragment");
                fragmentTransaction.commit();
            });
        }
    }
}
