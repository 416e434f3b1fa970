/*
 * Displays a mixed list of retirement situations and their simulation results in a RecyclerView,
 * with one selectable row per element. setData copies the caller's list into mData.
 * getItemViewType maps each element's class to view type 0 (situation) or 1 (simulation detail);
 * onCreateViewHolder uses that type to inflate the matching layout, and onBindViewHolder uses it
 * to cast and bind. Both holder types share the adapter's indexSelected: tapping any row stores
 * its position and rebinds the whole list, so only that row shows the selected icon. The static
 * getAge and getAgeDifference turn epoch milliseconds into whole years for the situation rows.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituationDetail;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewLight;
import fr.galsavio.fr.ui.views.LoadingView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RetirementSimulationSavingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list that holds RetirementItemSituation and RetirementItemSituationDetail objects in
     * display order; getItemCount and all binding read from it.
     */
    private ArrayList<Object> mData = null;
    public BREDActivity mContext;
    /**
     * Adapter position of the last tapped row, or -1 while nothing has been tapped. Both holders'
     * bind methods read it to choose the icon glyph, and getIndexSelected exposes it.
     */
    private int indexSelected = -1;

    public RetirementSimulationSavingAdapter(Activity context) {
        // The cast requires the passed Activity to be a BREDActivity; any other Activity throws
        // ClassCastException here.
        mContext = (BREDActivity) context;
        mData = new ArrayList<>();
    }

    public int getIndexSelected() {
        return indexSelected;
    }

    /**
     * Replaces the contents with the given list's elements in a fresh ArrayList, so later
     * structural changes to the caller's list do not reach the adapter.
     */
    public void setData(ArrayList<Object> data) {
        if (mData != null) {
            mData.clear();
            mData = null;
        }
        if (mData == null) {
            mData = new ArrayList<>();
        }
        if (data != null) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Elements of neither model class fall back to type 0 and are shown with the situation
        // layout.
        Object tab = mData.get(position);
        if (tab instanceof RetirementItemSituation) {
            return 0;
        } else if (tab instanceof RetirementItemSituationDetail) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the step-2 detail layout; type 0 and any unknown type get the step-1
        // situation layout.
        switch (viewType) {
            case 0:
                View situationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_saving_step1, parent, false);
                return new ViewHolderRetirementSavingStep1(situationView, mContext);
            case 1:
                View situationDetailView = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_saving_step2, parent, false);
                return new ViewHolderRetirementSavingStep2(situationDetailView, mContext);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_saving_step1, parent, false);
        return new ViewHolderRetirementSavingStep1(view, mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Object item = mData.get(position);

        // BIND
        int viewType = getItemViewType(position);
        // Each cast relies on getItemViewType giving the same answer here as it gave when
        // onCreateViewHolder built this holder.
        switch (viewType) {
            case 0:
                RetirementItemSituation retirementItemSituation = (RetirementItemSituation) item;
                ViewHolderRetirementSavingStep1 situationHolder = (ViewHolderRetirementSavingStep1) viewHolder;
                situationHolder.bind(retirementItemSituation, position);
                break;
            case 1:
                RetirementItemSituationDetail retirementItemSituationDetail = (RetirementItemSituationDetail) item;
                ViewHolderRetirementSavingStep2 situationDetailHolder = (ViewHolderRetirementSavingStep2) viewHolder;
                situationDetailHolder.bind(retirementItemSituationDetail, position);
                break;
        }
    }

    // CELL
    public class ViewHolderRetirementSavingStep1 extends RecyclerView.ViewHolder {
        public View mView;
        public AppCompatTextView titleText;
        public AppCompatTextView ageText;
        public AppCompatTextView professionText;
        public AppCompatTextView salaryText;
        public BredAppCompatTextViewLight mIcon;

        public ViewHolderRetirementSavingStep1(View v, BREDActivity context) {
            super(v);
            ageText = v.findViewById(R.id.ageText);
            professionText = v.findViewById(R.id.professionText);
            BredAppCompatTextViewLight situationText = v.findViewById(R.id.modifyButton);
            salaryText = v.findViewById(R.id.salaryText);
            BredAppCompatTextViewLight shareButton = v.findViewById(R.id.shareButton);
            BredAppCompatTextViewLight deleteButton = v.findViewById(R.id.deleteButton);
            LoadingView loadingView = v.findViewById(R.id.loading);
            titleText = v.findViewById(R.id.titleText);
            RelativeLayout containerButton = v.findViewById(R.id.containerButton);
            mIcon = v.findViewById(R.id.icon);
            mView = v;
        }

        public void bind(RetirementItemSituation situation, int position) {
            // Only the row whose position equals indexSelected gets the first glyph; every other
            // row gets the second.
            if (indexSelected == position) {
                mIcon.setText("\uf058");
            } else {
                mIcon.setText("\uf111");
            }
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the position and refreshing every row moves the selection: the
                    // previously selected row is rebound with the unselected glyph. The full
                    // refresh also re-runs bind, so each listener gets the row's current position.
                    indexSelected = position;
                    notifyDataSetChanged();
                }
            });

            if (situation != null) {
                String title = "";
                if (situation.label != null) {
                    // With a label, for example label "Plan A", civilite "M" and nbEnfants 2, the
                    // title is "Plan A (M, 2 enfants)"; without a label the parentheses are
                    // dropped, giving "M, 2 enfants". Zero children reads "sans enfant" and
                    // exactly one reads "1 enfant".
                    title = situation.label + " (" + situation.civilite + ", " + (situation.nbEnfants == 0 ? "sans enfant" : situation.nbEnfants > 1 ? situation.nbEnfants + " enfants" : "1 enfant") + ")";
                } else {
                    title = situation.civilite + ", " + (situation.nbEnfants == 0 ? "sans enfant" : situation.nbEnfants > 1 ? situation.nbEnfants + " enfants" : "1 enfant");
                }
                titleText.setText(title);

                // dateNaissance is epoch milliseconds; the age is counted in completed years.
                int age = getAge(situation.dateNaissance);
                ageText.setText(String.valueOf(age) + " ans");
                professionText.setText(situation.professionAct);

                // revenusActuels is taken as yearly income. Dividing by 12 and casting to int
                // truncates, so 25000 shows "2083 €/mois".
                salaryText.setText(String.valueOf((int) (situation.revenusActuels / 12)) + " €/mois");
            }
        }
    }
    public class ViewHolderRetirementSavingStep2 extends RecyclerView.ViewHolder {
        public View mView;
        private BredAppCompatTextViewLight mIcon;
        private AppCompatTextView ageDeparture, pensionText, yearDepartureText, lastQuarterText, dateSimulation;

        public ViewHolderRetirementSavingStep2(View v, BREDActivity context) {
            super(v);
            mIcon = v.findViewById(R.id.icon);
            ageDeparture = v.findViewById(R.id.ageDeparture);
            pensionText = v.findViewById(R.id.pensionText);
            yearDepartureText = v.findViewById(R.id.yearDepartureText);
            lastQuarterText = v.findViewById(R.id.lastQuarterText);
            dateSimulation = v.findViewById(R.id.dateSimulation);
            mView = v;
        }

        public void bind(RetirementItemSituationDetail situationDetail, int position) {
            if (indexSelected == position) {
                mIcon.setText("\uf058");
            } else {
                mIcon.setText("\uf111");
            }
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    indexSelected = position;
                    notifyDataSetChanged();
                }
            });

            String pension;
            if (pensionText != null) {
                // The int cast drops the fraction, so a pension of 1234.9 shows "1234 €".
                pension = "" + (int) situationDetail.pension;
                pensionText.setText(pension + " €");
            }

            // dateDepart is epoch milliseconds; only its year in the device's default time zone is
            // shown.
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            date.setTime(situationDetail.dateDepart);
            calendar.setTime(date);
            String year = "" + calendar.get(Calendar.YEAR);
            if (yearDepartureText != null) {
                yearDepartureText.setText(year);
            }

            // dateCreation is formatted as day/month/year using the default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            date = new Date();
            date.setTime(situationDetail.dateCreation);
            String dateFormated = formatter.format(date);
            dateSimulation.setText("Simulation du " + dateFormated);

            // infosDepart may be absent. A negative ageAn or remainTrimester is treated as
            // unknown, and its text is not set.
            if (situationDetail.infosDepart != null) {
                if (situationDetail.infosDepart.ageAn > -1) {
                    String ageAn = "" + situationDetail.infosDepart.ageAn;
                    // The null checks guard against the view not being found in the inflated
                    // layout.
                    if (ageDeparture != null) {
                        ageDeparture.setText(ageAn + " ans");
                    }
                }

                if (situationDetail.infosDepart.remainTrimester > -1) {
                    String remainTrimester = "" + situationDetail.infosDepart.remainTrimester;
                    if (lastQuarterText != null) {
                        lastQuarterText.setText(remainTrimester);
                    }
                }
            }
        }
    }

    /**
     * Wraps the epoch milliseconds in a Calendar and measures completed years up to the current
     * time in the default time zone.
     */
    public static int getAge(long dateOfBirth) {

        Date date = new Date();
        date.setTime(dateOfBirth);

        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTime(date);

        int age = 0;

        age = getAgeDifference(birthDate, today);

        return age;
    }

    /**
     * Returns the completed years between the two calendars, or 0 when earlier lies after now.
     */
    public static int getAgeDifference(Calendar earlier, Calendar now) {
        if (earlier.after(now)) {
            return 0;
        }
        int diff = now.get(Calendar.YEAR) - earlier.get(Calendar.YEAR);
        int currMonth = now.get(Calendar.MONTH);
        int earlierMonth = earlier.get(Calendar.MONTH);
        // The year difference counts only once the anniversary month and day have been reached in
        // now's year. A birth on day 15 measured on day 10 of the same month 44 calendar years
        // later gives diff 44; since 15 > 10, the result is 43. A birth month later than now's
        // month also returns diff - 1.
        if (earlierMonth <= currMonth) {
            if (currMonth != earlierMonth) {
                return diff;
            }
            int currDay = now.get(Calendar.DAY_OF_MONTH);
            int earlierDay = earlier.get(Calendar.DAY_OF_MONTH);
            if (earlierDay <= currDay) {
                return diff;
            }
        }
        return --diff;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
