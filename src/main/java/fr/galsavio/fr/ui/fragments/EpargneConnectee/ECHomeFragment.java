/*
 * Builds the home screen of the connected-savings feature, with one swipeable page per child
 * loaded through ECManager. From each page the user can open or set up that child's livret and
 * cagnotte, read the tutorials, or replace the child's photo. onCreate starts an asynchronous
 * config fetch, and its callback fills the config field that the video and tutorial buttons read.
 * onCreateView wires the buttons and the ViewPager, then requests the child list, whose callback
 * installs a fresh ChildAdapter. A photo change runs from the picture click through the system
 * chooser and onActivityResult to a multipart upload, and a successful upload reloads the children
 * so the new picture appears.
 */
package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.viewpagerindicator.CirclePageIndicator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.request.CustomVolleyRequest;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECConfig;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.WebviewFragment;
import fr.galsavio.fr.ui.views.CircularNetworkImageView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.MaskTransformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECHomeFragment extends BREDFragment {

    /**
     * Page index of this pager is what onActivityResult uses to decide which child receives a
     * chosen photo.
     */
    private ViewPager viewPager;
    private ChildAdapter childAdapter;
    private CirclePageIndicator pageIndicator;
    /**
     * Overlay from the most recent getChilds call, closed by either callback; uploadImage uses its
     * own local overlay instead.
     */
    private LoadingView loadingView;
    /**
     * Latest list delivered by ECManager, or null before the first success; the adapter keeps its
     * own copy.
     */
    private List<ECChild> ecChildList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested here rather than in onCreateView so the fetch starts once per fragment
        // instance; until it succeeds config stays null and the config-driven buttons do nothing.
        getConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ec_home, container, false);
        AppCompatButton videoButton = rootView.findViewById(R.id.videoButton);
        videoButton.setOnClickListener(view -> {
            // Null-guarded because the config request may still be pending or may have failed;
            // showWebView separately ignores a null or empty videoUrl.
            if (config != null)
                showWebView(config.videoUrl);
        });

        AppCompatButton discoverLivretButton = rootView.findViewById(R.id.discoverLivretButton);
        discoverLivretButton.setOnClickListener(view -> {
            if (config != null && config.tutoLivretUrl != null) {
                // Backslashes are stripped so an escaped path such as tuto\/livret becomes
                // tuto/livret before it is appended to the host prefix.
                String url = "https://www.bank.example/" + config.tutoLivretUrl.replace("\\", "");
                Log.e("DEBUG", "URL : " + url);
                showWebView(url);
            }
        });

        AppCompatButton discoverCagnotteButton = rootView.findViewById(R.id.discoverCagnotteButton);
        discoverCagnotteButton.setOnClickListener(view -> {
            if (config != null && config.tutoCagnotteUrl != null) {
                // Unlike the livret button, no slash is added after the host, so the configured
                // path is concatenated directly.
                String url = "https://www.bank.example" + config.tutoCagnotteUrl.replace("\\", "");
                Log.e("DEBUG", "URL : " + url);
                showWebView(url);
            }
        });

        pageIndicator = rootView.findViewById(R.id.pageIndicator);
        pageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.bred_blue));
        viewPager = rootView.findViewById(R.id.viewpager);
        // This empty adapter lets the indicator bind to the pager immediately; getChilds replaces
        // it once data arrives.
        childAdapter = new ChildAdapter();
        viewPager.setAdapter(childAdapter);
        pageIndicator.setViewPager(viewPager);

        getChilds();
        return rootView;
    }

    /**
     * Written only by the getConfig success callback and read by the button listeners, so any of
     * those reads may see null.
     */
    private ECConfig config;

    /**
     * Uses add rather than replace, so the home fragment stays underneath the web view and comes
     * back when the back stack pops; null or empty URLs are silently ignored.
     */
    private void showWebView(String url) {
        if (url != null && !url.equalsIgnoreCase("")) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            WebviewFragment webviewFragment = new WebviewFragment();
            webviewFragment.setUrl(url);
            fragmentTransaction.add(R.id.content_frame, webviewFragment);
            fragmentTransaction.addToBackStack("Webview");
            fragmentTransaction.commit();
        }
    }

    /**
     * This and the other navigation helpers replace the content frame and push onto the back
     * stack, so Back returns to this home screen.
     */
    private void consultCagnotte(ECChild child, ECProject cagnotte) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ECConsultCagnotteFragment consultCagnotteFragment = ECConsultCagnotteFragment.newInstance(child, cagnotte);
        fragmentTransaction.addToBackStack("Consult Livret");
        fragmentTransaction.replace(R.id.content_frame, consultCagnotteFragment);
        fragmentTransaction.commit();
    }

    /**
     * The flag selects which tutorial ECTutoFragment shows: true from the cagnotte info button,
     * false from the livret one.
     */
    private void showECTutorial(boolean cagnotte) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ECTutoFragment tuto = ECTutoFragment.newInstance(cagnotte);
        fragmentTransaction.addToBackStack("Tutorial Epargne connectée");
        fragmentTransaction.replace(R.id.content_frame, tuto);
        fragmentTransaction.commit();
    }

    private void connectCagnotte(ECChild child) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ECConnectCagnotteFragment connectCagnotteFragment = ECConnectCagnotteFragment.newInstance(child);
        fragmentTransaction.addToBackStack("Connect Cagnotte");
        fragmentTransaction.replace(R.id.content_frame, connectCagnotteFragment);
        fragmentTransaction.commit();
    }

    private void connectLivret(ECChild child) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ECConnectLivretFragment connectLivretFragment = ECConnectLivretFragment.newInstance(child);
        fragmentTransaction.addToBackStack("Connect Livret");
        fragmentTransaction.replace(R.id.content_frame, connectLivretFragment);
        fragmentTransaction.commit();
    }

    private void consultLivret(ECChild child, ECProject livret) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ECConsultLivretFragment consultLivretFragment = ECConsultLivretFragment.newInstance(child, livret);
        fragmentTransaction.addToBackStack("Consult Livret");
        fragmentTransaction.replace(R.id.content_frame, consultLivretFragment);
        fragmentTransaction.commit();
    }

    /**
     * Asynchronous; a failure is reported through the hosting BREDActivity's error manager only
     * while the fragment is still attached.
     */
    private void getConfig() {
        ECManager.getSharedInstance().getConfig(new Callback<ECConfig>() {
            @Override
            public void success(final ECConfig config) {
                ECHomeFragment.this.config = config;
            }

            @Override
            public void failure(final BREDError bredError) {
                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
            }
        });
    }

    /**
     * Called from onCreateView and again after each successful photo upload. The overlay is
     * attached only when the fragment already has a root view, which is the case on reloads, and
     * the cast assumes that root is a ViewGroup.
     */
    private void getChilds() {
        if (getActivity() != null) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        ECManager.getSharedInstance().getChilds(new Callback<List<ECChild>>() {
            @Override
            public void success(final List<ECChild> ecChildren) {
                // The overlay is closed before the attachment check, so it is not left on screen
                // even if the fragment has been detached.
                if (loadingView != null)
                    loadingView.close();
                ecChildList = ecChildren;
                if (getActivity() != null && ecChildren != null) {
                    // A new adapter is set instead of updating the existing one, which forces the
                    // pager to rebuild every page from the fresh data, including new photo URLs.
                    childAdapter = new ChildAdapter();
                    viewPager.setAdapter(childAdapter);
                    childAdapter.setChilds(ecChildList);
                    viewPager.invalidate();
                    // With exactly one child the indicator would show a single dot, so it is
                    // hidden; with zero children the adapter simply has no pages.
                    if (ecChildren.size() == 1)
                        pageIndicator.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void failure(final BREDError bredError) {
                if (loadingView != null)
                    loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
                }
            }
        });
    }

    /**
     * Returns the first project in child.bredy.cagnottes whose type matches KEY_CAGNOTTE, ignoring
     * case; it returns null when the child, its bredy, the list or a matching entry is absent.
     */
    private ECProject getCagnotte(ECChild child) {
        if (child != null && child.bredy != null && child.bredy.cagnottes != null) {
            for (ECProject cagnotte : child.bredy.cagnottes) {
                if (ECProject.KEY_CAGNOTTE.equalsIgnoreCase(cagnotte.type)) {
                    return cagnotte;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getCagnotte over the same list, but it matches KEY_LIVRET; a child whose list
     * holds one livret entry and no cagnotte gets a non-null result here and null there.
     */
    private ECProject getLivret(ECChild child) {
        if (child != null && child.bredy != null && child.bredy.cagnottes != null) {
            for (ECProject cagnotte : child.bredy.cagnottes) {
                if (ECProject.KEY_LIVRET.equalsIgnoreCase(cagnotte.type)) {
                    return cagnotte;
                }
            }
        }
        return null;
    }

    private void showFileChooser(String childId) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("childId", childId);
        // Request code 1 is the value onActivityResult checks to recognise this chooser's result.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this fragment's chooser request, and only when the user actually picked an
        // image.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                // Decodes the full selected image into memory; an IOException is printed and
                // nothing is uploaded.
                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
                if (bitmap != null) {
                    // The target child is taken from the page showing when the result arrives,
                    // looked up in the adapter's copy of the list.
                    uploadImage(childAdapter.mData.get(viewPager.getCurrentItem()).id, bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the bitmap as multipart data to BRED_BASE_EC/childId/photo. On success it reloads the
     * children before closing this call's own overlay; on error it only closes the overlay.
     */
    private void uploadImage(String childId, final Bitmap bitmap) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        String upLoadServerUri = ECManager.BRED_BASE_EC + "/" + childId + "/photo";
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, upLoadServerUri,
                response -> {
                    getChilds();
                    loadingView.close();
                },
                error -> loadingView.close()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                // A fresh HashMap replaces a null or empty result because Collections.emptyMap()
                // is immutable, and put on it would throw UnsupportedOperationException.
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }
                params.put("Code-Site", "01_20");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Re-encodes the bitmap as JPEG at quality 80, regardless of the format of the
                // picked file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                params.put("photo", new DataPart("photo", byteArrayOutputStream.toByteArray(), "image/jpeg"));
                return params;
            }
        };
        // A 20000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry also
        // waits 20000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        CustomVolleyRequest.getInstance(getContext()).addToRequestQueue(multipartRequest);
    }

    /**
     * Builds each child page on demand from mData. The page view itself serves as the pager key,
     * which is why isViewFromObject compares by identity.
     */
    private class ChildAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;
        private List<ECChild> mData = new ArrayList<>();
        /**
         * Overwritten on every instantiateItem call, so this field only refers to the picture of
         * the most recently built page.
         */
        private CircularNetworkImageView picture;

        @SuppressLint("RestrictedApi")
        public ChildAdapter() {
            // The restricted-API suppression covers this call to getLayoutInflater with a null
            // bundle.
            layoutInflater = ECHomeFragment.this.getLayoutInflater(null);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            ViewPager v = (ViewPager) container;
            View itemView = layoutInflater.inflate(R.layout.ec_child_item, v, false);
            final ECChild child = mData.get(position);
            TextView textView = itemView.findViewById(R.id.childTextView);
            picture = itemView.findViewById(R.id.pictureButton);

            // A photoBitmap present on the model is shown first, but the Picasso requests below
            // target the same view.
            if (child.photoBitmap != null) {
                picture.setImageBitmap(child.photoBitmap);
            }

            // When bredy is null, src stays empty and only the default image load below runs.
            String src = child.bredy != null ? "" + child.bredy.photourl : "";
            src = src.replace("\\", "");
            Picasso.Builder builder = new Picasso.Builder(getContext());
            // A failed image load is only printed, leaving whatever image the view already shows.
            builder.listener((picas, uri, exception) -> {
                exception.printStackTrace();
            });

            // The default drawable, masked by its own shape, is always loaded first so the page
            // has a picture even without a remote URL.
            RequestCreator requestScrCreator = builder.build().load(R.drawable.img_ec_child_defaut);
            requestScrCreator.fit();
            requestScrCreator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
            requestScrCreator.into(picture);
            if (src != null && !src.isEmpty()) {
                RequestCreator requestCreator = builder.build().load(src);
                requestCreator.fit();
                requestCreator.transform(new MaskTransformation(getContext(), R.drawable.img_ec_child_defaut));
                // The default image also serves as placeholder while the remote photo downloads;
                // both loads use the same mask so they share one shape.
                requestCreator.placeholder(R.drawable.img_ec_child_defaut);
                requestCreator.into(picture);
            }

            picture.setOnClickListener(view -> {
                showFileChooser(child.id);
            });

            Button livretButton = itemView.findViewById(R.id.livretButton);
            final ImageButton livretInfo = itemView.findViewById(R.id.livretInformationButton);

            final Button cagnotteButton = itemView.findViewById(R.id.cagnotteButton);
            final ImageButton cagnotteInfo = itemView.findViewById(R.id.cagnotteInformationButton);

            // Labels come from the projects present when the page is built, so they only change
            // after getChilds installs a new adapter.
            final ECProject cagnotte = getCagnotte(child);
            final ECProject livret = getLivret(child);

            if (cagnotte != null) {
                cagnotteButton.setText("Cagnotte");
            } else {
                cagnotteButton.setText("Créer une cagnotte");
            }
            if (livret != null) {
                livretButton.setText("Livret Connecté");
            } else {
                livretButton.setText("Connecter un Livret");
            }
            livretButton.setOnClickListener(view -> {
                // The project is looked up again at click time rather than captured, so the branch
                // follows the child's current project list: consult when a livret exists, connect
                // otherwise.
                ECProject currentLivret = getLivret(child);
                if (currentLivret != null) {
                    consultLivret(child, currentLivret);
                } else {
                    connectLivret(child);
                }
            });

            cagnotteButton.setOnClickListener(view -> {
                ECProject currentCagnotte = getCagnotte(child);
                if (currentCagnotte != null) {
                    consultCagnotte(child, currentCagnotte);
                } else {
                    connectCagnotte(child);
                }
            });

            livretInfo.setOnClickListener(view -> {
                showECTutorial(false);
            });

            cagnotteInfo.setOnClickListener(view -> {
                showECTutorial(true);
            });

            textView.setText(child.prenom + " " + child.nom);
            // The view is added to the container and also returned as the key that destroyItem
            // later removes.
            v.addView(itemView);
            return itemView;
        }

        /**
         * Copies the given elements into a new list so later changes to the caller's list don't
         * alter the pages; a null argument would throw, and the getChilds caller guards against
         * that.
         */
        public void setChilds(List<ECChild> ecChildren) {
            mData = new ArrayList<>();
            mData.addAll(ecChildren);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

    }
}
