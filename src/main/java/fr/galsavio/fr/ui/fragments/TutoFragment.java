/*
 * Shows video tutorials in two lists: a fixed built-in list in a ListView and a server-fetched,
 * category-grouped list in a RecyclerView that replaces it when it is not empty. onCreateView
 * builds both adapters, fills the built-in one and then calls getTutos, whose callback flattens
 * the categories into one list and picks which list is visible. Tapping a row opens
 * TutorialVideoActivity for the BREDCONNECT_VIDEO marker, and otherwise opens TutoYoutubeActivity
 * with the link, title and description as intent extras.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Tutorial;
import fr.galsavio.fr.ui.activities.TutorialVideoActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class TutoFragment extends BREDFragment {

    /**
     * Started in getTutos and stopped in both network callbacks; every use checks for null.
     */
    private LoadingView loadingView;
    /**
     * Holds the server list; shown only when the fetch succeeds with at least one category.
     */
    private RecyclerView recyclerview;
    /**
     * Holds the built-in list; shown when the fetch fails or the flattened server list is empty.
     */
    private ListView listView;
    private TutoAdapter adapter;
    private OldTutoAdapter oldTutoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tutorial_video, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        recyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Vertical and not reversed, so rows appear in list order with the first category header
        // on top.
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Starts empty and gets its rows only through setData in the success callback.
        adapter = new TutoAdapter(getActivity());
        recyclerview.setAdapter(adapter);
        // Gets the activity context, which its constructor uses only to obtain a LayoutInflater.
        oldTutoAdapter = new OldTutoAdapter(getActivity());
        listView.setAdapter(oldTutoAdapter);

        // Built-in tutorials, shown when the server list is unavailable or empty
        ArrayList<Tutorial> tutoList = new ArrayList<>();
        tutoList.add(new Tutorial("Découvrez votre application mobile","Explorez les fonctionnalités de votre application","BREDCONNECT_VIDEO", R.drawable.img_tuto_bredconnect,ContextCompat.getColor(getContext(), R.color.ec_blue)));
        tutoList.add(new Tutorial("Comment activer BREDSecure ?","Grâce à BREDSecure, vous pouvez accéder à vos comptes, valider vos virements, vos bénéficiaires et vos achats par carte sur internet depuis votre moblie","KDykfQbEqmw", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("Comment avoir un rendez-vous avec mon conseiller ?","Rien de plus simple. En quelques étapes, vous prenez rendez-vous pour une demande rapide ou pour être accompagné dans votre projet.","YWtk837h3-w", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("En cas d’urgence, comment avoir rapidement une rendez-vous à mon agence ?","Prenez directement rendez-vous avec les conseillers de l’agence sur les créneaux disponibles au plus tôt.","mT4DZ6Tq7rM", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("Comment faire un virement depuis l'application BRED ?","Suivez les étapes pas à pas pour réaliser un virement ponctuel ou permanent","dGbRY113LcU", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("Comment ajouter un bénéficiaire de virement ?","Le saviez-vous ? Ajouter un bénéficiaire sur l'appli mobile BRED est gratuit, simple et instantanée !","3j-6AD84BpE", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("Comment ajuster le plafond de vos virements par bénéficiaire ?","Rien de plus simple ! Suivez les étapes pas à pas, de notre tutoriel.","wk2S013lbb0", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("En cas d’oubli, comment récupérer votre mot de passe ?","Suivez les étapes pas à pas pour réinitialiser votre mot de passe en toute sécurité.","G2RJG9essqw", R.drawable.img_tuto_bredconnect2, ContextCompat.getColor(getContext(), R.color.ec_red)));
        tutoList.add(new Tutorial("Comment contrôler l'usage de votre carte bancaire à distance ?","Bloquez ou débloquez l'usage de votre carte bancaire sur les canaux à distance ou depuis l'étranger, pour limiter le risque de fraude.","cWqTtH2VO0o", R.drawable.img_tuto_bredconnect3, ContextCompat.getColor(getContext(), R.color.green_bright)));
        tutoList.add(new Tutorial("Comment faire opposition sur votre carte bancaire ?","Votre carte bancaire est perdue ou a été volée ? Faîtes opposition en quelques clics et sans frais, en suivant les étapes de la vidéo.","w-roGdPrxvU", R.drawable.img_tuto_bredconnect3,ContextCompat.getColor(getContext(), R.color.green_bright)));
        tutoList.add(new Tutorial("Comment verrouiller temporairement votre carte bancaire ?","Vous n'êtes pas sûr d'avoir perdu votre carte bancaire ? Dans le doute, verrouillez la temporairement le temps de la retrouver ou d'en faire une opposition définitive.","shGu1EDOBFY", R.drawable.img_tuto_bredconnect3,ContextCompat.getColor(getContext(), R.color.green_bright)));
        // setItems copies these entries into the adapter's own list and refreshes the ListView.
        oldTutoAdapter.setItems(tutoList);

        // The position indexes oldTutoAdapter's list, which holds exactly the entries added above.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Tutorial tutorial = oldTutoAdapter.getItem(position);
            // Every built-in entry sets a link, so this call never runs on null here; the match
            // ignores case.
            if(tutorial.link.equalsIgnoreCase("BREDCONNECT_VIDEO")){

                Intent intent = new Intent(getActivity(), TutorialVideoActivity.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(getActivity(), TutoYoutubeActivity.class);
                // The "" + concatenation turns a null field into the text "null" rather than
                // passing a null extra.
                intent.putExtra("VIDEO_ID", "" + tutorial.link);
                intent.putExtra("TITLE", "" + tutorial.title);
                intent.putExtra("SUBTITLE", "" + tutorial.description);
                startActivity(intent);
            }
        });
        // The request is asynchronous, so this returns at once and the built-in list stays in
        // place until a callback changes visibility.
        getTutos();
        return rootView;
    }

    private void getTutos() {
        String url = Config.getBaseURL() + "/applications/tutorial";
        if (loadingView != null)
            loadingView.start();
        BREDVolleyApiClient.getInstance().get(url, "getTutorials", new Callback<Object>() {
            @Override
            public void success(Object data) {
                if (loadingView != null)
                    loadingView.stop();
                Gson gson = new Gson();
                // Parses the response text as a JSON array of Tutorial; each top-level entry is
                // expected to be a category carrying a nested tutorials list.
                ArrayList<Tutorial> tutos = gson.fromJson(data.toString(), new TypeToken<ArrayList<Tutorial>>(){}.getType());
                // Flatten categories: each category header is followed by its tutorials
                ArrayList<Tutorial> tutoList = new ArrayList<Tutorial>();
                // Top-level entries without a category are dropped. For example, [{category:"A",
                // tutorials:[t1, t2]}, {title:"x"}] becomes [A, t1, t2]. Nested tutorials are
                // added as they are, so one that has a category of its own would render as a
                // header.
                for (Tutorial tuto : tutos){
                    if (tuto.category != null) {
                        tutoList.add(tuto);
                        if (tuto.tutorials != null) {
                            tutoList.addAll(tuto.tutorials);
                        }
                    }
                }
                // An empty result, for example when no entry has a category, falls back to the
                // built-in list.
                if (!tutoList.isEmpty()) {
                    adapter.setData(tutoList);
                    recyclerview.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                else {
                    recyclerview.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.stop();
                // Any failure shows the built-in list and hides the server list.
                recyclerview.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Renders the flattened server list with two view types: type 0 is a header row for an entry
     * with a category, and type 1 is a clickable tutorial row.
     */
    public class TutoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Tutorial> mData;
        public Activity mContext;
        public TutoAdapter(Activity a) {
            mData = new ArrayList<Tutorial>();
            mContext = a;
        }

        /**
         * Replaces the contents with a copy of data and rebinds every row; a null argument is
         * ignored and leaves the old rows in place.
         */
        public void setData(ArrayList<Tutorial> data) {
            if (data != null) {
                this.mData.clear();
                this.mData.addAll(data);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * mData is assigned in the constructor and never reset, so the null branch is not reached
         * through this class.
         */
        public Tutorial getItem(int position) {
            if (mData != null) {
                return mData.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids follow the row order rather than the tutorial.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 when category is set and 1 otherwise; these values must match the cases in
            // onCreateViewHolder and onBindViewHolder.
            if (mData != null) {
                Tutorial tuto = mData.get(position);
                if (tuto.category != null)
                    return 0;
                else
                    return 1;
            } else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v;
            switch (viewType) {
                case 0:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_tuto_title_item, viewGroup, false);
                    return new VHTutorialTitle(v);

                case 1:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tuto_item, viewGroup, false);
                    return new VHTutorial(v, mContext);

                // getItemViewType returns only 0 or 1, so this branch is not reached.
                default:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_tuto_title_item, viewGroup, false);
                    return new VHTutorialTitle(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Recomputes the type for this position so the cast matches the holder class created
            // for the same type.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    VHTutorialTitle vhTutoTitle = (VHTutorialTitle) viewHolder;
                    vhTutoTitle.bind(getItem(position));
                    break;
                case 1:
                    VHTutorial vhTuto = (VHTutorial) viewHolder;
                    vhTuto.bind(getItem(position));
                    break;
            }
        }

        public class VHTutorialTitle extends RecyclerView.ViewHolder {
            public AppCompatTextView title;

            public VHTutorialTitle(View view) {
                super(view);
                title = (AppCompatTextView) view.findViewById(R.id.title);
            }

            public void bind(Tutorial tutorial) {
                // A header entry is created only when category is non-null, so the text is always
                // set for rows the adapter binds here.
                if (tutorial.category != null){
                    title.setText("" + tutorial.category);
                }
            }
        }

        public class VHTutorial extends RecyclerView.ViewHolder {
            public View mView;
            public ImageView icon;
            public AppCompatTextView text;
            public AppCompatTextView subtitle;

            public VHTutorial(View v, Activity ctx) {
                super(v);
                mView = v;
                icon = (ImageView) v.findViewById(R.id.icon);
                text = (AppCompatTextView) v.findViewById(R.id.text);
                subtitle = (AppCompatTextView) v.findViewById(R.id.subtitle);
            }

            public void bind(final Tutorial tutorial) {
                // Only type 1 rows reach here, and they have a null category, so the else branch
                // is the one the adapter uses.
                if (tutorial.category != null){
                    text.setText("" + tutorial.category);
                }
                else{
                    // The icon and text color are fixed for every server tutorial because the
                    // server entries carry no drawable or color.
                    icon.setBackgroundResource(R.drawable.img_tuto_bredconnect2);
                    if (tutorial.title != null) {
                        text.setText("" + tutorial.title);
                    }
                    text.setTextColor(ContextCompat.getColor(getContext(), R.color.ec_red));
                    if (tutorial.description != null) {
                        subtitle.setText("" + tutorial.description);
                    }
                    // A new listener is set on every bind, which replaces the previous one on a
                    // recycled row.
                    mView.setOnClickListener(v -> {
                        // A tutorial with no link is passed on like any other video identifier.
                        if ("BREDCONNECT_VIDEO".equalsIgnoreCase(tutorial.link)){

                            Intent intent = new Intent(getActivity(), TutorialVideoActivity.class);
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(getActivity(), TutoYoutubeActivity.class);
                            intent.putExtra("VIDEO_ID", "" + tutorial.link);
                            // Unlike the ListView click path, a null title or description becomes
                            // an empty string here instead of "null".
                            intent.putExtra("TITLE", "" + (tutorial.title != null ? tutorial.title : ""));
                            intent.putExtra("SUBTITLE", "" + (tutorial.description != null ? tutorial.description : ""));
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * Backs the built-in ListView; each row takes its icon drawable and text color from the
     * Tutorial fields set in onCreateView.
     */
    private class OldTutoAdapter extends BaseAdapter {

        private ArrayList<Tutorial> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public OldTutoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the contents with a copy of data and refreshes the list; a null argument leaves
         * the current items unchanged.
         */
        public void setItems(ArrayList<Tutorial> data) {
            if (data != null) {
                if (mData != null && !mData.isEmpty()) {
                    mData.clear();
                }
                if (mData == null) {
                    mData = new ArrayList<>();
                }
                mData.addAll(data);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Tutorial getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types are declared, but getItemViewType is inherited, so every row is
            // treated as the same type.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tutorial data = getItem(position);
            // A new row is inflated on every call, and the convertView that is passed in is not
            // reused.
            convertView = inflater.inflate(R.layout.tuto_item, parent, false);

            ImageView icon = ViewHolder.get(convertView, R.id.icon);
            TextView text = ViewHolder.get(convertView, R.id.text);
            TextView subtitle = ViewHolder.get(convertView, R.id.subtitle);

            // icon holds a drawable resource id and color holds a resolved color int, both set
            // when the built-in list is created.
            icon.setBackgroundResource(data.icon);
            text.setText("" + data.title);
            text.setTextColor(data.color);

            // Null fields would show as the text "null" because of the concatenation.
            subtitle.setText("" + data.description);
            return convertView;
        }
    }
}
