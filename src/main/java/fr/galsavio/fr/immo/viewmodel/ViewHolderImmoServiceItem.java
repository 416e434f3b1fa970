/*
 * Binds one row of the immo home list to either a partner service or the moving agenda, chosen by
 * the object's runtime type. Both branches set the title, the subtitle and a tap handler that
 * swaps the main content frame for a fragment kept on the back stack. Only the service branch
 * loads an icon, asynchronously, through ImmoManager.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.immo.ImmoAgendaFragment;
import fr.galsavio.fr.immo.ImmoDetailFragment;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoPartnerCompanyService;

/**
 * A running service of the immo home: a subscribed partner service, which opens its detail, or
 * the moving agenda, which opens the agenda.
 */
public class ViewHolderImmoServiceItem extends RecyclerView.ViewHolder {

    public AppCompatTextView mTitle;
    public AppCompatTextView mSubtitle;
    public ImageView mImageView;
    public AppCompatActivity mActivity;
    public View mView;

    public ViewHolderImmoServiceItem(View item, AppCompatActivity activity) {
        super(item);
        mActivity = activity;
        mView = item;
        mTitle = item.findViewById(R.id.title);
        mSubtitle = item.findViewById(R.id.subtitle);
        mImageView = item.findViewById(R.id.imageView);
    }

    /**
     * An object of any other type leaves the row's texts and listener as they were last bound.
     */
    public void bind(Object object) {
        if (object instanceof ImmoPartnerCompanyService) {
            final ImmoPartnerCompanyService service = (ImmoPartnerCompanyService) object;
            mTitle.setText(service.label);
            // Shows the short summary when there is one; the description is used only when
            // titleResume is null.
            mSubtitle.setText(service.titleResume != null ? service.titleResume : service.description);
            // The icon arrives later; a null bitmap or a failure leaves the image view unchanged.
            ImmoManager.getIcon(service.picture, new Callback<Bitmap>() {
                @Override
                public void success(Bitmap bitmap) {
                    if (bitmap != null) mImageView.setImageBitmap(bitmap);
                }

                @Override
                public void failure(BREDError error) {
                }
            });
            mView.setOnClickListener(v -> show(ImmoDetailFragment.newInstance(service.serviceCode, service.immoPartnerCompany), "ImmoDetailFragment"));
        } else if (object instanceof ImmoAgenda) {
            ImmoAgenda agenda = (ImmoAgenda) object;
            mTitle.setText("Mon agenda de déménagement");
            // Shows the event count: three events give "3 tâche(s)", and a null list gives an
            // empty subtitle.
            mSubtitle.setText(agenda.eventList != null ? agenda.eventList.size() + " tâche(s)" : "");
            mView.setOnClickListener(v -> show(new ImmoAgendaFragment(), "immoAgendaFragment"));
        }
    }

    /**
     * Replacing the content frame and adding the change to the back stack lets Back return to the
     * immo home. commitAllowingStateLoss commits even after the activity has saved its state, but
     * then the change is not kept if that state is restored.
     */
    private void show(androidx.fragment.app.Fragment fragment, String name) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(name);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
    }
}
