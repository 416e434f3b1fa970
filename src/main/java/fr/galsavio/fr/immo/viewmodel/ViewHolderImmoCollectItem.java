/*
 * Row holder for a loan collect entry: bind stores the loan and shows its project label and
 * number, and a tap on either the cell or the valid button opens ImmoCollectActivity for that
 * loan. Both buttons share the holder itself as their listener, set once in the constructor.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.ImmoCollectActivity;
import fr.galsavio.fr.utils.AlertDialogBuilder;

public class ViewHolderImmoCollectItem extends RecyclerView.ViewHolder implements View.OnClickListener {

    public AppCompatTextView mTitle;
    public AppCompatTextView description;
    public FrameLayout cellButton;
    public AppCompatButton validButton;

    public AppCompatActivity mActivity;

    /**
     * Set only by bind with a non-null loan; until then a tap shows an error dialog instead of
     * navigating.
     */
    private ImmoCollect mPret;

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cellButton:
            case R.id.validButton:

                if (mPret != null) {
                    Intent intent = new Intent(mActivity, ImmoCollectActivity.class);
                    // The whole loan is passed under the "PRET" extra key, which the reader must
                    // use as well.
                    intent.putExtra("PRET", mPret);
                    mActivity.startActivity(intent);
                } else {
                    AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Impossible de récupérer les informations. Merci de réessayer plus tard.", 0), mActivity);
                }
                break;
        }
    }

    public ViewHolderImmoCollectItem(View v, Activity activity) {

        super(v);
        mTitle = v.findViewById(R.id.title);
        description = v.findViewById(R.id.description);
        cellButton = v.findViewById(R.id.cellButton);
        validButton = v.findViewById(R.id.validButton);
        validButton.setOnClickListener(this);
        cellButton.setOnClickListener(this);

        // The cast requires a BREDActivity host; the activity both starts the next screen and
        // anchors the error dialog.
        mActivity = (BREDActivity) activity;

    }

    public void bind(ImmoCollect pret) {

        if (pret != null) {
            mPret = pret;
            // E.g. libelleProjet "Achat" and numero 42 give the title "Achat - n°42".
            mTitle.setText(pret.libelleProjet + " - n°" + pret.numero);
            description.setText("Je consulte les justificatifs de mon projet");
        }
    }

}
