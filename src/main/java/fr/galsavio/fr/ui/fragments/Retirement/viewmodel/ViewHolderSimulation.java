/*
 * Sets up a fixed entry row for the retirement simulation. The constructor fills in the icon and
 * the label and wires a tap to open the simulation choice through the retirement helper, so the
 * row has no bind step.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementUtil;

public class ViewHolderSimulation extends RecyclerView.ViewHolder {

    private AppCompatActivity mContext;
    public View mView;
    private AppCompatImageView icon;
    private AppCompatTextView title;

    public ViewHolderSimulation(View view, AppCompatActivity context) {
        super(view);
        mContext = context;
        mView = view;
        icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
        icon.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.img_retraite_action1));
        title.setText("Je simule ma retraite");

        // The tap uses the activity stored in mContext, so the holder must be built with an
        // activity that can still show a dialog.
        mView.setOnClickListener(v -> {
            RetirementUtil.bsdSelection(mContext);
        });
    }
}
