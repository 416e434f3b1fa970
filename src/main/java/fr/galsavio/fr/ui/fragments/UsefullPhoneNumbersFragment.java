/*
 * Builds a fixed list of seven help entries and shows them in a vertical RecyclerView. The entries
 * cover agencies, tutorials, card opposition, claims, advisor, mobile assistance and complaints.
 * updateDisplay hands the list to PhoneNumberAdapter, which binds each entry's title, subtitle and
 * icon text into one row layout. Tapping a row opens the screen chosen by the entry's type,
 * started from the hosting activity. The advisor entry falls back to the help screen when no user
 * is loaded, and the complaints entry opens a web page.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.PhoneNumberInfo;
import fr.galsavio.fr.ui.activities.AccidentActivity;
import fr.galsavio.fr.ui.activities.AdvisorActivity;
import fr.galsavio.fr.ui.activities.AgenciesActivity;
import fr.galsavio.fr.ui.activities.AssistanceActivity;
import fr.galsavio.fr.ui.activities.HelpActivity;
import fr.galsavio.fr.ui.activities.OppositionActivity;
import fr.galsavio.fr.ui.activities.TutorialActivity;
import fr.galsavio.fr.ui.activities.WebViewActivity;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class UsefullPhoneNumbersFragment extends BREDFragment
{
    /**
     * Created in onCreateView; updateDisplay dereferences it, so it can only run after the view
     * exists.
     */
    public PhoneNumberAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_usefull_phonenumbers, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new PhoneNumberAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        updateDisplay();

        return view;
    }

    /**
     * Replaces the adapter contents with the list below: list order is display order, and each
     * entry's type is matched by the switch in bind.
     */
    public void updateDisplay()
    {
        ArrayList<PhoneNumberInfo> datatoDiplay = new ArrayList<>();
        datatoDiplay.add(new PhoneNumberInfo("Trouver une agence", "Trouver l'agence la plus proche de vous", "\uf041", 5));
        datatoDiplay.add(new PhoneNumberInfo("Consulter les tutoriels", "Retrouvez les vidéos explicatives pour vous guider dans votre application", "\uf19d", 6));
        datatoDiplay.add(new PhoneNumberInfo("Faire opposition", "En cas de perte ou de vol de votre carte bancaire", "\uf09d", 0));
        datatoDiplay.add(new PhoneNumberInfo("Déclarer un sinistre", "Pour déclarer un sinistre ou contacter l'assistance", "\uf06d", 1));
        datatoDiplay.add(new PhoneNumberInfo("Joindre un conseiller", "Profitez de l'aide de nos conseillers Banque Exemple pour vos différentes opérations", "\uf2a0", 2));
        datatoDiplay.add(new PhoneNumberInfo("Assistance Mobile", "Pour toute demande d'assistance sur votre application mobile", "\uf17b", 3));
        datatoDiplay.add(new PhoneNumberInfo("Plainte et réclamation", "Une insatisfaction, un désaccord, une réclamation, une plainte?", "\uf119", 4));
        adapter.setData(datatoDiplay);
    }

    /**
     * Keeps the activity that is used to start every screen opened from a row.
     */
    public static class PhoneNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public FragmentActivity mContext;
        private ArrayList<PhoneNumberInfo> mData = new ArrayList<>();

        public PhoneNumberAdapter(FragmentActivity context)
        {
            mContext = context;
        }

        /**
         * A null list is ignored and the current rows stay; otherwise the contents are replaced by
         * a copy and the whole list is refreshed.
         */
        public void setData(ArrayList<PhoneNumberInfo> data)
        {
            if (data != null)
            {
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount()
        {
            return mData.size();
        }

        /**
         * Uses the entry's type as its view type, or 0 for an out-of-range position;
         * onCreateViewHolder ignores it, so every type shares the phonenumber_item layout.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (mData != null && position < mData.size())
            {
                PhoneNumberInfo item = mData.get(position);
                return item.type;
            }
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Inflated against the parent without attaching, so the RecyclerView adds the row
            // itself.
            return new ViewHolderPhoneItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.phonenumber_item, parent, false), mContext);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because onCreateViewHolder creates only this holder type.
            ViewHolderPhoneItem viewHolderPhoneItem = (ViewHolderPhoneItem) holder;
            PhoneNumberInfo item = mData.get(position);
            viewHolderPhoneItem.bind(item);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Looks up the row's views once per inflated row so that bind only sets texts and the
         * click listener.
         */
        public class ViewHolderPhoneItem extends RecyclerView.ViewHolder
        {
            public FragmentActivity mActivity;
            public View mView;
            public AppCompatTextView mTitle;
            public AppCompatTextView mSubtitle;
            public AppCompatTextView mIcon;

            public ViewHolderPhoneItem(View itemView, FragmentActivity mContext)
            {
                super(itemView);
                mIcon = itemView.findViewById(R.id.icon);
                mTitle = itemView.findViewById(R.id.title);
                mSubtitle = itemView.findViewById(R.id.subtitle);
                mActivity = mContext;
                mView = itemView;
            }

            /**
             * A recycled holder gets a new listener on each bind, so a tap always acts on the
             * entry currently shown.
             */
            public void bind(final PhoneNumberInfo info)
            {
                mTitle.setText(info.title);
                mSubtitle.setText(info.subtitle);
                mIcon.setText(info.icon);

                mView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Types 0 to 6 each open one screen; any other value leaves the tap
                        // without effect.
                        switch (info.type)
                        {
                            case 0:
                                launchOpposition();
                                break;
                            case 1:
                                launchReportAccident();
                                break;
                            case 2:
                                launchAdvisor();
                                break;
                            case 3:
                                launchAssistance();
                                break;
                            case 4:
                                launchReclamation();
                                break;
                            case 5:
                                launchAgence();
                                break;
                            case 6:
                                launchTutorial();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            /**
             * Like the other launch methods, starts the screen from the adapter's activity rather
             * than from the row's context.
             */
            private void launchTutorial()
            {
                Intent intent = new Intent(mActivity, TutorialActivity.class);
                mActivity.startActivity(intent);
            }

            private void launchAgence()
            {
                Intent intent = new Intent(mActivity, AgenciesActivity.class);
                mActivity.startActivity(intent);
            }

            private void launchOpposition()
            {
                Intent intent = new Intent(mActivity, OppositionActivity.class);
                mActivity.startActivity(intent);
            }

            private void launchAssistance()
            {
                Intent intent = new Intent(mActivity, AssistanceActivity.class);
                mActivity.startActivity(intent);
            }

            private void launchReportAccident()
            {
                Intent intent = new Intent(mActivity, AccidentActivity.class);
                mActivity.startActivity(intent);
            }

            /**
             * Without a loaded user from UserManager, the help screen opens instead of the advisor
             * screen.
             */
            private void launchAdvisor()
            {
                if (UserManager.getUser() != null)
                {
                    Intent intent = new Intent(mActivity, AdvisorActivity.class);
                    mActivity.startActivity(intent);
                } else
                {
                    Intent intent = new Intent(mActivity, HelpActivity.class);
                    mActivity.startActivity(intent);
                }
            }

            /**
             * Opens the in-app web screen with the complaints page address passed in the "url"
             * extra.
             */
            private void launchReclamation()
            {
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("url", "https://www.banque-exemple.example/plainte-et-reclamation");
                mActivity.startActivity(intent);
            }
        }
    }
}
