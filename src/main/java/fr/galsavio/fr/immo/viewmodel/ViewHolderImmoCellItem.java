/*
 * Binds a partner company row: title, description, a partner badge for external providers, and an
 * icon fetched through ImmoManager. A tap routes first on serviceProvider and then on substrings
 * of serviceLink, opening a web simulator, an advisor meeting booking, the agenda, the new-mail
 * screen or ImmoDetailFragment; a link that matches none of these falls back to the detail
 * fragment. The agenda route first asks ImmoManager.getAgenda and chooses between the agenda
 * fragment and agenda creation from its answer. The image and click listener are reset by each
 * bind call.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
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
import fr.galsavio.fr.immo.ImmoUtils;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.ui.activities.AdvisorMeetingActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.AlertDialogBuilder;

public class ViewHolderImmoCellItem extends RecyclerView.ViewHolder {

    public  AppCompatTextView mTitle;
    public  ImageView mImageView;
    public  AppCompatActivity mActivity;
    public  AppCompatTextView mSubtitle;
    public  FrameLayout mPartnerCheck;

    public  View mView;

    /**
     * Compared by reference rather than equals, so only the exact object passed to the latest bind
     * qualifies.
     */
    private ImmoPartnerCompany mBoundItem;

    public ViewHolderImmoCellItem(View v, Activity activity) {

        super(v);
        mTitle = v.findViewById(R.id.title);
        mImageView = v.findViewById(R.id.imageView);
        mSubtitle = v.findViewById(R.id.subtitle);
        mPartnerCheck = v.findViewById(R.id.partnerCheck);

        // The cast requires a BREDActivity host; the fragment transactions below use its support
        // fragment manager.
        mActivity = (BREDActivity) activity;
        mView = v;

    }

    public void bind(ImmoPartnerCompany item) {

        mTitle.setText(item.label);
        mSubtitle.setText(item.description);

        // The badge shows for provider "external" or "external_phone" in any letter case; a null
        // or other provider hides it, so a recycled row does not keep an earlier badge.
        if (item.serviceProvider != null && (item.serviceProvider.equalsIgnoreCase("external") || item.serviceProvider.equalsIgnoreCase("external_phone"))) {
            mPartnerCheck.setVisibility(View.VISIBLE);
        } else {
            mPartnerCheck.setVisibility(View.GONE);
        }

        // The icon loads asynchronously; the image is cleared on bind and a late bitmap is applied
        // only if this row is still bound to the same item.
        mBoundItem = item;
        mImageView.setImageDrawable(null);
        // A failed fetch is ignored, leaving the image cleared; a null bitmap is ignored the same
        // way.
        ImmoManager.getIcon(item.picture, new Callback<Bitmap>() {
            @Override
            public void success(Bitmap bitmap) {
                if (bitmap != null && mBoundItem == item) {
                    mImageView.setImageBitmap(bitmap);
                    mImageView.invalidate();
                }
            }

            @Override
            public void failure(BREDError error) {

            }
        });

        // A new listener replaces the previous one on every bind and captures this bind's item.
        mView.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {

                // A null serviceLink skips all provider checks and goes straight to the detail
                // fragment.
                if (item.serviceLink != null) {

                    // For the "bred" provider the serviceLink checks run in order and the first
                    // substring found wins; e.g. a link containing both "/simulateur-pret" and
                    // "/rendezvous/creation/PRIMMO" opens the simulator.
                    if (item.serviceProvider != null && item.serviceProvider.equalsIgnoreCase("bred")) {

                        if (item.serviceLink.contains("/simulateur-pret")) {

                            Log.e("bsdWeb", "bsdWeb ---> viewholderCELLITEM 1");

                            // Opens the loan simulator through ImmoUtils.bsdWeb with a fixed
                            // address and screen title, ignoring the rest of serviceLink.
                            ImmoUtils.bsdWeb(mActivity, "https://simulators.example/credit/opp/enter", "Simulateur de prêt");
                        }
                        else if (item.serviceLink.contains("/rendezvous/creation/PRIMMO")) {

                            AdvisorMeetingActivity.launchWithPreselection(mActivity, "PRIMMO");
                        }
                        else if (item.serviceLink.contains("/servicesimmo/agenda-immo")) {

                            // With no activity the tap does nothing, since both agenda outcomes
                            // need it.
                            if (mActivity != null) {

                                // getAgenda answers asynchronously: true opens ImmoAgendaFragment
                                // in content_frame on the back stack, false or null runs
                                // ImmoUtils.bsdAgendaCreation instead, and a failure shows the
                                // error in a dialog.
                                ImmoManager.getAgenda(new Callback<Boolean>() {

                                    @Override public void success(Boolean value) {

                                        if (value != null && value == true) {

                                            ImmoAgendaFragment immoAgendaFrag = new ImmoAgendaFragment();
                                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                                            transaction.addToBackStack("immoAgendaFragment");
                                            transaction.replace(R.id.content_frame, immoAgendaFrag);
                                            // commitAllowingStateLoss lets the replace run even if
                                            // the callback arrives after the activity saved its
                                            // state, at the risk of the change being lost on
                                            // restore.
                                            transaction.commitAllowingStateLoss();

                                        } else {

                                            ImmoUtils.bsdAgendaCreation(mActivity);
                                        }
                                    }

                                    @Override public void failure(BREDError error) {

                                        // display Error
                                        AlertDialogBuilder.errorDialog(error, mActivity);
                                    }
                                });
                            }
                        }
                        else if (item.serviceLink.contains("mailbox/nouveau")) {

                            // MainActivity.thisRef is a static reference; when it is null the tap
                            // has no effect, otherwise the main menu switches to MAIL_NEW.
                            if (MainActivity.thisRef != null) {

                                MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                            }
                        }
                        else {

                            // Any other "bred" link opens ImmoDetailFragment built from the
                            // service code and the whole item, replacing content_frame and kept on
                            // the back stack.
                            ImmoDetailFragment immoDetailDetail = ImmoDetailFragment.newInstance(item.serviceCode, item);
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            transaction.addToBackStack("ImmoDetailFragment");
                            transaction.replace(R.id.content_frame, immoDetailDetail);
                            transaction.commitAllowingStateLoss();
                        }
                    }
                    else if (item.serviceProvider != null && item.serviceProvider.equalsIgnoreCase("editorial")) {

                        // The editorial provider checks only the simulator and agenda links, in
                        // that order; PRIMMO and mailbox links fall through to the detail fragment
                        // here.
                        if (item.serviceLink.contains("/simulateur-pret")) {

                            ImmoUtils.bsdWeb(mActivity, "https://simulators.example/credit/opp/enter", "Simulateur de prêt");
                        }
                        else if (item.serviceLink.contains("/servicesimmo/agenda-immo")) {

                            if (mActivity != null) {

                                // Same agenda flow as the "bred" branch: true opens the agenda
                                // fragment, false or null starts agenda creation, and a failure
                                // shows an error dialog.
                                ImmoManager.getAgenda(new Callback<Boolean>() {
                                    @Override
                                    public void success(Boolean value) {

                                        if (value != null && value == true) {

                                            ImmoAgendaFragment immoAgendaFrag = new ImmoAgendaFragment();
                                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                                            transaction.addToBackStack("immoAgendaFragment");
                                            transaction.replace(R.id.content_frame, immoAgendaFrag);
                                            transaction.commitAllowingStateLoss();
                                        } else {

                                            ImmoUtils.bsdAgendaCreation(mActivity);
                                        }
                                    }

                                    @Override public void failure(BREDError error) {

                                        // display Error
                                        AlertDialogBuilder.errorDialog(error, mActivity);
                                    }
                                });
                            }
                        } else {

                            ImmoDetailFragment immoDetailDetail = ImmoDetailFragment.newInstance(item.serviceCode, item);
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            transaction.addToBackStack("ImmoDetailFragment");
                            transaction.replace(R.id.content_frame, immoDetailDetail);
                            transaction.commitAllowingStateLoss();
                        }
                    } else {

                        // Any other provider, including a null one, opens the detail fragment
                        // whatever the link.
                        ImmoDetailFragment immoDetailDetail = ImmoDetailFragment.newInstance(item.serviceCode, item);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("ImmoDetailFragment");
                        transaction.replace(R.id.content_frame, immoDetailDetail);
                        transaction.commitAllowingStateLoss();
                    }
                } else {

                    ImmoDetailFragment immoDetailDetail = ImmoDetailFragment.newInstance(item.serviceCode, item);

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("ImmoDetailFragment");
                    transaction.replace(R.id.content_frame, immoDetailDetail);
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

}
