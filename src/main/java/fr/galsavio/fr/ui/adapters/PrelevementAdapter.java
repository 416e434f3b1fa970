/*
 * Backs a list of direct-debit entries whose mData mixes section headers, debit operations,
 * oppositions, creditors and creditor mandates, and getView picks a layout and binding from the
 * runtime class of each item. Row taps toggle buttons and detail text in place, while button taps
 * either open a confirmation dialog or call PrelevementManager directly. Results flow back through
 * the PrelevementInterface listener set with setListener: loading before a request, then
 * contestation or reload after success. Failures go to the error manager of the host activity,
 * which must therefore be a BREDActivity.
 */
package fr.galsavio.fr.ui.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PrelevementManager;
import fr.galsavio.fr.data.models.PrelevCreancier;
import fr.galsavio.fr.data.models.PrelevOperation;
import fr.galsavio.fr.data.models.PrelevOpposition;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.adapters.items.OperationItemType;
import fr.galsavio.fr.ui.fragments.PrelevementDialogFragment;
import fr.galsavio.fr.ui.fragments.PrelevementInterface;
import fr.galsavio.fr.utils.LogBred;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PrelevementAdapter extends BaseAdapter {

    /**
     * Holds rows of different classes as Object because getView dispatches with instanceof; an
     * element of any other class still renders as a blank prelevement_item row.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Screen-level callback that may be null, so each direct use below is guarded; it is also
     * handed as is to PrelevementDialogFragment so that dialog reports to the same receiver.
     */
    private PrelevementInterface mListener;


    /**
     * Used for inflating, colors, the support fragment manager that shows dialogs and, through a
     * cast, the BREDActivity error manager.
     */
    private FragmentActivity mContext;

    public PrelevementAdapter(FragmentActivity context) {
        super();
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the elements into the adapter's own list instead of keeping the caller's, so later
     * changes to the argument are not seen until this is called again; the raw parameter type is
     * why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public void setPrelevementItems(ArrayList data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setListener(PrelevementInterface listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }
    /**
     * Clears showDetail on every operation, then flips it on the one at position; since that item
     * was just cleared as well, the flip sets it to true, so afterwards only that operation is
     * flagged. A non-operation position leaves all flags cleared, and position must be a valid
     * index because getItem reads the list directly.
     */
    public void selectCell(int position)
    {
        for (Object item: mData) {
            if (item instanceof PrelevOperation){
                ((PrelevOperation)item).showDetail = false;
            }
        }

        Object item = getItem(position);
        if (item instanceof PrelevOperation) {
            PrelevOperation operation = (PrelevOperation) item;
            if(!operation.showDetail) {
                operation.showDetail = true;
            } else {
                operation.showDetail = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern as selectCell for mandate rows: after this call only the mandate at position
     * has showButton set, and getView reads that flag to show its button and detail.
     */
    public void showButton(int position)
    {
        for (Object item: mData) {
            if (item instanceof PrelevCreancier.PrelevementMoneyOrder) {
                ((PrelevCreancier.PrelevementMoneyOrder)item).showButton = false;
            }
        }

        Object item = getItem(position);
        if (item instanceof PrelevCreancier.PrelevementMoneyOrder) {
            PrelevCreancier.PrelevementMoneyOrder operation = (PrelevCreancier.PrelevementMoneyOrder) item;
            if(!operation.showButton) {
                operation.showButton = true;
            } else {
                operation.showButton = false;
            }
        }
        notifyDataSetChanged();

    }
    @Override
    public int getViewTypeCount() {
        // Declares as many types as OperationItemType defines; getItemViewType is not overridden
        // here, so BaseAdapter reports type 0 for every row.
        return OperationItemType.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when setPrelevementItems replaces the
        // list.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View view;
        if (item instanceof PrelevOperation) {
            final PrelevOperation prelevOperation = (PrelevOperation) item;
            view = inflater.inflate(R.layout.prelevement_item, parent, false);
            final AppCompatTextView name = ViewHolder.get(view, R.id.title);
            LinearLayout cellContainer = ViewHolder.get(view, R.id.cellContainer);
            final AppCompatTextView status = ViewHolder.get(view, R.id.status);

            final AppCompatTextView amount = ViewHolder.get(view, R.id.amount);
            final AppCompatTextView date = ViewHolder.get(view, R.id.date);
            final AppCompatTextView description = ViewHolder.get(view, R.id.description);
            final AppCompatTextView detail = ViewHolder.get(view, R.id.detail);
            View margin = ViewHolder.get(view, R.id.margin);
            margin.setVisibility(View.VISIBLE);
            final Button contestationButton = ViewHolder.get(view, R.id.oppositionButton);
            contestationButton.setText("Contester l'opération");
            // Tapping the row hides the contest button if it is visible, and otherwise shows it
            // only when contestationPossible is true. description and detail are switched
            // together, based on description's current visibility.
            cellContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contestationButton.getVisibility() == View.VISIBLE) {
                        contestationButton.setVisibility(View.GONE);
                    } else if (prelevOperation.contestationPossible){
                        contestationButton.setVisibility(View.VISIBLE);
                    }
                    if (description.getVisibility() == View.VISIBLE) {
                        description.setVisibility(View.GONE);
                        detail.setVisibility(View.GONE);
                    } else {
                        description.setVisibility(View.VISIBLE);
                        detail.setVisibility(View.VISIBLE);
                    }

                }
            });
            contestationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Contesting goes through a confirmation dialog that only ever calls
                    // contestation on this listener, which is why reload and loading are left
                    // empty.
                    PrelevementAdapter.PrelevementOperationDialogFragment dialog = PrelevementAdapter.PrelevementOperationDialogFragment.newInstance("Contester un prélèvement");
                    dialog.setListener(new PrelevementInterface() {
                        @Override
                        public void reload() {

                        }

                        @Override
                        public void contestation() {
                           // loading is signalled before the request so the screen can show
                           // progress. The request uses the operation's mandate, so moneyOrder is
                           // expected to be set here, and the date is sent as the decimal text of
                           // operationDate.
                           if(mListener != null) {
                               mListener.loading();
                           }
                            PrelevCreancier.PrelevementMoneyOrder moneyOrder =  prelevOperation.moneyOrder;
                            PrelevementManager.contestation(moneyOrder.accountNumber, moneyOrder.moneyOrderReference, prelevOperation.operationDate+"", new Callback<Object>() {
                                @Override
                                public void success(Object object) {
                                    if(mListener != null) {
                                        mListener.contestation();
                                    }
                                }

                                @Override
                                public void failure(BREDError breDError) {
                                    // The cast assumes the adapter was built with a BREDActivity;
                                    // without a context the error is dropped.
                                    if(mContext != null) {
                                        ((BREDActivity)(mContext)).getErrorManager().addErrorMessage(breDError);
                                    }
                                }
                            });
                        }

                        @Override
                        public void loading() {

                        }
                    });
                    dialog.show(mContext.getSupportFragmentManager(), "");


                }
            });
            // Explanation text depends on the status, compared ignoring case and required
            // non-null; INPROGRESS and unknown statuses leave description as inflated. An EXECUTED
            // operation that is no longer contestable also has its button forced hidden, and the
            // row click above will not show it again.
            if (prelevOperation.status.equalsIgnoreCase("OPPOSED")) {
                description.setText("Ce mandat est opposé. Le prélèvement n’a pas été effectué.");
            } else if (prelevOperation.status.equalsIgnoreCase("CONTESTED")) {
                description.setText("Vous avez demandé le remboursement de ce prélèvement.");
            } else if (prelevOperation.status.equalsIgnoreCase("EXECUTED")) {
                if(!prelevOperation.contestationPossible) {
                    contestationButton.setVisibility(View.GONE);
                    description.setText("Le délai de 8 semaines étant dépassé, cette opération n’est plus contestable sur internet. Veuillez prendre contact avec votre conseiller.");
                } else {
                    description.setText("");
                }
            } else if (prelevOperation.status.equalsIgnoreCase("REJECTED")) {
                description.setText("Ce montant n’a pu être prélevé. Veuillez prendre contact avec votre conseiller.");
            }

            final AppCompatTextView icon = ViewHolder.get(view, R.id.icon);

            // Icon glyph and color per status: OPPOSED and CONTESTED share one red glyph, EXECUTED
            // and REJECTED share one green glyph, and INPROGRESS gets a gray one; any other status
            // keeps the layout's icon.
            if(prelevOperation.status.equalsIgnoreCase("OPPOSED")) {
                icon.setText("\uf00d");
                icon.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if(prelevOperation.status.equalsIgnoreCase("CONTESTED")) {
                icon.setText("\uf00d");
                icon.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if(prelevOperation.status.equalsIgnoreCase("EXECUTED")) {
                icon.setText("\uf00c");
                icon.setTextColor(Color.GREEN);
            } else if(prelevOperation.status.equalsIgnoreCase("REJECTED")) {
                icon.setText("\uf00c");
                icon.setTextColor(Color.GREEN);
            } else if(prelevOperation.status.equalsIgnoreCase("INPROGRESS")) {
                icon.setText("\uf017");
                icon.setTextColor(Color.GRAY);
            }

            name.setText(prelevOperation.operationName);

            status.setText(getStatus(prelevOperation.status));

            // The amount is shown only when moneyOrder is present.
            if(prelevOperation.moneyOrder != null) {
                amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(prelevOperation.moneyOrder.amount)) + " €");
            }
            // detail is built as an optional reference line followed by one line per
            // operationDetails entry, each ending in a newline; for example reference R1 with
            // details A and B gives "Ref : R1\nA\nB\n". It is set only when something was added,
            // and operationDetails must be non-null for the loop.
            String text = "";
            if(prelevOperation != null && prelevOperation.moneyOrder != null) {
                text = "Ref : " + prelevOperation.moneyOrder.moneyOrderReference + "\n";
            }
            for(String d : prelevOperation.operationDetails) {
                text = text + d + "\n";
            }
            if(!text.isEmpty()) {
                detail.setText(text);
            }
            // operationDate is read by Date as milliseconds since the epoch and shown as
            // day/month/year in the default locale.
            date.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(prelevOperation.operationDate)));
        } else if (item instanceof OperationHeaderItem) {
            view = inflater.inflate(R.layout.operation_header_item, parent, false);
            TextView textView = ViewHolder.get(view, R.id.headerTextView);
            textView.setText(((OperationHeaderItem) item).headerTitle);
        } else if (item instanceof PrelevOpposition) {
            // Oppositions reuse the operation layout without any click handlers, and the amount
            // field shows the opposition type label from getType instead of a sum.
            view = inflater.inflate(R.layout.prelevement_item, parent, false);
            final PrelevOpposition prelevOpposition = (PrelevOpposition) item;
            final AppCompatTextView title = ViewHolder.get(view, R.id.title);

            final AppCompatTextView status = ViewHolder.get(view, R.id.status);
            final AppCompatTextView amount = ViewHolder.get(view, R.id.amount);
            final AppCompatTextView date = ViewHolder.get(view, R.id.date);

            final AppCompatTextView icon = ViewHolder.get(view, R.id.icon);
            title.setText(prelevOpposition.name);

            // Both branches use the same glyph; only the color separates an ACTIVE opposition
            // (red) from any other status (gray).
            if(prelevOpposition.status.equalsIgnoreCase("ACTIVE")) {
                icon.setText("\uf05e");
                icon.setTextColor(Color.RED);
            } else {
                icon.setText("\uf05e");
                icon.setTextColor(Color.GRAY);
            }
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Status line priority: LIFTED shows the removal date; otherwise a period with a
            // non-zero end shows its start and end; a period whose end is 0 shows only a start,
            // taken from moneyOrder.debut; with no period and not LIFTED the status text stays as
            // inflated.
            if(prelevOpposition.status.equalsIgnoreCase("LIFTED")) {
                status.setText("Levée le " + df .format(new Date(prelevOpposition.removeOppositionDate)));
            } else if(prelevOpposition.period != null && prelevOpposition.period.fin != 0){
                status.setText("Opposé à partir du " + df.format(new Date(prelevOpposition.period.debut)) + " au " + df.format(new Date(prelevOpposition.period.fin)));
            } else if(prelevOpposition.period != null) {
                status.setText("Opposé à partir du " + df.format(new Date(prelevOpposition.moneyOrder.debut)));
            }
            amount.setText(getType(prelevOpposition.type));
            date.setText(df.format(new Date(prelevOpposition.date)));
        } else if (item instanceof PrelevCreancier) {
            // Creditor rows use the header layout; tapping the header area toggles its single
            // action button, whose label and effect depend on the creditor's status.
            view = inflater.inflate(R.layout.prelev_header_item, parent, false);
            final PrelevCreancier prelevCreancier = (PrelevCreancier) item;
            final AppCompatTextView name = ViewHolder.get(view, R.id.title);
            final AppCompatButton button = ViewHolder.get(view, R.id.oppositionHeaderButton);
            LinearLayout cellContainer = ViewHolder.get(view, R.id.headerButton);
            final AppCompatTextView icon = ViewHolder.get(view, R.id.icon);
            final AppCompatTextView status = ViewHolder.get(view, R.id.status);

            cellContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(button.getVisibility() == View.VISIBLE) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An ACTIVE creditor opens PrelevementDialogFragment for it with mListener
                    // passed as is. Any other status means it is under opposition, so the button
                    // lifts it at once through cancelOpposition, signalling loading first and
                    // reload on success.
                    if(prelevCreancier.status.equalsIgnoreCase("ACTIVE")) {

                        PrelevementDialogFragment df = PrelevementDialogFragment.newInstance(prelevCreancier);
                        df.setListener(mListener);
                        df.show(mContext.getSupportFragmentManager(), "");
                    } else  {
                        if (mListener != null) {
                            mListener.loading();
                        }
                        PrelevementManager.cancelOpposition(prelevCreancier.oppositionId, new Callback<Object>() {
                            @Override
                            public void success(Object object) {
                                if(mListener != null) {
                                    LogBred.e("cancelOpposition LISTENER NOT NULL");
                                    mListener.reload();
                                } else {
                                    LogBred.e("cancelOpposition LISTENER NULL");
                                }
                            }

                            @Override
                            public void failure(BREDError breDError) {
                                if(mContext != null) {
                                    ((BREDActivity)mContext).getErrorManager().addErrorMessage(breDError);
                                }
                            }
                        });
                    }
                }
            });
            // Green icon with the oppose label for ACTIVE, red icon with the lift label for every
            // other status, matching the two branches of the button handler.
            if(prelevCreancier.status.equalsIgnoreCase("ACTIVE")) {
                icon.setText("\uf00c");
                icon.setTextColor(Color.GREEN);
                button.setText("Opposer le créancier");
            } else {
                icon.setText("\uf00d");
                icon.setTextColor(Color.RED);
                button.setText("Lever");
            }
            status.setText(getStatus(prelevCreancier.status));
           name.setText(prelevCreancier.name);

        } else if (item instanceof PrelevCreancier.PrelevementMoneyOrder) {
            // Mandate rows take their expanded state from showButton, set through
            // showButton(position), rather than toggling views in a click handler, so the state
            // survives getView rebuilding the row.
            final PrelevCreancier.PrelevementMoneyOrder moneyOrder = (PrelevCreancier.PrelevementMoneyOrder) item;
            view = inflater.inflate(R.layout.prelevement_item, parent, false);
            final AppCompatTextView name = ViewHolder.get(view, R.id.title);

            final AppCompatTextView status = ViewHolder.get(view, R.id.status);
            final AppCompatTextView amount = ViewHolder.get(view, R.id.amount);
            final AppCompatTextView icon = ViewHolder.get(view, R.id.icon);

            final Button button = ViewHolder.get(view, R.id.oppositionButton);
            final AppCompatTextView detail = ViewHolder.get(view, R.id.detail);
            View margin = ViewHolder.get(view, R.id.margin);
            margin.setVisibility(View.VISIBLE);
            if(moneyOrder.status.equalsIgnoreCase("ACTIVE")) {
                icon.setText("\uf00c");
                icon.setTextColor(Color.GREEN);
                button.setText("Opposer uniquement ce mandat");
            } else {
                icon.setText("\uf00d");
                icon.setTextColor(Color.RED);
                button.setText("Lever l'opposition");
            }
            if(moneyOrder.showButton) {
                button.setVisibility(View.VISIBLE);
                detail.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
            }

            // lastOperationDate is read as epoch milliseconds; detail then holds the reference and
            // the formatted date on two lines.
            String lastOperationDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(moneyOrder.lastOperationDate));
            detail.setText("Réf : " + moneyOrder.moneyOrderReference + "\n"
            + "Dernière opération : " + lastOperationDate);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same split as the creditor button: ACTIVE opens the opposition dialog for
                    // this mandate, and any other status lifts its opposition by oppositionId,
                    // with reload on success.
                    if(moneyOrder.status.equalsIgnoreCase("ACTIVE")) {

                        PrelevementDialogFragment df = PrelevementDialogFragment.newInstance(moneyOrder);
                        df.setListener(mListener);
                        df.show(mContext.getSupportFragmentManager(), "");
                    } else {
                        PrelevementManager.cancelOpposition(moneyOrder.oppositionId, new Callback<Object>() {
                            @Override
                            public void success(Object object) {
                                if(mListener != null) {
                                    mListener.reload();
                                }
                            }

                            @Override
                            public void failure(BREDError breDError) {
                                if(mContext != null) {
                                    ((BREDActivity)mContext).getErrorManager().addErrorMessage(breDError);
                                }
                            }
                        });
                    }
                }
            });
            name.setText(moneyOrder.creditorName);
            status.setText(getStatus(moneyOrder.status));
            if(moneyOrder != null) {
                amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(moneyOrder.amount)) + " €");
            }
        } else {
            view = inflater.inflate(R.layout.prelevement_item, parent, false);
        }
        return view;
    }

    /**
     * Maps status codes, ignoring case, to French labels, for example "executed" gives "Traité";
     * an unknown code is returned unchanged, and a null one throws on equalsIgnoreCase.
     */
    public String getStatus(String status) {
        if (status.equalsIgnoreCase("OPPOSED")) {
            return "Opposé";
        }
        if (status.equalsIgnoreCase("CONTESTED")) {
            return "Contesté";
        }
        if (status.equalsIgnoreCase("EXECUTED")) {
            return "Traité";
        }
        if (status.equalsIgnoreCase("REJECTED")) {
            return "Rejeté";
        }
        if (status.equalsIgnoreCase("INPROGRESS")) {
            return "En cours";
        }
        if (status.equalsIgnoreCase("ACTIVE")) {
            return "Actif";
        }
        return status;
    }

    /**
     * Same scheme for opposition types: CREDITOR and MONEYORDER get labels and anything else
     * passes through; the parameter is named status but holds the type.
     */
    public String getType(String status) {
        if (status.equalsIgnoreCase("CREDITOR")) {
            return "Créancier";
        }
        if (status.equalsIgnoreCase("MONEYORDER")) {
            return "Mandat";
        }
        return status;
    }

    /**
     * Confirmation dialog for contesting an operation: onCreateView inflates the layout and keeps
     * its views, onStart, which runs after it, binds the buttons, and confirming dismisses the
     * dialog before calling listener.contestation.
     */
    public static class PrelevementOperationDialogFragment extends DialogFragment {

        private AppCompatButton validButton;
        private AppCompatButton cancelButton;

        private AppCompatTextView information;
        /**
         * Set only through setListener and not saved in the arguments, so a fragment recreated by
         * the system has no listener and confirming then only dismisses.
         */
        public PrelevementInterface listener;


        public void setListener(PrelevementInterface listener) {
            this.listener = listener;
        }


        /**
         * Stores the text under MOTIVATION in the arguments bundle, which the fragment manager
         * keeps across recreation.
         */
        public static PrelevementAdapter.PrelevementOperationDialogFragment newInstance(String motivation) {
            Bundle args = new Bundle();
            args.putString("MOTIVATION", motivation);
            PrelevementAdapter.PrelevementOperationDialogFragment fragment = new PrelevementAdapter.PrelevementOperationDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismisses whenever the host pauses, so the dialog does not remain once the screen
            // stops being active.
            this.getDialog().dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();

            String motivation = "";
            if (getArguments() != null) {
                motivation = getArguments().getString("MOTIVATION");
            }

            // information shows the contestation string resource rendered as HTML through
            // StringFormatter.
            information.setText(StringFormatter.fromHtml(getString(R.string.prelevement_dialog_contestation)));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        PrelevementAdapter.PrelevementOperationDialogFragment.this.getDialog().dismiss();

                }
            });

            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        // Dismisses first, then notifies the listener; if none was set, confirming
                        // behaves like cancel.
                        PrelevementAdapter.PrelevementOperationDialogFragment.this.getDialog().dismiss();

                        PrelevementInterface prelevementInterface = PrelevementAdapter.PrelevementOperationDialogFragment.this.listener;
                        if (prelevementInterface != null) {
                            prelevementInterface.contestation();

                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with View.inflate and no parent instead of the supplied inflater; the
            // cached views are needed by onStart.
            View view = View.inflate(getContext(), R.layout.dialog_card_opposition_confirmation, null);
            validButton = (AppCompatButton) view.findViewById(R.id.validButton);
            cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
            information = (AppCompatTextView) view.findViewById(R.id.information);
            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title feature is removed before any content is attached, as
            // Window.requestFeature requires; the window then fills the screen and a tap outside
            // cancels.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
