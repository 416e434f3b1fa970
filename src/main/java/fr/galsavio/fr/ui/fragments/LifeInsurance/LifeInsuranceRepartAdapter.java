/*
 * Renders a mixed list of compartment rows and guarantee-support rows, each with an edit field
 * where the user enters an allocation as a percentage or as a euro amount. Every keystroke is
 * written straight into the row's model object, and the other figure is derived through
 * LifeInsuranceSession.montantNet, so taux and value stay paired. When the user confirms with Done
 * or Enter, computeTotal rolls support figures up into their parent compartment and reports the
 * grand totals to the listener. setPercentDisplay switches the entry mode for the whole list and
 * rebinds every row.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.ui.adapters.items.OperationItemType;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class LifeInsuranceRepartAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Holds LifeInsuranceCompartiment and LifeInsuranceGaranty objects interleaved in display
     * order; any other object still gets a sub-row, but nothing is bound to it.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private FragmentActivity mContext;
    private InsuranceTransferRepartFragment.LifeInsuranceInterface mListener;
    /**
     * True means the edit fields read and write tauxSelected (percent of montantNet); false means
     * they read and write valueSelected in euros.
     */
    private boolean isPercentDisplay = true;

    public LifeInsuranceRepartAdapter(FragmentActivity context, InsuranceTransferRepartFragment.LifeInsuranceInterface listener) {
        mContext = context;
        inflater =  LayoutInflater.from(context);
        this.mListener = listener;
    }

    /**
     * Copies the given elements into the adapter's own list rather than keeping the caller's list;
     * a null argument leaves the current rows untouched.
     */
    public void setData(ArrayList<Object> mData) {
        if(mData != null) {
            this.mData.clear();
            notifyDataSetChanged();
            this.mData.addAll(mData);
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinding refills each edit field from the other stored figure, which works because the text
     * watchers keep tauxSelected and valueSelected in step.
     */
    public void setPercentDisplay(boolean isPercentDisplay) {
        this.isPercentDisplay = isPercentDisplay;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so a caller that changes it must call notifyDataSetChanged itself.
     */
    public ArrayList<Object> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getViewTypeCount() {
        return OperationItemType.getCount();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View view, ViewGroup viewGroup) {
        final Object obj = getItem(position);

        View rowView ;

        if(obj instanceof LifeInsuranceCompartiment) {

            final LifeInsuranceCompartiment cmp = (LifeInsuranceCompartiment)obj;

            rowView = inflater.inflate(R.layout.lifeinsurance_item_repart, viewGroup, false);
            AppCompatTextView title = (AppCompatTextView)rowView.findViewById(R.id.title);
            AppCompatTextView percent = (AppCompatTextView)rowView.findViewById(R.id.percent);
            AppCompatTextView amount = (AppCompatTextView)rowView.findViewById(R.id.amount);
          final   AppCompatEditText editText = (AppCompatEditText) rowView.findViewById(R.id.editText);


            // Compartments of type "GL" cannot be typed into, so their figures change here only
            // through binding or computeTotal's roll-up.
            if(cmp.typeCompartiment.equalsIgnoreCase("GL")) {
                editText.setEnabled(false);
            } else {
                editText.setEnabled(true);
            }

            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Accepts the Done or Search action, or a hardware Enter key-down; the null
                    // check is needed because soft keyboards can report an action with no
                    // KeyEvent. Returning true consumes the action after totals are recomputed and
                    // the keyboard is hidden.
                    if (actionId == EditorInfo.IME_ACTION_DONE  || actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                        computeTotal();

                        editText.clearFocus();

                        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                        return true;
                    }
                    return false;

                }
            });


            // Gaining focus wipes the field so the user types a fresh figure; the wipe runs the
            // watcher with empty text, which zeroes both tauxSelected and valueSelected until a
            // number is entered.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        editText.setText("", TextView.BufferType.EDITABLE);
                    }
                }
            });

            // This watcher is attached before the field's initial text is set below, so binding
            // also runs through it and recomputes the paired figure from the current montantNet.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(isPercentDisplay) {


                        // Text that cannot be parsed, such as ".", becomes 0; with montantNet
                        // 2000, typing 25 gives valueSelected = 25 * 2000 / 100 = 500.
                        if(s.length() != 0) {
                            try {
                                cmp.tauxSelected = Double.parseDouble(s.toString());
                            }catch (NumberFormatException  e){
                                cmp.tauxSelected = 0.0;
                            }
                            cmp.valueSelected = (cmp.tauxSelected * LifeInsuranceSession.getInstance().montantNet) / 100.0;
                        }else {
                            cmp.valueSelected = 0.0;
                            cmp.tauxSelected = 0.0;
                        }
                    } else {
                        if(s.length() != 0) {
                            try {
                                cmp.valueSelected = Double.parseDouble(s.toString());
                            }catch (NumberFormatException  e){
                                cmp.valueSelected = 0.0;
                            }
                            // Typing 500 with montantNet 2000 gives tauxSelected = 500 * 100 /
                            // 2000 = 25; a montantNet of 0 gives NaN or Infinity, because double
                            // division does not throw.
                            cmp.tauxSelected = (cmp.valueSelected * 100.0) / LifeInsuranceSession.getInstance().montantNet;
                        }else {
                            cmp.valueSelected = 0.0;
                            cmp.tauxSelected = 0.0;
                        }



                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            AppCompatTextView signOption = (AppCompatTextView)rowView.findViewById(R.id.signOption);

            // A zero figure is shown as "0"; any other value is shown using Java's default double
            // formatting, for example 12.5 becomes "12.5" and 10 becomes "10.0".
            if(isPercentDisplay) {
                signOption.setText("%");

                if(cmp.tauxSelected != 0.0) {
                    editText.setText(""+cmp.tauxSelected);
                }else {
                    editText.setText("0");
                }

            } else {
                signOption.setText("\u20AC");

                if(cmp.valueSelected!= 0.0) {
                    editText.setText(""+cmp.valueSelected);
                }else {
                    editText.setText("0");
                }
            }


            title.setText(cmp.libelleCompartiment);
            percent.setText(cmp.pourcentage);
            // The compartment's stored amount goes through SommeNumberFormat, whereas support rows
            // show their montantNet concatenated unformatted.
            amount.setText(SommeNumberFormat.formatMoney(cmp.montant)+" \u20AC");

            // A sole compartment triggers computeTotal on every bind, so the listener gets a total
            // without the user having to press Done.
            if(cmp.isCompartimentUnique) {
                computeTotal();
            }
        }
        else {
            // Every non-compartment item is given the sub layout, but only LifeInsuranceGaranty
            // items are filled in.
            rowView = inflater.inflate(R.layout.lifeinsurance_item_repart_sub, viewGroup, false);

            if(obj instanceof LifeInsuranceGaranty){

                final LifeInsuranceGaranty support = (LifeInsuranceGaranty)obj;
                AppCompatTextView title = (AppCompatTextView)rowView.findViewById(R.id.title);
                AppCompatTextView percent = (AppCompatTextView)rowView.findViewById(R.id.percentSupport);
                AppCompatTextView amount = (AppCompatTextView)rowView.findViewById(R.id.amount);
               final AppCompatEditText editTextSupport = (AppCompatEditText)rowView.findViewById(R.id.editTextSupport);
                AppCompatImageView riskImageView = (AppCompatImageView)rowView.findViewById(R.id.riskImageView) ;
                AppCompatTextView nameAction = (AppCompatTextView)rowView.findViewById(R.id.nameAction) ;
                AppCompatTextView signOption = (AppCompatTextView)rowView.findViewById(R.id.signOption) ;

                // Unlike compartment rows, the initial text is set before the watcher is attached,
                // so binding a support row does not recompute its stored figures.
                if(isPercentDisplay) {
                    signOption.setText("%");

                    if(support.tauxSelected != 0.0) {
                        editTextSupport.setText(""+support.tauxSelected);
                    }else {
                        editTextSupport.setText("0");
                    }
                } else {
                    signOption.setText("\u20AC");

                    if(support.valueSelected != 0.0) {
                        editTextSupport.setText(""+support.valueSelected);
                    }else {
                        editTextSupport.setText("0");
                    }
                }

                editTextSupport.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // Uses the same conversion rules as the compartment watcher, writing into the
                // support object so values survive re-inflation.
                editTextSupport.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(isPercentDisplay) {

                            if(s.length() != 0) {

                                try {
                                    support.tauxSelected = Double.parseDouble(s.toString());
                                }catch (NumberFormatException e) {
                                    support.tauxSelected = 0.0;
                                }
                                support.valueSelected = (support.tauxSelected * LifeInsuranceSession.getInstance().montantNet) / 100.0;
                            }else {
                                support.valueSelected = 0.0;
                                support.tauxSelected = 0.0;
                            }

                        } else {
                            if(s.length() != 0) {
                                try {
                                    support.valueSelected = Double.parseDouble(s.toString());
                                }catch (NumberFormatException e) {
                                    support.valueSelected = 0.0;
                                }
                                support.tauxSelected = (support.valueSelected * 100.0) / LifeInsuranceSession.getInstance().montantNet;
                            }else {
                                support.valueSelected = 0.0;
                                support.tauxSelected = 0.0;
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Clearing the field on focus zeroes the support's figures through the watcher
                // above, in the same way as on compartment rows.
                editTextSupport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            editTextSupport.setText("", TextView.BufferType.EDITABLE);
                        }
                    }
                });



                editTextSupport.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Hides the keyboard before recomputing totals; the resulting totals are
                        // the same as on compartment rows.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(editTextSupport.getApplicationWindowToken(), 0);
                            computeTotal();
                            editTextSupport.clearFocus();
                            return true;

                        }
                        return false;
                    }
                });


                title.setText(support.libelleSupport);
                nameAction.setText(support.libelleNature);
                percent.setText(support.pourcentage);
                amount.setText(support.montantNet+" \u20AC");


                // A sensibilite of 1 to 7 selects the matching risk image; any other value,
                // including 0 or a negative number, falls through to the risk_0 image.
                switch (support.sensibilite) {

                    default:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_0);
                        break;
                    case 1:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_1);
                        break;
                    case 2:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_2);
                        break;
                    case 3:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_3);
                        break;
                    case 4:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_4);
                        break;
                    case 5:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_5);
                        break;
                    case 6:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_6);
                        break;
                    case 7:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_7);
                        break;

                }
            }
        }
        return  rowView;
    }

    /**
     * Does nothing without a listener. The first pass finds, for each compartment with a non-empty
     * listeSupports, every support in mData whose codeCompartimentParent matches its
     * codeCompartiment (ignoring case). It overwrites the compartment's figures with their sums
     * only if at least one support matches; listeSupports itself is used only as a gate. Each
     * compartment rescans the whole list, so cost grows with compartments times rows.
     */
    public void computeTotal() {

        if(mListener != null) {

            double total = 0.0;
            double percentageTotal = 0.0;

            for (Object obj : mData) {

                if(obj instanceof LifeInsuranceCompartiment) {

                    LifeInsuranceCompartiment cmp = (LifeInsuranceCompartiment)obj;


                    if(cmp.listeSupports != null && !cmp.listeSupports.isEmpty()) {

                        double totalTaux = 0.0;
                        double totalValue = 0.0;

                        boolean hasMatchingSupport = false;

                        for (Object object : mData) {

                            if(object instanceof LifeInsuranceGaranty) {

                                LifeInsuranceGaranty lg = (LifeInsuranceGaranty)object;

                                if(cmp.codeCompartiment.equalsIgnoreCase(lg.codeCompartimentParent)) {

                                    hasMatchingSupport = true;

                                    totalTaux += lg.tauxSelected;
                                    totalValue += lg.valueSelected;
                                }


                            }

                        }

                        if(hasMatchingSupport) {
                            cmp.tauxSelected = totalTaux;
                            cmp.valueSelected = totalValue;
                        }

                    }
                }
            }

            // Must run after the roll-up, and sums compartments only, so each support is counted
            // once through its parent. For example, supports at 30% and 20% under one compartment
            // plus another compartment typed at 50% give percentageTotal 100.
            for (Object obj : mData) {

                if(obj instanceof LifeInsuranceCompartiment) {

                    LifeInsuranceCompartiment cmp = (LifeInsuranceCompartiment) obj;
                    total += cmp.valueSelected;
                    percentageTotal += cmp.tauxSelected;
                }

            }

            // Reports the euro total first and the percentage total second.
            mListener.displayTotal(total, percentageTotal);
        }
    }





}
