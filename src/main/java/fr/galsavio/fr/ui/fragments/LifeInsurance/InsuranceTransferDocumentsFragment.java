/*
 * Acts as a stepper step that pages through PDF documents for the supports saved in the
 * LifeInsuranceSession singleton. Each time the step is selected, it copies saveSupportsDocs into
 * the pager adapter. The adapter builds, for each page, a PDFViewerStaticFragment pointing at a
 * server URL made from the contract number and the support's ISIN code. A title above the pager
 * tracks the page as "Document n / total". Next and Back move the stepper, and verifyStep always
 * returns null.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.ui.fragments.PDFViewerStaticFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;

public class InsuranceTransferDocumentsFragment extends BREDFragment implements BlockingStep {

    private TextView title;
    private ViewPager viewpager;
    private LifeInsuranceDocPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lifeinsurance_doc, container, false);
        title = view.findViewById(R.id.title);
        viewpager = view.findViewById(R.id.viewpager);
        LoadingView loaderView = view.findViewById(R.id.loadingView);

        adapter = new LifeInsuranceDocPagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(adapter);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position starts at zero, hence the +1: the second of three pages reads
                // "Document 2 / 3".
                title.setText("Document " + (position + 1) + " / " + adapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    @Override
    public VerificationError verifyStep() {
        return null;
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        callback.goToNextStep();
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }

    @Override
    public void onSelected() {
        // The documents are read from the session each time the step is selected rather than once
        // at creation. The title is set only when there is more than one document, and is
        // otherwise left unchanged.
        adapter.setItems(LifeInsuranceSession.getInstance().saveSupportsDocs);
        if(adapter.getCount() > 1)
            title.setText("Document " + 1 + " / " + adapter.getCount());
    }

    @Override
    public void onError(VerificationError error) {
        // Shows the verification error's message as a long toast.
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    public static class LifeInsuranceDocPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<LifeInsuranceGaranty> mData = new ArrayList<>();
        /**
         * Raised on each setItems so that item ids from earlier data sets are never reused.
         */
        private long mGeneration = 0;

        /**
         * A null list is ignored, and the documents already shown are kept.
         */
        public void setItems(ArrayList<LifeInsuranceGaranty> items) {
            if(items != null) {
                if (!mData.isEmpty()) {
                    mData.clear();
                }
                mData.addAll(items);
                mGeneration++;
                notifyDataSetChanged();
            }
        }

        public LifeInsuranceDocPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public long getItemId(int position) {
            // The generation goes in the high 32 bits and the position in the low ones. For
            // example, generation 2 and position 1 give 8589934593. FragmentPagerAdapter finds its
            // cached fragments by this id, so a new generation makes it build fresh fragments
            // instead of reusing old ones.
            return (mGeneration << 32) + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be rebuilt after notifyDataSetChanged, so the pages
            // follow the new items.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {

            LifeInsuranceGaranty items = mData.get(i);

            // For a contract numero "123" and a codeIsin "FR0000", the URL ends in
            // "/prepar/api/pdf/supports/123/FR0000" after the base URL.
            return PDFViewerStaticFragment.newInstance("Consultation", Config.getBaseURL() +
                            "/prepar/api/pdf/supports/" +
                    LifeInsuranceSession.getInstance().contract.getContract().numero +
                            "/" +
                            items.codeIsin,
                    null);
        }
    }
}
