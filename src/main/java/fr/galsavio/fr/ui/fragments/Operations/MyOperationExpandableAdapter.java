/*
 * Backs an expandable list of bank operations: mData holds mixed items whose type field (0
 * operation, 1 header, 2 footer, 3 header with intraday) chooses the group layout in getGroupView.
 * Only operation items have a child, a detail panel with extra details, a comment field, a
 * category grid and a budget button, built in getChildView. Taps in that grid go through
 * onChildItemClick, which either drills into sub-categories or starts createCategory or
 * sendNewOperationClassification. categorySelected and isSubCategoList carry the state between two
 * taps. The network callbacks write the result into the operation model and refresh the list,
 * while intraday headers run a repeating timer that swaps the pending amount with the forecast
 * balance.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Somme;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.adapters.items.OperationAbstractItem;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.CustomGridView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.List;

public class MyOperationExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Flat list of group items in display order; each item's type drives getGroupType,
     * getChildrenCount and the layout chosen in getGroupView. Items are only ever appended here,
     * by setDatas.
     */
    private ArrayList<OperationAbstractItem> mData = new ArrayList<>();

    private Activity mContext;
    private LayoutInflater inflater;
    private OperationInterface mListener;
    private Fragment mFragment = null;
    /**
     * Currency suffix for operation amounts; when it is null or empty, getGroupView sets it to "€"
     * and keeps that value for later rows.
     */
    private String mDevise;
    /**
     * Which text the intraday header shows: true for pending operations, false for the forecast
     * balance; each timer tick flips it.
     */
    private boolean isIntradayDisplayed = true;
    /**
     * Most recent timer created by getGroupView for a type 3 header; every rebind of such a header
     * replaces this reference with a new timer.
     */
    public CountDownTimer countDownTimer;

    /**
     * Parent category remembered between two grid taps: set when its sub-categories are opened,
     * read when the sub-category or new name arrives, then cleared to null.
     */
    public OperationCategory categorySelected;
    /**
     * True while the grid shows sub-categories, so the next tap's categorie is sent as the
     * sub-category rather than as the category.
     */
    private boolean isSubCategoList = false;

    /**
     * The inflater is built once from the activity; the comment failure path casts mContext to
     * BREDActivity, so the activity passed in must be one.
     */
    public MyOperationExpandableAdapter(Activity context){
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends rather than replaces: calling it twice with the same list shows each item twice; a
     * null list is ignored and triggers no refresh.
     */
    public void setDatas(ArrayList<OperationAbstractItem> items){
        if (items != null) {
            mData.addAll(items);
            notifyDataSetChanged();
        }
    }
    @Override
    public boolean hasStableIds() {
        // Ids here are just positions (see getGroupId and getChildId), so they do not identify an
        // item.
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view,
            ViewGroup viewGroup) {
        // only operation items (type 0) have a child view
        if(getGroupType(groupPosition) == 0){
            // A recycled panel from another operation may be passed in, which is why the text and
            // visibility below are set again on every call.
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_myoperation_child_item,
                        viewGroup, false);
            }
            final OperationItem containerItem = (OperationItem) getGroup(groupPosition);
            CustomGridView gridCatego = view.findViewById(R.id.gridCatego);
            final LinearLayout categoContainer = view.findViewById(R.id.categoContainer);

            final LoadingView loadingView = view.findViewById(R.id.loadingView);

            final LinearLayout cellContainer = view.findViewById(R.id.cellContainer);

            final LinearLayout budgetBtn = view.findViewById(R.id.budgetButton);
            final AppCompatEditText commentaire = view.findViewById(R.id.commentTextView);
            final TextInputLayout commentInputLayout = view.findViewById(R.id.commentInputLayout);

            final User user = UserManager.getUser();


            final TextView infos = view.findViewById(R.id.infos);
            // Detail lines are joined with a newline after each one, e.g. ["A", "B"] becomes
            // "A\nB\n"; without details the view is hidden.
            if (containerItem != null && containerItem.getOperation().details != null) {
                String text = "";
                for (String s : containerItem.getOperation().details) {
                    text += s + "\n";
                }
                infos.setText(text);
                infos.setVisibility(View.VISIBLE);

            } else {
                infos.setVisibility(View.GONE);
            }

            if (containerItem.getOperation() != null && containerItem.getOperation().commentaire != null) {
                commentaire.setText(containerItem.getOperation().commentaire);


            } else {
                // Clearing is needed because a recycled panel may still hold another operation's
                // comment.
                commentaire.setText(null);
            }

            // The grid is filled only when the operation already has a category and a user is
            // logged in; otherwise adapter and listener are cleared so a recycled grid cannot
            // classify a different operation.
            if (containerItem.getCategory() != null && !containerItem.getCategory().isEmpty() && user != null) {
                boolean debit;
                // The amount's sign picks the category list: -12.50 gives debit and getDepenses,
                // while 0 or 12.50 give getRecettes.
                if (containerItem.getAmount() < 0) {
                        debit = true;
                } else {
                    debit = false;
                }

                // Starts empty, so the grid shows nothing when accountOperationCategories is null.
                // The list is copied, but the OperationCategory objects stay shared with
                // AccountManager, so changes made to them in onChildItemClick persist.
                ArrayList<OperationCategory> categories = new ArrayList<>();
                if (AccountManager.accountOperationCategories != null) {
                    if (debit) {
                        categories = new ArrayList<>(AccountManager.accountOperationCategories.getDepenses());
                    } else {
                        categories = new ArrayList<>(AccountManager.accountOperationCategories.getRecettes());
                    }
                }

                final CategoGridAdapter adapter = new CategoGridAdapter(mContext, categories);
                gridCatego.setAdapter(adapter);
                // Effectively final copy so the lambda can capture the debit flag.
                final boolean finalDebit = debit;
                gridCatego.setOnItemClickListener((parent, clickedView, position, id) -> onChildItemClick(adapter, finalDebit, containerItem, loadingView, parent, clickedView, position, id));

            } else {
                gridCatego.setAdapter(null);
                gridCatego.setOnItemClickListener(null);
            }

            // Outside the individual space every editing control is hidden, budget button
            // included.
            if(user != null && user.univers != null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)){
                categoContainer.setVisibility(View.GONE);
                commentaire.setVisibility(View.GONE);
                commentInputLayout.setVisibility(View.GONE);
                budgetBtn.setVisibility(View.GONE);
            }

                // Intraday operations hide all controls. A non-individual user, including one
                // whose univers is null, loses category and comment but leaves the budget button
                // as it was. Otherwise everything is shown.
                if(containerItem.getOperation().intraday){
                    categoContainer.setVisibility(View.GONE);
                    commentaire.setVisibility(View.GONE);
                    commentInputLayout.setVisibility(View.GONE);
                    budgetBtn.setVisibility(View.GONE);
                } else if (user != null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
                    categoContainer.setVisibility(View.GONE);
                    commentaire.setVisibility(View.GONE);
                    commentInputLayout.setVisibility(View.GONE);
                } else {
                    categoContainer.setVisibility(View.VISIBLE);
                    commentaire.setVisibility(View.VISIBLE);
                    commentInputLayout.setVisibility(View.VISIBLE);
                    budgetBtn.setVisibility(View.VISIBLE);
                }

                // Disabled categorization overrides the chain above: the grid is hidden, and the
                // comment with its layout stays visible only when the operation already carries a
                // comment.
                if(UserManager.getUser() != null && UserManager.getCatego()==UserManager.CATEGO_DESACTIVED){
                    categoContainer.setVisibility(View.GONE);
                    commentInputLayout.setVisibility(View.GONE);
                    if(containerItem.getOperation().commentaire == null ){
                        commentaire.setVisibility(View.GONE);
                        commentInputLayout.setVisibility(View.GONE);
                    }else{
                        cellContainer.setVisibility(View.VISIBLE);
                        commentaire.setVisibility(View.VISIBLE);
                        commentInputLayout.setVisibility(View.VISIBLE);
                    }
                }
            // Switches the main activity to the preferences menu entry through the static
            // MainActivity.thisRef; nothing happens when it is null.
            budgetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(MainActivity.thisRef != null){
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.PREFERENCES_OPTION);

                    }
                }
            });

            // A comment is sent from the keyboard action. Empty text only shows an alert and makes
            // no request. Returning false lets the editor's default action handling continue.
            commentaire.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_MASK_ACTION || actionId == EditorInfo.IME_ACTION_DONE){

                    if("".equalsIgnoreCase(commentaire.getText().toString())){
                        AlertDialogBuilder.createSimpleAlertDialog(mContext
                                , "Échec de la demande"
                                , "Vous ne pouvez pas créer de commentaire vide"
                                , null);
                    } else {
                        final String commentText = commentaire.getText().toString();

                        if(loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        // On success the text is stored in the operation model, so a later rebind
                        // of this panel shows it. On failure the model is left unchanged and the
                        // error goes to the activity's error manager.
                        new AccountManager().commentOperation(containerItem.getOperation().id, commentText, new Callback<Boolean>() {
                            @Override
                            public void success(Boolean result) {
                                commentaire.clearFocus();
                                if(loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                containerItem.getOperation().commentaire = commentText;
                            }

                            @Override
                            public void failure(BREDError error) {
                                if(loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                if(mContext != null){
                                    ((BREDActivity) mContext).getErrorManager().addErrorMessage(error);
                                }
                            }
                        });
                    }
                }
                return false;
            });

            // When the user's commentaire flag is set and the operation has a non-empty comment,
            // the text is set again and shown in black.
            if (UserManager.getUser() != null && UserManager.getUser().commentaire) {
                if (containerItem.getOperation().commentaire != null && !"".equalsIgnoreCase(containerItem.getOperation().commentaire)) {
                    commentaire.setText(containerItem.getOperation().commentaire);
                    commentaire.setTextColor(Color.BLACK);
                }
            }
        }

        return view;
    }

    /**
     * Debit follows the amount sign as in getChildView. The server creates the sub-category first,
     * and only its success callback classifies the operation, so the operation is never classified
     * under a name that failed to be created.
     */
    private void createCategory(final OperationItem containerItem, final String category, final String subCategory, final boolean isRecord, final LoadingView loadingView) {
        final boolean debit;
        if (containerItem.getAmount() < 0) {
            debit = true;
        } else {
            debit = false;
        }


            if(loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            // isRecord is not sent here; it is passed unchanged to sendNewOperationClassification.
            new AccountManager().createCategory(debit, category, subCategory, new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                    if(loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    sendNewOperationClassification(containerItem, category, subCategory, isRecord, loadingView);
                }

                @Override
                public void failure(BREDError error) {
                    if(loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (mContext != null) {
                        AlertDialogBuilder.errorDialog(error, mContext);
                    }
                }
            });
    }

    /**
     * Classifies a single operation by sending a one-element id list. The loader stays visible
     * until either callback runs.
     */
    private void sendNewOperationClassification(final OperationItem containerItem, final String category, final String subCategory, final boolean isBillionaire, final LoadingView loadingView) {
        List<String> operationIds = new ArrayList<>();
            operationIds.add(containerItem.getOperation().id);

            if(loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            AccountManager manager = new AccountManager();
            manager.categorizeOperations(category, subCategory, operationIds, isBillionaire, new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {

                    if(loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    // The model is updated only after the server confirms, then
                    // notifyDataSetChanged rebinds the row so its label and picto show the new
                    // category.
                    containerItem.getOperation().categorie = category;
                    containerItem.getOperation().sousCategorie = subCategory;

                    notifyDataSetChanged();
                 }

                @Override
                public void failure(BREDError error) {

                    if(loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    // On failure the operation keeps its previous category and an error dialog is
                    // shown if the activity is still set.
                    if (mContext != null) {
                        AlertDialogBuilder.errorDialog(error, mContext);
                    }
                }
            });

    }

    @Override
    public int getChildTypeCount(){
        // Two child types are declared, but getChildType always reports 1, which stays inside that
        // range.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public int getGroupType(int position) {
        // The item's own type is returned; the list uses it to pick recycled views, so it must
        // stay below getGroupTypeCount.
        return getGroup(position).type;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getGroupTypeCount() {
        // Five group types are declared; getGroupView handles 0 to 3 and sends anything else to
        // the default layout.
        return 5;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Operations get exactly one child, the detail panel; headers and footers get none and so
        // cannot expand.
        if(mData.get(groupPosition).type == 0){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public OperationAbstractItem getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
            // No child object exists; getChildView reads everything from the group item instead.
            return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // A new row is inflated on every call and the passed view is not reused, so nothing
            // from an earlier binding carries over.
            View rowView = null;
        // group types: 0 operation, 1 header, 2 footer, 3 header with intraday
        switch (getGroupType(groupPosition)){
        case 1:
                rowView = inflater.inflate(R.layout.operation_header_item,
                        parent, false);
            break;
            case 2:
                rowView = inflater.inflate(R.layout.footer_poste_detail,
                        parent, false);
                break;
        case 3:
                rowView = inflater.inflate(R.layout.view_header_myoperation_new,
                        parent, false);
            break;
        default:
                // The default layout covers type 0 and any other type not listed above.
                rowView = inflater.inflate(R.layout.adapter_myoperation_poste_item,
                        parent, false);
            break;

        }
        final OperationAbstractItem containerItem = getGroup(groupPosition);

        switch (getGroupType(groupPosition)){
                case 0:
                    final TextView titleTextView = rowView.findViewById(R.id.titleTextView);
                    final TextView amountTextView = rowView.findViewById(R.id.amountTextView);
                    final TextView categoPicto = rowView.findViewById(R.id.categoPicto);
                    final TextView detailTextView = rowView.findViewById(R.id.detailTextView);
                    final ImageView pictoIntraday = rowView.findViewById(R.id.pictoIntraday);
                    final ImageView checkOpe = rowView.findViewById(R.id.checkOpe);

                    final OperationItem operationItem = (OperationItem) containerItem;

                    // The intraday icon takes priority. Otherwise the category picto shows only
                    // for a logged-in individual-space user with categorization enabled and an
                    // operation that is not an instant payment.
                    if(((OperationItem) containerItem).getOperation().intraday){
                        pictoIntraday.setVisibility(View.VISIBLE);
                        categoPicto.setVisibility(View.GONE);
                    }else if(UserManager.getUser()!= null && (UserManager.getCatego() != UserManager.CATEGO_DESACTIVED)  && !operationItem.getOperation().instantPayment){
                        pictoIntraday.setVisibility(View.GONE);
                        User user = UserManager.getUser();
                        if (user != null && UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
                             categoPicto.setVisibility(View.VISIBLE);
                        } else {
                            categoPicto.setVisibility(View.GONE);
                        }
                    } else{
                        pictoIntraday.setVisibility(View.GONE);
                        categoPicto.setVisibility(View.GONE);
                    }
                    if(operationItem.getOperation().checked){
                        checkOpe.setVisibility(View.VISIBLE);
                    } else {
                        checkOpe.setVisibility(View.GONE);
                    }

                    if((mDevise == null || mDevise.isEmpty())){
                        mDevise = "€";
                    }
                    titleTextView.setText(((OperationItem) containerItem).getLibelle());
                    // The amount is formatted, then the currency suffix is added; negative amounts
                    // use the red color resource and others use black.
                    amountTextView.setText(SommeNumberFormat.formatMoney(((OperationItem) containerItem).getAmount())+" "+ mDevise);
                    if(((OperationItem) containerItem).getAmount() < 0){
                        amountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    }else{
                        amountTextView.setTextColor(Color.BLACK);

                    }


                    User user = UserManager.getUser();
                    // Only individual-space users see the category name. The picto is looked up by
                    // name in the debit or credit list chosen by the amount's sign.
                    if (operationItem.getCategory() != null && !operationItem.getCategory().isEmpty() && user != null && UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
                        detailTextView.setText(operationItem.getCategory());

                        boolean debit;
                        if (operationItem.getAmount() < 0) {
                            debit = true;
                        } else {
                            debit = false;
                        }

                        OperationCategory categ = AccountManager.getAccountOperationNewCategoryForName(operationItem.getOperation().categorie, debit);
                        if (categ != null) {
                            if (categ.color != null) {
                                // Color.parseColor throws IllegalArgumentException on a string it
                                // cannot parse, so categ.color must be a valid color string.
                                categoPicto.setTextColor(Color.parseColor(categ.color));
                            }
                            if (categ.picto != null) {
                                categoPicto.setText(categ.picto);
                                FontManager.setFontBred2ttf(categoPicto, mContext, categ.picto);
                            }
                        }
                    }

                break;
        case 1:
                    TextView headerTextView = rowView.findViewById(R.id.headerTextView);
                    TextView amount = rowView.findViewById(R.id.amountTextView);
                    OperationHeaderItem curItem = (OperationHeaderItem) containerItem;
                    headerTextView.setText(curItem.getHeaderTitle());
                    // The header amount is an already formatted string. It is shown in red when it
                    // contains a minus sign anywhere, and a null amount hides the view.
                    if (curItem.getAmount() != null) {
                        amount.setText(curItem.getAmount());
                        if (curItem.getAmount().contains("-")) {
                            amount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        } else {
                            amount.setTextColor(Color.BLACK);
                        }
                        amount.setVisibility(View.VISIBLE);
                    } else {
                        amount.setVisibility(View.GONE);
                    }
            break;
        case 2:
            AppCompatButton buttonMore = rowView.findViewById(R.id.moreResultButton);
            // Both the button and the whole footer row ask the listener for more operations;
            // without a listener a tap does nothing.
            buttonMore.setOnClickListener(clickedView -> {
                if(mListener != null){
                    mListener.loadMoreOperations();
                }
            });
            rowView.setOnClickListener(clickedView -> {
                if(mListener != null){
                    mListener.loadMoreOperations();
                }
            });
            break;
        case 3:
            final OperationHeaderItem header = (OperationHeaderItem) containerItem;
            TextView headerAmount = rowView.findViewById(R.id.amountTextView);
            final TextView intradayTitle = rowView.findViewById(R.id.intradayTitle);
            headerAmount.setText(header.amount);
            LinearLayout intradayContainer = rowView.findViewById(R.id.intradyContainer);
            final TextView intraday = rowView.findViewById(R.id.intraday);
            // A zero intraday value hides the container as INVISIBLE, which keeps its space in the
            // row. A pending amount without a minus gets a "+ " prefix, e.g. "12,00" becomes "+
            // 12,00" while "-5,00" is kept as it is.
            if (header.intraday != 0) {
                final String intradayText = header.pendingOperation.contains("-") ? header.pendingOperation : "+ " + header.pendingOperation;
                intradayContainer.setVisibility(View.VISIBLE);
                intraday.setText(intradayText);
                // The timer only runs when a fragment is set, because its restart in onFinish
                // checks the fragment's state.
                if (mFragment != null) {
                    // alternates between pending operations and forecast balance every 5 seconds
                    countDownTimer
                            = new CountDownTimer(5000, 5000) {

                        @Override
                        public void onTick(long leftTimeInMilliseconds) {
                                isIntradayDisplayed = !isIntradayDisplayed;
                                if (isIntradayDisplayed) {
                                    Anim.setUpFadeAnimation(intraday, intradayText);
                                    Anim.setUpFadeAnimation(intradayTitle, "Opérations à venir");


                                } else {
                                    Somme solde = header.poste.solde;
                                    String currency = (solde != null && solde.monnaie != null && solde.monnaie.symbole != null) ? solde.monnaie.symbole : "€";

                                    // Forecast equals balance plus intraday, e.g. 100.0 + (-30.0)
                                    // = 70.0. It is shown with the balance's currency symbol, or
                                    // "€" when any link in that chain is null.
                                    double forecastBalance = header.solde + header.intraday;

                                    String value = SommeNumberFormat.formatMoney(forecastBalance) + " " + currency;

                                    Anim.setUpFadeAnimation(intraday, value);
                                    Anim.setUpFadeAnimation(intradayTitle, "Solde prévisionnel");
                                }

                        }

                        @Override
                        public void onFinish() {
                            // The loop stops once the fragment is detached or being removed;
                            // otherwise each finish starts the timer again, so the texts keep
                            // alternating.
                            if(mFragment != null && !mFragment.isDetached() && !mFragment.isRemoving()) {
                                countDownTimer.start();
                            }
                        }
                    };
                    // The Handler is bound to the calling thread's looper, the UI thread here.
                    // After 5 seconds it starts whatever timer countDownTimer refers to at that
                    // moment, which may be one created by a later rebind.
                    new Handler().postDelayed(() -> {
                            if (countDownTimer != null) countDownTimer.start();
                            }, 5000);
                }
            } else {
                intradayContainer.setVisibility(View.INVISIBLE);
            }
            break;
        }

        return rowView;
    }


    /**
     * A tap in the category grid of an operation: drills into the sub-categories, asks the name
     * of a new one, or classifies the operation.
     */
    void onChildItemClick(CategoGridAdapter adapter, boolean finalDebit, OperationItem containerItem, LoadingView loadingView, AdapterView<?> parent, View view, int position, long id) {
        // Two taps make one classification. A tap on a category with sub-categories opens them and
        // remembers the parent. The next tap sends parent and sub-category, or opens the name
        // dialog if it hit the add button.
        OperationCategory category = adapter.getItem(position);
        String color = "";
        boolean btnPlusFound = false;
        // Drilling in happens only in detailed mode; otherwise a tap on a category with
        // sub-categories classifies directly through the branch below.
        if (category != null && category.sousCategories != null && !category.sousCategories.isEmpty() && UserManager.getCatego() == UserManager.CATEGO_DETAILED) {
            for (OperationCategory subCategory : category.sousCategories) {
                // Sub-categories take the parent's picto and color so the grid draws them like the
                // parent.
                subCategory.picto = category.picto;
                subCategory.color = category.color;
                color = category.color;
                if (subCategory.isAddButton || category.isAddButton) {
                    btnPlusFound = true;
                }
            }

            // The add entry is appended only when none exists yet. Because these objects are
            // shared, it persists across taps and later panels, and the check keeps it from being
            // added twice.
            if (!btnPlusFound) {
                OperationCategory btnPlus = new OperationCategory();
                btnPlus.categorie = category.categorie;
                btnPlus.isAddButton = true;
                btnPlus.picto = "new";
                // The add button uses the parent's color, with a fixed default when the parent has
                // none.
                if (color != null && !color.isEmpty()) {
                    btnPlus.color = color;
                } else {
                    btnPlus.color = "#d0021b";
                }
                category.sousCategories.add(btnPlus);
            }

            categorySelected = category;
            isSubCategoList = true;
            adapter.setData(category.sousCategories);

        } else if (category != null && UserManager.getCatego() != UserManager.CATEGO_DESACTIVED) {

            // The picto value "new" marks the add entry created above.
            if (category.picto.equalsIgnoreCase("new")) {
                AlertDialogBuilder.createFieldAlertDialog(mContext
                        , "Nouvelle sous-catégorie"
                        , ""
                        , "Valider"
                        , (dialog, which) -> {
                            EditText editText = ((AlertDialog) dialog).findViewById(R.id.editText);
                            if ("".equalsIgnoreCase(editText.getText().toString())) {
                                AlertDialogBuilder.createSimpleAlertDialog(mContext
                                        , "Échec de la demande"
                                        , "Vous ne pouvez pas créer une sous-catégorie avec un nom vide"
                                        , null);

                            } else {
                                String subCategoryName = editText.getText().toString();
                                if (finalDebit) {
                                    adapter.setData(new ArrayList<>(AccountManager.accountOperationCategories.getDepenses()));
                                } else {
                                    adapter.setData(new ArrayList<>(AccountManager.accountOperationCategories.getRecettes()));
                                }
                                createCategory(containerItem, categorySelected.categorie, subCategoryName, false, loadingView);
                                categorySelected = null;
                                isSubCategoList = false;
                            }
                        }).show();

            } else {

                // A plain tap first resets the grid to the top-level list for the operation's
                // sign.
                if (finalDebit) {
                    adapter.setData(new ArrayList<>(AccountManager.accountOperationCategories.getDepenses()));
                } else {
                    adapter.setData(new ArrayList<>(AccountManager.accountOperationCategories.getRecettes()));
                }

                // A null categorySelected means this tap was on the top level, so the tapped
                // category is itself the one to send.
                if (categorySelected == null) {
                    categorySelected = category;
                }

                String subCategName = null;
                // With parent A opened and sub-category B tapped, this sends ("A", "B"); a
                // top-level tap on A sends ("A", null).
                if (isSubCategoList) {
                    subCategName = category.categorie;
                }

                sendNewOperationClassification(containerItem, categorySelected.categorie, subCategName, false, loadingView);
                categorySelected = null;
                isSubCategoList = false;
            }
        }
    }

    /**
     * Bundles the same arguments the grid lambda in getChildView captures and forwards them to
     * onChildItemClick. Being static, it holds the adapter in a field instead of reaching the
     * outer instance.
     */
    private static final class CategoryGridClickListener implements AdapterView.OnItemClickListener {
        public final MyOperationExpandableAdapter operationAdapter;
        public final CategoGridAdapter categoGridAdapter;
        public final boolean debit;
        public final OperationItem operationItem;
        public final LoadingView loadingView;

        public CategoryGridClickListener(MyOperationExpandableAdapter myOperationExpandableAdapter, CategoGridAdapter categoGridAdapter, boolean debit, OperationItem operationItem, LoadingView loadingView) {
            this.operationAdapter = myOperationExpandableAdapter;
            this.categoGridAdapter = categoGridAdapter;
            this.debit = debit;
            this.operationItem = operationItem;
            this.loadingView = loadingView;
        }

        /**
         * Only adapterView, view, position and id come from the click; the other arguments were
         * fixed when the listener was built.
         */
        public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
            this.operationAdapter.onChildItemClick(this.categoGridAdapter, this.debit, this.operationItem, this.loadingView, adapterView, view, position, id);
        }
    }
}
