/*
 * Shows a summary for one bank, or for all banks, from a MyAccountsInfos passed in the arguments.
 * onCreate reads that object and asks AccountManager for operation categories, whose colours may
 * be used for the gauge segments. onCreateView does all the arithmetic: for each situation recap
 * it works out its share of the debits or credits, its width on a segmented gauge and its colour,
 * then the net total and the position of the zero cursor. The inner RecapAdapter then lists the
 * recaps as groups. Their children are account items decoded from raw JSON according to their
 * type.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.SituationRecap;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountRaw;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.views.CustomProgressBar;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.Random;

public class SituationBankRecapFragment extends BREDFragment {

    /**
     * Gauge segments for the CustomProgressBar, one per recap in list order. The list is rebuilt
     * on every onCreateView.
     */
    private ArrayList<ProgressItem> progressItemList = new ArrayList<>();

    private CustomProgressBar seekbar;
    private ExpandableListView expandableListView;


    private MyAccountsInfos mMyAccountsInfos;
    private RecapAdapter mAdapter;
    private AppCompatTextView title;
    private AppCompatTextView mAmount;
    private AppCompatTextView minimumAmount;
    private AppCompatTextView maxAmount;
    /**
     * Percentage from the left of the gauge where the debit segments end. It is read later in the
     * deferred cursor placement.
     */
    private double positionZero;
    private View cursorZero;
    /**
     * Filled asynchronously by the category request, so it can still be null when the view is
     * built.
     */
    private OperationCategories colors;

    public SituationBankRecapFragment() {
    }

    /**
     * Only ITEM_ACCOUNT_INFOS is written here. onCreate also reads a list key and a position key
     * into locals, and Bundle yields null and 0 for keys that are absent.
     */
    public static SituationBankRecapFragment newInstance(MyAccountsInfos item) {
        Bundle args = new Bundle();
        args.putSerializable("ITEM_ACCOUNT_INFOS", item);
        SituationBankRecapFragment fragment = new SituationBankRecapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle bundle = getArguments();
        if (bundle != null) {
            // mMyAccountsInfos must be non-null here and in onCreateView, which reads its bankName
            // and situation.
            mMyAccountsInfos = (MyAccountsInfos) bundle.getSerializable("ITEM_ACCOUNT_INFOS");
            ArrayList<Object> elements = mMyAccountsInfos.items;
            ArrayList<MyAccountsInfos> items = (ArrayList<MyAccountsInfos>) bundle.getSerializable("ITEM_ACCOUNT_INFO_LIST");
            int position = bundle.getInt("ITEM_ACCOUNT_POSITION");

        }
        // A request is sent on every onCreate. Its colours take effect only if success runs before
        // onCreateView's colour loop. A failure is ignored, which leaves the random colours.
        AccountManager.getAccountOperationCategory(false, new Callback<OperationCategories>() {
            @Override
            public void failure(BREDError error) {

            }

            @Override
            public void success(OperationCategories operationCategories) {
                // A null result keeps any colours already held.
                if (operationCategories != null) {
                    colors = operationCategories;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_situation_bank_recap, container, false);
        expandableListView = rootView.findViewById(R.id.expandableListView);
        seekbar = rootView.findViewById(R.id.seekbar);
        title = rootView.findViewById(R.id.title);
        mAmount = rootView.findViewById(R.id.amount);
        minimumAmount = rootView.findViewById(R.id.minimumAmount);
        maxAmount = rootView.findViewById(R.id.maxAmount);
        cursorZero = rootView.findViewById(R.id.cursorZero);

        progressItemList = new ArrayList<>();
        // The bank name "allbank", compared case-insensitively, gets the fixed all-banks title.
        // Any other name is shown uppercased.
        if (mMyAccountsInfos.bankName.equalsIgnoreCase("allbank")) {
            title.setText("TOUTES BANQUES");
        } else {
            title.setText(mMyAccountsInfos.bankName.toUpperCase());
        }
        // The gauge starts with an empty segment list, so it has data even when there are no
        // recaps.
        seekbar.initData(new ArrayList<ProgressItem>());
        ArrayList<SituationRecap> recaps = mMyAccountsInfos.situation;

        // A new adapter is created with each view. Its setDatas appends, so it starts empty each
        // time.
        mAdapter = new RecapAdapter(getActivity());
        expandableListView.setAdapter(mAdapter);

        if (recaps != null) {
            double debitSum = 0;
            double creditSum = 0;
            double global = 0;
            double debitMin = 0;

            // First pass. Negative globals add into debitSum and track the most negative in
            // debitMin, which stays 0 when there are no debits. Other values add into creditSum,
            // and global is the net sum. Example: -300, -100, 600 give debitSum -400, debitMin
            // -300, creditSum 600, global 200.
            for (SituationRecap recap : recaps) {
                if (recap.elements.global < 0) {
                    debitSum += recap.elements.global;
                    if (recap.elements.global < debitMin) {
                        debitMin = recap.elements.global;
                    }
                } else {
                    creditSum += recap.elements.global;
                }
                if (recap.elements != null) {
                    global += recap.elements.global;
                }
            }

            // Continuing the example: total is 1000 and positionZero is 400 * 100 / 1000 = 40. If
            // every global is zero, total is zero and these divisions give NaN.
            double total = Math.abs(debitSum) + Math.abs(creditSum);
            positionZero = Math.abs(debitSum) * 100 / total;
            int colorIndex = 0;
            // Second pass, in the same order. -300 * 100 / -400 = 75, and because Math.ceil
            // returns a double the text is "75.0% du débit". -100 gives 25.0%, and 600 gives
            // 100.0% du crédit. The gauge widths are 30, 10 and 60, which sum to 100.
            for (SituationRecap recap : recaps) {

                if (recap.elements.global < 0) {
                    double p = recap.elements.global * 100 / debitSum;
                    recap.percent = Math.ceil(p) + "% du débit";
                } else {
                    double p = recap.elements.global * 100 / creditSum;
                    recap.percent = Math.ceil(p) + "% du crédit";
                }
                recap.jaugePercent = Math.abs(recap.elements.global) * 100 / total;

                // Category colours are handed out in list order, one per recap, and only the
                // counter colorIndex moves through them. Once they run out, or if the category call has
                // not yet succeeded when the view is built, a random opaque colour is used, so the
                // colour can differ between displays.
                if (colors != null && colors.getDepenses() != null && colorIndex < colors.getDepenses().size()) {
                    // Color.parseColor throws IllegalArgumentException when the category colour
                    // string cannot be parsed.
                    recap.color = Color.parseColor(colors.getDepenses().get(colorIndex).color);
                    colorIndex++;
                } else {
                    Random random = new Random();
                    recap.color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
                }
                // One segment per recap, in list order, so the gauge segments line up with the
                // group rows and share their colours.
                ProgressItem itemPB = new ProgressItem();
                itemPB.progressItemPercentage = recap.jaugePercent;
                itemPB.color = recap.color;
                progressItemList.add(itemPB);
            }
            // The minimum label shows the single most negative recap, not the debit total. The
            // amount and the maximum both show the net global.
            minimumAmount.setText(SommeNumberFormat.formatMoney(debitMin) + " €");
            seekbar.initData(progressItemList);
            seekbar.invalidate();
            mAdapter.setDatas(recaps);
            mAmount.setText(SommeNumberFormat.formatMoney(global) + " €");
            maxAmount.setText(SommeNumberFormat.formatMoney(global) + " €");
            // The zero cursor is placed only when there are debits, and is hidden otherwise. post
            // defers the work until after layout, when the gauge width is known. The cursor x is
            // width * positionZero / 100 plus the gauge's screen x: a width of 500, 40 and 20 give
            // 220.
            if (debitSum != 0)
            seekbar.post(() -> {
                double sizePB = seekbar.getWidth();
                int[] location = new int[2];
                seekbar.getLocationOnScreen(location);
                cursorZero.setX((float) (sizePB * positionZero / 100.0 +  (float)(location[0])));
                cursorZero.getLocationOnScreen(location);
            });
            else
                cursorZero.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * One gauge segment: its share of the gauge as a percentage and its ARGB colour.
     */
    public class ProgressItem {
        public double progressItemPercentage;
        public int color;
    }

    /**
     * Expandable list whose groups are the SituationRecap entries and whose children are each
     * recap's items list.
     */
    public class RecapAdapter extends BaseExpandableListAdapter {

        private ArrayList<SituationRecap> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public RecapAdapter(Activity pActivity) {
            inflater = LayoutInflater.from(pActivity);
        }

        /**
         * Appends to the current rows rather than replacing them. A null argument is ignored.
         */
        public void setDatas(ArrayList<SituationRecap> datas) {
            if (datas != null) {
                mData.addAll(datas);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A recap with a null items list shows no children.
            if (mData.get(groupPosition).items != null) {
                return mData.get(groupPosition).items.size();
            }
            return 0;
        }

        @Override
        public SituationRecap getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Out-of-range or missing children return null, and getChildView then leaves that row
            // unbound.
            if (mData.get(groupPosition).items != null && childPosition < mData.get(groupPosition).items.size()) {
                return mData.get(groupPosition).items.get(childPosition);
            }
            return null;
        }

        /**
         * Ids are plain positions, which matches hasStableIds returning false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group row is inflated on every call, and convertView is not reused.
            View itemView = inflater.inflate(R.layout.fragment_situation_bank_recap_item_header, parent, false);

            SituationRecap recap = getGroup(groupPosition);
            AppCompatTextView typeImageView = itemView.findViewById(R.id.picto);
            AppCompatTextView title = itemView.findViewById(R.id.title);
            AppCompatTextView subTitle = itemView.findViewById(R.id.subtitle);
            AppCompatTextView amount = itemView.findViewById(R.id.amount);

            // The picto text view shows one glyph for negative recaps and another for zero or
            // positive ones. It is tinted with the recap's gauge colour, tying each row to its
            // segment.
            typeImageView.setTextColor(recap.color);

            title.setText(recap.elements.libelle);
            subTitle.setText(recap.percent);


            amount.setText(SommeNumberFormat.formatMoney(recap.elements.global) + " €");
            if (recap.elements.global < 0) {
                typeImageView.setText("\uf056");
            } else {
                typeImageView.setText("\uf055");
            }

            return itemView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View itemView;
            // Child rows reuse convertView. A reused row keeps its earlier texts when the child is
            // not a MyAccountItems, has no raw data, or has an unhandled type.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.fragment_situation_bank_recap_item, parent, false);
            } else {
                itemView = convertView;
            }

            AppCompatTextView titleTextView = itemView.findViewById(R.id.title);
            AppCompatTextView amountTextView = itemView.findViewById(R.id.amount);
            AppCompatTextView subTitleTextView = itemView.findViewById(R.id.subtitle);
            Object child = getChild(groupPosition,childPosition);

            if (child instanceof MyAccountItems) {
                MyAccountItems item = (MyAccountItems) child;
                // The raw JSON is decoded with Gson into a model chosen by item.type, compared
                // case-insensitively. Each branch sets the title, the amount, the amount colour
                // (red when negative, grey otherwise) and the subtitle.
                if (item.getRaw() != null) {
                    Gson gson = new Gson();

                    // Life insurance: the title is the holder, and the amount comes from
                    // item.global rather than from the decoded object.
                    if (item.type.equalsIgnoreCase("ASSURANCEVIE")) {
                        LifeInsurance mNewAssuranceViePacks;
                        String data = item.getRaw();
                        mNewAssuranceViePacks = gson.fromJson(data, new TypeToken<LifeInsurance>() {
                        }.getType());
                        titleTextView.setText(mNewAssuranceViePacks.titulaire);
                        if (item.global < 0) {
                            amountTextView.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            amountTextView.setTextColor(getResources().getColor(R.color.grey));
                        }
                        amountTextView.setText(SommeNumberFormat.formatMoney(item.global) + " €");
                        subTitleTextView.setText(item.bankName + " - " + mNewAssuranceViePacks.titulaire);
                    } else if (item.type.equalsIgnoreCase("POSTE")) {
                        MyAccountRaw rawItem;
                        String data = item.getRaw();
                        rawItem = gson.fromJson(data, new TypeToken<MyAccountRaw>() {
                        }.getType());
                        // Title rules. With an empty or null libelle, a PEA account shows "PEA",
                        // then codeNature 999 shows "Portefeuille Titres", and otherwise the empty
                        // libelle is shown. With a libelle present, codeNature 999 still wins over
                        // the libelle.
                        if (rawItem.poste.libelle == null || rawItem.poste.libelle.isEmpty()) {
                            if (rawItem.compte.comptePEA) {
                                titleTextView.setText("PEA");
                            } else {
                                if (rawItem.poste.codeNature != null && rawItem.poste.codeNature.equalsIgnoreCase("999")) {
                                    titleTextView.setText("Portefeuille Titres");
                                } else {
                                    titleTextView.setText(rawItem.poste.libelle);
                                }
                            }
                        } else {
                            if (rawItem.poste.codeNature != null && rawItem.poste.codeNature.equalsIgnoreCase("999")) {
                                titleTextView.setText("Portefeuille Titres");
                            } else {
                                titleTextView.setText(rawItem.poste.libelle);
                            }
                        }

                        // The balance is poste.solde.valeur, and 0 when solde is missing.
                        double amount = 0;
                        if (rawItem.poste != null && rawItem.poste.solde != null) {
                            amount = rawItem.poste.solde.valeur;
                        }
                        if (amount < 0) {
                            amountTextView.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            amountTextView.setTextColor(getResources().getColor(R.color.grey));
                        }
                        amountTextView.setText(SommeNumberFormat.formatMoney(amount) + " €");
                        subTitleTextView.setText(item.bankName + " - " + rawItem.compte.intitule);


                    } else if (item.type.equalsIgnoreCase("PRETS")) {
                        Loan loan;
                        String data = item.getRaw();
                        loan = gson.fromJson(data, new TypeToken<Loan>() {
                        }.getType());
                        titleTextView.setText(loan.intitule);
                        // Loans show capitalInitial as the amount, coloured by its sign.
                        if (loan.capitalInitial < 0) {
                            amountTextView.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            amountTextView.setTextColor(getResources().getColor(R.color.grey));
                        }
                        amountTextView.setText(SommeNumberFormat.formatMoney(loan.capitalInitial) + " €");
                        subTitleTextView.setText(item.bankName + " - " + loan.libellePrets);
                    } else if (item.type.equalsIgnoreCase("AGREGATEUR")) {
                        AccountAggregatorBankInfo info;
                        // Aggregated accounts show the decoded solde. Their subtitle is just the
                        // bank name.
                        if (item.getRaw() != null) {
                            String data = item.getRaw();
                            info = gson.fromJson(data, new TypeToken<AccountAggregatorBankInfo>() {
                            }.getType());
                            titleTextView.setText(info.libellePoste );
                            if (info.solde < 0) {
                                amountTextView.setTextColor(getResources().getColor(R.color.red));
                            } else {
                                amountTextView.setTextColor(getResources().getColor(R.color.grey));
                            }
                            amountTextView.setText(SommeNumberFormat.formatMoney(info.solde) + " €");
                            subTitleTextView.setText(item.bankName);
                        }
                    } else {
                        // Unhandled types are only logged, and the row keeps whatever it showed
                        // before.
                        Log.e("DEBUG", "items.type : " + item.type);
                    }

                }
            }
            return itemView;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * getChildType and getGroupType both report 0 for every row (the child one through
         * BaseExpandableListAdapter's default), so these counts only set how many view pools the
         * list keeps.
         */
        @Override
        public int getChildTypeCount() {
            return 50;
        }


        @Override
        public int getGroupType(int groupPosition) {
            return 0;
        }

        @Override
        public int getGroupTypeCount() {
            return 5;
        }

    }
}
