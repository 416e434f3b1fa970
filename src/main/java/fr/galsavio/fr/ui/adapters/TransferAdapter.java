/*
 * Drives the RecyclerView that lists transfer accounts and beneficiaries, keeping two lists:
 * mDataReference holds the full set and mData holds what is shown, which shrinks to one chosen
 * item when a row is selected and is restored from the reference afterwards. Each AccountItem's
 * itemType is mapped to one of eight integer view types, and each type has its own ViewHolder
 * inner class that fills the row and installs its click handler. All holders share the adapter's
 * isSelected flag, the cached full-list height and the container view. A tap toggles the
 * selection, animates the container between the list height and the tapped row's measured height,
 * and reports the change to MyTransferFragment.OnItemClickListener. Typed IBANs are reformatted
 * into space-separated blocks, and taps on rows bound by ViewHolderPaylibItem go to a separate
 * callback without changing the selection.
 */
package fr.galsavio.fr.ui.adapters;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregator;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorTransfer;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.AccountAggregatorItem;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceVersementItem;
import fr.galsavio.fr.ui.adapters.items.AccountPayLibItem;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.adapters.items.AggregatorItem;
import fr.galsavio.fr.ui.adapters.items.ButtonItem;
import fr.galsavio.fr.ui.adapters.items.CustomAccountItem;
import fr.galsavio.fr.ui.adapters.items.DonationAccountItem;
import fr.galsavio.fr.ui.adapters.items.ExternalAccountItem;
import fr.galsavio.fr.ui.adapters.items.IBANAccountItem;
import fr.galsavio.fr.ui.fragments.MyTransferFragment;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.SlideAnimation;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Dim;
import fr.galsavio.fr.utils.IntentIntegrator;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TransferAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes shared by getItemType, onCreateViewHolder and onBindViewHolder. Each code
     * picks both the layout that is inflated and the ViewHolder class the holder is cast to, so a
     * new code needs a branch in all three methods.
     */
    public  int TYPE_TITLE = 0;
    public  int TYPE_ACCOUNT = 1;
    public  int TYPE_EXTERNAL = 2;
    public  int TYPE_BUTTON = 3;
    public  int TYPE_IBAN = 4;
    public  int TYPE_INSURANCE = 5;
    public  int TYPE_INSURANCE_TRANSFER = 6;
    public  int TYPE_PAYLIB = 7;
    /**
     * Activity used as the Context for colours, dp conversion, the list animation and the
     * empty-IBAN alert dialog.
     */
    private BREDActivity mContext;
    /**
     * Fragment handed to IntentIntegrator when the QR-code button of the IBAN row is tapped. It
     * stays null until setFragment is called.
     */
    private Fragment mfragment;
    /**
     * Receives selection changes, IBAN entries and button actions from the holders. The data
     * setters test it for null, while the click handlers call it directly.
     */
    private final MyTransferFragment.OnItemClickListener mListener;
    /**
     * Rows currently shown, read by getItemCount, getItemViewType and onBindViewHolder. It holds
     * either the full list or only the selected item.
     */
    private ArrayList<AccountItem> mData = new ArrayList<>();
    /**
     * Full list kept aside so setDatasReference can bring every row back after a selection has
     * reduced mData to one item. addItems and setDataSelected leave it untouched.
     */
    private ArrayList<AccountItem> mDataReference = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * Height of mContainer measured with the full list, used as the expanded size when a row is
     * deselected. A value of -1 means not measured yet, and any value below 1 makes the next click
     * handler measure it again.
     */
    private int oldHeightList = -1;
    /**
     * View whose height the slide animation changes when a row is selected or deselected. It is
     * also measured to obtain oldHeightList.
     */
    private View mContainer;
    /**
     * Selection state shared by every holder rather than kept per row. Click handlers flip it,
     * bind methods read it to show or hide the reload button, and the data setters that keep one
     * chosen item set it to true.
     */
    public boolean isSelected = false;
    /**
     * When true, rows bound by ViewHolderTransferItem get no click listener. setDatasPaylib sets
     * it, and every other data setter resets it to false.
     */
    private boolean isPaylib = false;
    /**
     * Optional callback for taps on ViewHolderPaylibItem rows. That holder checks it for null
     * before calling it.
     */
    private PaylibAdapaterInterface paylibInterface;

    /**
     * Implemented by the caller to receive the AccountItem of a tapped contact row from
     * ViewHolderPaylibItem.
     */
    public interface PaylibAdapaterInterface {
        void setContact(AccountItem accountItem);
    }

    /**
     * The RecyclerView and container are kept for the adapter's whole life because animations,
     * scrolling and height measurement all go through them. The fragment is supplied separately
     * through setFragment.
     */
    public TransferAdapter(BREDActivity context, MyTransferFragment.OnItemClickListener listener, RecyclerView recyclerView, View container) {
        this.mContext = context;
        this.mListener = listener;
        this.mRecyclerView = recyclerView;
        this.mContainer = container;
    }

    /**
     * Returns the live mData list itself, so changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<AccountItem> getData() {
        return mData;
    }

    /**
     * Sets the flag directly, but any later data setter other than setDatasPaylib turns it off
     * again.
     */
    public void setPaylib(boolean isPaylib) {
        this.isPaylib = isPaylib;
    }

    public void setPaylibAdapterInterface(PaylibAdapaterInterface paylibInterface) {
        this.paylibInterface = paylibInterface;
    }

    public void setFragment(Fragment fragment) {
        this.mfragment = fragment;
    }

    /**
     * Animation de liste
     */
    private void runLayoutAnimationOpen() {
        // Installs the right-to-left layout animation, forces a full rebind through the attached
        // adapter and schedules the animation, so the visible rows play it on the next layout
        // pass. getAdapter() must return this adapter, so this only works once the adapter is
        // attached.
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                mContext, R.anim.animation_right_to_left);
        mRecyclerView.setLayoutAnimation(controller);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerView.scheduleLayoutAnimation();
    }

    /**
     * Animates mContainer from oldheight to newHeight over 200 ms with an accelerating curve, then
     * scrolls to position when it ends so the tapped row is in view. Click handlers call it with
     * the list height and the row height swapped, depending on whether they collapse or expand.
     */
    public void changeHeightRecycler(final RecyclerView mRecyclerView, int oldheight, int newHeight, int position) {


        // A non-zero target gets 10 dp of extra room. For example, a row measured at 200 px on a
        // 2.0-density screen collapses the container to 200 + 20 = 220 px. A target of 0 stays 0.
        if(newHeight != 0){
            newHeight = newHeight + Dim.dpToPx(mContext,10);
        }

        // SlideAnimation is built on mContainer with both heights, while the animation is attached
        // to and started on the RecyclerView passed in.
        Animation a = new SlideAnimation(mContainer, oldheight, newHeight);

        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(200);
        mRecyclerView.setAnimation(a);
        mRecyclerView.startAnimation(a);

        a.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationRepeat(Animation animation) {

            }

            // Runs after the height change, so the scroll targets the final layout.
            // TransferAdapter.this is needed because the method parameter of the same name shadows
            // the field.
            public void onAnimationEnd(Animation animation) {
                TransferAdapter.this.mRecyclerView.scrollToPosition(position);
            }

            public void onAnimationStart(Animation animation) {

            }

        });
    }

    /**
     * Replaces both the shown list and the reference list with the same items and replays the list
     * animation. A null list changes nothing except clearing isPaylib.
     */
    public void setDatas(ArrayList<AccountItem> datas) {
        this.isPaylib = false;
        if (datas != null) {
            mData.clear();
            mData.addAll(datas);
            mDataReference.clear();
            mDataReference.addAll(datas);
            notifyDataSetChanged();
            runLayoutAnimationOpen();
        }
    }

    /**
     * Keeps datas as the reference list but shows only datasSelected, marks the adapter as
     * selected and reports that item to the listener, so the screen opens with one row already
     * chosen. A null list leaves both lists as they were.
     */
    public void setDatas(ArrayList<AccountItem> datas,  AccountItem datasSelected) {
        this.isPaylib = false;
        if (datas != null) {
            // clearDatas empties both lists, so the reference is rebuilt from datas alone and
            // keeps no earlier entries.
            clearDatas();
            mDataReference.addAll(datas);
            mData.add(datasSelected);
            isSelected = true;
            if (mListener != null) {
                mListener.onItemClick(datasSelected, true);
            }
            notifyDataSetChanged();
            runLayoutAnimationOpen();
        }
    }

    /**
     * Same as the two-list setDatas, with isPaylib set to true.
     */
    public void setDatasPaylib(ArrayList<AccountItem> datas,  AccountItem datasSelected) {
        // Set before the null check, so the flag is on even when datas is null.
        this.isPaylib = true;
        if (datas != null) {
            clearDatas();
            // Set again because clearDatas resets isPaylib to false. Without this line the mode
            // would be lost and ViewHolderTransferItem rows would receive click listeners.
            this.isPaylib = true;
            mDataReference.addAll(datas);
            mData.add(datasSelected);
            isSelected = true;
            if (mListener != null) {
                mListener.onItemClick(datasSelected, true);
            }
            notifyDataSetChanged();
            runLayoutAnimationOpen();
        }
    }

    /**
     * Narrows mData to one item while leaving mDataReference alone, so setDatasReference can
     * restore the full list later. A null item does nothing apart from clearing isPaylib. The
     * insurance holders call this when an unselected row is tapped.
     */
    public void setDataSelected(AccountItem accountItem) {
        this.isPaylib = false;
        if (accountItem != null) {
            mData.clear();
            mData.add(accountItem);
            isSelected = true;
            if (mListener != null) {
                mListener.onItemClick(accountItem, true);
            }
            notifyDataSetChanged();
            runLayoutAnimationOpen();
        }
    }

    /**
     * Copies mDataReference back into mData and replays the list animation. The insurance holders
     * use it when the selected row is tapped again.
     */
    public void setDatasReference() {
        this.isPaylib = false;
        mData.clear();
        mData.addAll(mDataReference);
        notifyDataSetChanged();
        runLayoutAnimationOpen();
    }

    /**
     * Empties both lists and refreshes, without the list animation.
     */
    public void clearDatas() {
        this.isPaylib = false;
        mData.clear();
        mDataReference.clear();
        notifyDataSetChanged();
    }

    /**
     * Inserts listToAdd just before the first donation-button or add-beneficiary row in mData,
     * then scrolls to where the new items start. Example: with [title, account, account,
     * ADDBENEFICIARY], i reaches 3 and the new items take positions 3 onward. If no such row
     * exists, nothing is inserted. mDataReference is never changed.
     */
    public void addItems(ArrayList<AccountItem> listToAdd) {
        int i = 0;
        this.isPaylib = false;
        if (mData != null) {
            for (AccountItem itemToVerify : mData){
                if (itemToVerify.itemType == AccountItemType.DONATION_BUTTON || itemToVerify.itemType == AccountItemType.ADDBENEFICIARY) {
                    // The loop must stop right after addAll, because continuing a for-each over a
                    // list that was just modified throws ConcurrentModificationException.
                    mData.addAll(i,listToAdd);
                    mRecyclerView.scrollToPosition(i);
                    break;
                }
                i++;
            }
            // Called whether or not an insertion happened.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside mData fall back to the plain account type instead of throwing.
        if (mData != null && position < mData.size()) {
            return getItemType(mData.get(position).itemType);
        }
        return TYPE_ACCOUNT;
    }

    /**
     * Maps an AccountItemType to a view-type code. Types not listed here, such as DONATION,
     * CUSTOMACCOUNT, AGREGATOR, PFM or POSTE, fall through to TYPE_ACCOUNT and are drawn by
     * ViewHolderTransferItem.
     */
    private int getItemType(AccountItemType accountItemType){
        if (accountItemType == AccountItemType.TITLE) {
            return TYPE_TITLE;
        } else if(accountItemType == AccountItemType.EXTERNALACCOUNT){
            return TYPE_EXTERNAL;
        } else if(accountItemType == AccountItemType.DONATION_BUTTON ||
                accountItemType == AccountItemType.ADDBENEFICIARY ||
                accountItemType == AccountItemType.TRANSFER_OTHER_BANK){
            return TYPE_BUTTON;
       } else if(accountItemType == AccountItemType.IBAN){
                return TYPE_IBAN;
       } else if(accountItemType == AccountItemType.LIFE_INSURANCE){
                return TYPE_INSURANCE;
       } else if(accountItemType == AccountItemType.INSURANCE_TRANSFER){
                return TYPE_INSURANCE_TRANSFER;
       } else if(accountItemType == AccountItemType.PAYLIB){
                return TYPE_PAYLIB;
        } else {
            return TYPE_ACCOUNT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            return new ViewHolderTransferItemTitle(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_title, parent, false));
        } else if (viewType == TYPE_EXTERNAL) {
            ViewHolderTransferExternalItem viewHolder = new ViewHolderTransferExternalItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_external, parent, false));
            // measure(0, 0) passes an UNSPECIFIED spec in both directions, so getMeasuredHeight
            // gives the row's natural height. The holder keeps it as the collapsed size that its
            // click handler animates the container to.
            viewHolder.mView.measure(0,0);
            viewHolder.height = viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        } else if (viewType == TYPE_INSURANCE) {
            ViewHolderTransferInsuranceItem viewHolder = new ViewHolderTransferInsuranceItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_insurance, parent, false));
            viewHolder.mView.measure(0,0);
            viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        } else if (viewType == TYPE_INSURANCE_TRANSFER) {
            // These rows reuse the external-account layout, and their holder looks up the same
            // view ids as ViewHolderTransferExternalItem.
            ViewHolderTransferInsuranceVersementItem viewHolder = new ViewHolderTransferInsuranceVersementItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_external, parent, false));
            viewHolder.mView.measure(0,0);
            viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        } else if(viewType == TYPE_BUTTON){
            return new ViewHolderTransferButton(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_button, parent, false));
        } else if(viewType == TYPE_IBAN){
            ViewHolderTransferIBAN viewHolder = new ViewHolderTransferIBAN(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_iban, parent, false));
            viewHolder.mView.measure(0,0);
            // The IBAN row's natural height becomes the collapsed container size once an IBAN is
            // confirmed.
            viewHolder.height = viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        } else if(viewType == TYPE_PAYLIB){
            ViewHolderPaylibItem viewHolder = new ViewHolderPaylibItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item_paylib, parent, false));
            viewHolder.mView.measure(0,0);
            viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        } else {
            ViewHolderTransferItem viewHolder = new ViewHolderTransferItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_transfer_item, parent, false));
            viewHolder.mView.measure(0,0);
            viewHolder.height = viewHolder.mView.getMeasuredHeight();
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the same view type used to create the holder, so each cast below matches
        // the class that onCreateViewHolder built for it.
        final int type = getItemViewType(position);
        AccountItem accountItem = mData.get(position);

        if (type == TYPE_TITLE) {
            ViewHolderTransferItemTitle viewHolderTransferItemTitle = (ViewHolderTransferItemTitle) holder;
            // A title row whose item is not an AccountTitleItem is left unbound, and a null
            // titulaire is shown as an empty string.
            if(accountItem instanceof AccountTitleItem){
                String title = ((AccountTitleItem)accountItem).titulaire;
                if (title != null) {
                    viewHolderTransferItemTitle.bind(title);
                } else {
                    viewHolderTransferItemTitle.bind("");
                }
            }
        } else if (type == TYPE_EXTERNAL) {
            ViewHolderTransferExternalItem viewHolderTransferExternalAccountItem = (ViewHolderTransferExternalItem) holder;
            viewHolderTransferExternalAccountItem.selection(position, accountItem, mListener);
        } else if (type == TYPE_INSURANCE_TRANSFER) {
            ViewHolderTransferInsuranceVersementItem viewHolderTransferVersementAccountItem = (ViewHolderTransferInsuranceVersementItem) holder;
            viewHolderTransferVersementAccountItem.selection(position, accountItem, mListener);
        } else if (type == TYPE_INSURANCE) {
            ViewHolderTransferInsuranceItem viewHolderTransferInsuranceAccountItem = (ViewHolderTransferInsuranceItem) holder;
            // Insurance rows neither scroll nor animate the container, so they need no position.
            viewHolderTransferInsuranceAccountItem.selection(accountItem, mListener);
        } else if (type == TYPE_BUTTON) {
            ViewHolderTransferButton viewHolderTransferButton = (ViewHolderTransferButton) holder;
            viewHolderTransferButton.selection(accountItem);
        } else if (type == TYPE_IBAN) {
            ViewHolderTransferIBAN viewHolderTransferIBAN = (ViewHolderTransferIBAN) holder;
            // The IBAN row takes its data from its text field rather than from an AccountItem.
            viewHolderTransferIBAN.selection(position, mListener);
        } else if (type == TYPE_PAYLIB) {
            ViewHolderPaylibItem viewHolderPaylibItem = (ViewHolderPaylibItem) holder;
            viewHolderPaylibItem.selection(position, accountItem, mListener);
        } else {
            ViewHolderTransferItem viewHolderTransferAccountItem = (ViewHolderTransferItem) holder;
            viewHolderTransferAccountItem.selection(position, accountItem, mListener);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the slot, not the item, whenever mData
        // changes.
        return position;
    }

    /**
     * Row where the user types an IBAN or scans one from a QR code. The valid and modify buttons
     * toggle between an editable state and a locked state, in which the container is shrunk to
     * this row.
     */
    public class ViewHolderTransferIBAN extends RecyclerView.ViewHolder {

        private AppCompatButton mModifyButton;
        private AppCompatButton mValidButton;
        private EditText mIbanEditText;
        private BredAppCompatButton mQrcode;
        public View mView;
        public int height = -1;
        private LinearLayout buttonContainer;


        public ViewHolderTransferIBAN(View itemView) {
            super(itemView);
            mView = itemView;
            mQrcode = (BredAppCompatButton) itemView.findViewById(R.id.qrcodeButton);
            BredAppCompatButton cam = (BredAppCompatButton)itemView.findViewById(R.id.cameraButton);
            mIbanEditText = (EditText)itemView.findViewById(R.id.ibanEditText);
            mValidButton = (AppCompatButton)itemView.findViewById(R.id.validButton);
            mModifyButton = (AppCompatButton)itemView.findViewById(R.id.modifyButton);
            buttonContainer = (LinearLayout)itemView.findViewById(R.id.buttonContainer);

            mQrcode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts a scan through IntentIntegrator built on mfragment, which setFragment
                    // must have provided first.
                    IntentIntegrator integrator = new IntentIntegrator(mfragment);
                    integrator.initiateScan();
                }
            });

            //textWatcher pour le formatage de l'iban saisie dans l'editTExt
            mIbanEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Accepted text is at most 50 characters with a space at every fifth position.
                    // Rebuilt text uses groups of four characters (blocksize - 1), each followed
                    // by a space.
                    int sourceSize = 50;  //taille souhaité de la source
                    int blocksize = 5; // taille souhaité d'un bloc
                    char divider = ' ';
                    // Only text that fails the check is rewritten. Typing FR7630 puts a digit at
                    // index 4, where a space is expected, so the text is rebuilt as FR76 30.
                    if (!isInputCorrect(editable, sourceSize, blocksize, divider)) {
                        // Keeps at most 40 letters and digits, dropping spaces and any other
                        // character.
                        char[] source = getDigitArray(editable, 40);
                        // Replacing the Editable fires afterTextChanged again. The rebuilt text
                        // always passes isInputCorrect: spaces land at indexes 4, 9, 14 and so on,
                        // and 40 characters plus 9 spaces makes 49, within 50. So the second call
                        // changes nothing and the recursion ends.
                        editable.replace(0, editable.length(), buildCorrecntString(source, blocksize - 1, divider));
                    }
                }

                // Returns true only when the length is within size and each character fits its
                // slot. An empty Editable counts as correct, so clearing the field is left alone.
                private boolean isInputCorrect(Editable s, int size, int dividerPosition, char divider) {
                    boolean isCorrect = s.length() <= size; // check size of entered string
                    for (int i = 0; i < s.length(); i++) { // check that every element is right
                        // With dividerPosition 5, indexes 4, 9, 14 and so on must hold the
                        // divider, and every other index a letter or digit.
                        if (i > 0 && (i + 1) % dividerPosition == 0) {
                            isCorrect &= divider == s.charAt(i);
                        } else {
                            isCorrect &= Character.isLetterOrDigit(s.charAt(i));
                        }
                    }
                    return isCorrect;
                }

                // Joins the collected characters, adding the divider after every
                // dividerPosition-th one. With dividerPosition 4, F R 7 6 3 0 0 0 4 becomes FR76
                // 3000 4.
                private String buildCorrecntString(char[] digits, int dividerPosition, char divider) {
                    final StringBuilder formatted = new StringBuilder();

                    for (int i = 0; i < digits.length; i++) {
                        // Unused slots of the fixed-size array hold the char 0 and are skipped.
                        // Because getDigitArray fills from the start, such slots only come after
                        // the real characters.
                        if (digits[i] != 0) {
                            formatted.append(digits[i]);
                            // The test uses the array length, not the character count, so FR763000
                            // becomes "FR76 3000 " with a trailing space. No space is added after
                            // the 40th slot.
                            if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                                formatted.append(divider);
                            }
                        }
                    }

                    return formatted.toString();
                }

                // Collects letters and digits in order into a zero-filled array of length size.
                // Spaces and punctuation are skipped, and collection stops once the array is full.
                private char[] getDigitArray(final Editable s, final int size) {
                    char[] digits = new char[size];
                    int index = 0;
                    for (int i = 0; i < s.length() && index < size; i++) {
                        char current = s.charAt(i);
                        if (Character.isLetterOrDigit(current)) {
                            digits[index] = current;
                            index++;
                        }
                    }
                    return digits;
                }
            });


        }

        /**
         * Installs both button handlers each time the row is bound. Each handler toggles the
         * shared selection, animates the container and reports the IBAN without spaces along with
         * the new selection state.
         */
        public void selection(final int position,final MyTransferFragment.OnItemClickListener listener) {
            mValidButton.setOnClickListener(v->{
                    // An empty field only shows an alert and leaves the selection and layout
                    // unchanged.
                    if(mIbanEditText.getText().toString().isEmpty()) {
                        AlertDialogBuilder.createSimpleAlertDialog(mContext, "Échec de la demande","Vous devez renseigner un IBAN pour continuer.", null);
                    }else {
                        mRecyclerView.scrollToPosition(position);
                        // Measured once, on the first click that needs it, and reused for every
                        // later expand.
                        if (oldHeightList < 1) {
                            mContainer.measure(0, 0);
                            oldHeightList = mContainer.getMeasuredHeight();
                        }
                        // With a selection already active, the row reopens for editing and the
                        // container grows back to the full-list height. Otherwise the field is
                        // locked, the modify button replaces the valid button, and the container
                        // shrinks to this row's height.
                        if(isSelected){
                            mValidButton.setVisibility(View.VISIBLE);
                            buttonContainer.setVisibility(View.VISIBLE);
                            mModifyButton.setVisibility(View.GONE);
                            mIbanEditText.setEnabled(true);
                            isSelected = false;
                            changeHeightRecycler(mRecyclerView, height, oldHeightList, position);
                        } else {
                            buttonContainer.setVisibility(View.GONE);
                            mModifyButton.setVisibility(View.VISIBLE);
                            mValidButton.setVisibility(View.GONE);
                            mIbanEditText.setEnabled(false);
                            isSelected = true;
                            changeHeightRecycler(mRecyclerView, oldHeightList, height, position);
                        }
                        // Spaces added by the formatter are removed, so FR76 3000 4 is reported as
                        // FR7630004.
                        IBANAccountItem ibanAccountItem = new IBANAccountItem(mIbanEditText.getText().toString().replaceAll(" ", ""));
                        mListener.addIban(ibanAccountItem, isSelected);
                    }

            });

            // Same toggle as the valid button, without the empty-field check.
            mModifyButton.setOnClickListener(v->{
                mRecyclerView.scrollToPosition(position);
                if (oldHeightList < 1) {
                    mContainer.measure(0, 0);
                    oldHeightList = mContainer.getMeasuredHeight();
                }
                if (isSelected) {
                    buttonContainer.setVisibility(View.VISIBLE);
                    mModifyButton.setVisibility(View.GONE);
                    mValidButton.setVisibility(View.VISIBLE);
                    mIbanEditText.setEnabled(true);
                    isSelected = false;
                    changeHeightRecycler(mRecyclerView, height, oldHeightList, position);
                } else {
                    buttonContainer.setVisibility(View.GONE);
                    mModifyButton.setVisibility(View.VISIBLE);
                    mValidButton.setVisibility(View.GONE);
                    mIbanEditText.setEnabled(false);
                    isSelected = true;
                    changeHeightRecycler(mRecyclerView, oldHeightList, height, position);
                }
                IBANAccountItem ibanAccountItem = new IBANAccountItem(mIbanEditText.getText().toString().replaceAll(" ", ""));
                mListener.addIban(ibanAccountItem, isSelected);
            });

        }
    }

    /**
     * Holder for plain account rows: donations, custom accounts, aggregator recipients, PFM
     * accounts and post accounts. It sets the reload button from the shared selection, expands or
     * collapses the container on tap, and fills its text views according to the item type.
     */
    public class ViewHolderTransferItem extends RecyclerView.ViewHolder {

        public AppCompatTextView mTitle;
        public AppCompatTextView mAmount;
        public AppCompatTextView mAccount;
        public AppCompatTextView mAccountNumber;
        public View mView;
        public View mTypeColor;
        public int height = -1;
        public BredAppCompatTextView mReloadButton;

        public ViewHolderTransferItem(View view) {
            super(view);
            mTitle = (AppCompatTextView) view.findViewById(R.id.title);
            mAmount = (AppCompatTextView) view.findViewById(R.id.amount);
            AppCompatTextView mUnivers = (AppCompatTextView) view.findViewById(R.id.univers);
            mAccount = (AppCompatTextView) view.findViewById(R.id.account);
            mAccountNumber = (AppCompatTextView) view.findViewById(R.id.accountNumber);
            mTypeColor = view.findViewById(R.id.typeColor);
            mReloadButton = view.findViewById(R.id.reloadButton);
            mView = view;
        }

        public void selection(final int position, final AccountItem accountItem, final MyTransferFragment.OnItemClickListener listener) {
            // In isPaylib mode this method installs no click listener and only binds the row.
            if (!isPaylib) {
                itemView.setOnClickListener(v -> {
                    mRecyclerView.scrollToPosition(position);
                    // The reload button reflects the state after the toggle: it becomes visible
                    // when the row is selected and hidden when it is deselected.
                    if(isSelected){
                        mReloadButton.setVisibility(View.GONE);
                    }else {
                        mReloadButton.setVisibility(View.VISIBLE);
                    }
                    if (oldHeightList < 1) {
                        mContainer.measure(0, 0);
                        oldHeightList = mContainer.getMeasuredHeight();
                    }
                    // Collapsing animates from the full-list height to this row's measured height,
                    // and expanding runs the reverse.
                    if (isSelected) {
                        isSelected = false;
                        changeHeightRecycler(mRecyclerView, height, oldHeightList, position);
                    } else {
                        isSelected = true;
                        changeHeightRecycler(mRecyclerView, oldHeightList, height, position);
                    }
                    // The listener receives the item together with the new state, so a deselection
                    // reports the item with false.
                    listener.onItemClick(accountItem,isSelected);
                });
            }
            bind(accountItem);
        }


        /**
         * Fills the row according to itemType. Types with no case below leave the text views as
         * they are.
         */
        public void bind(AccountItem item) {
            AccountItemType type = item.itemType;
            if(isSelected) {
                mReloadButton.setVisibility(View.VISIBLE);
            } else {
                mReloadButton.setVisibility(View.GONE);
            }

                switch (type) {
                    case DONATION:
                        // Donations show only their label, and the other fields are cleared.
                        DonationAccountItem donationAccountItem = (DonationAccountItem) item;
                        mTitle.setText(donationAccountItem.account.libelle);
                        mTypeColor.setBackgroundResource(R.color.bred_blue);
                        mAccount.setText(null);
                        mAmount.setText(null);
                        mAccountNumber.setText(null);
                        break;
                    case EXTERNALACCOUNT:
                        int colorExt = ContextCompat.getColor(mContext, R.color.bred_blue);
                        mTypeColor.setBackgroundColor(colorExt);
                        ExternalAccountItem externalAccountItem = (ExternalAccountItem) item;
                        mTitle.setText(externalAccountItem.getAccount().libelle);
                        if(externalAccountItem.getAccount().nomBanque!=null) {
                            mAccountNumber.setText(externalAccountItem.getAccount().nomBanque);
                        }
                        // Both limits are converted through String.valueOf and Double.valueOf
                        // before formatting. The text reads "Plafond : ", then the maximum
                        // transfer, a slash, the monthly ceiling and the currency symbol.
                        String virMaxFormatted = SommeNumberFormat.formatMoney(Double.valueOf(String.valueOf(externalAccountItem.getAccount().virementMax.valeur)));
                        String plafFormatted = SommeNumberFormat.formatMoney(Double.valueOf(String.valueOf(externalAccountItem.getAccount().plafondMensuel.valeur)));
                        String total = virMaxFormatted + " / " + plafFormatted + " " + externalAccountItem.getAccount().plafondMensuel.monnaie.symbole;
                        mAmount.setText("Plafond : " + total);
                        BREDUtils.setContentDescription(mAmount, "Plafond : " + total);
                        break;
                    case CUSTOMACCOUNT:
                        CustomAccountItem customAccountItem = (CustomAccountItem) item;
                        mTitle.setText(customAccountItem.getBeneficiary());
                        mAccountNumber.setText("IBAN : " + customAccountItem.getIBAN());
                        mAmount.setText(null);
                        mAccount.setText(null);
                        break;
                    case AGREGATOR:
                        AggregatorItem aggregatorItem = (AggregatorItem) item;
                        mAmount.setText(null);
                        // Recipients whose category is "Interne" (compared ignoring case) get a
                        // bank name and colour derived from their BIC. Other categories show the
                        // label, bank name and IBAN as given. A null recipient leaves everything
                        // untouched except the cleared amount.
                        AccountAggregatorTransfer.AggregatorRecipients recipients = aggregatorItem.aggregatorTransfer;
                        if(recipients != null) {
                            if (recipients.category != null && recipients.category.equalsIgnoreCase("Interne")) {
                                if (aggregatorItem.aggregatorTransfer.label != null) {
                                    mTitle.setText(aggregatorItem.aggregatorTransfer.label);
                                }
                                if (aggregatorItem.aggregatorTransfer.webid != null) {
                                    mAccountNumber.setText(aggregatorItem.aggregatorTransfer.webid);
                                }

                                // The defaults are written onto the recipient object on every
                                // bind, so rebinding always restarts from the BIC and gives the
                                // same result.
                                recipients.codeBanque = "Autre banque";
                                recipients.codeBanqueColor = "#6485AA";
                                // For a BIC longer than four characters, the first four letters
                                // are compared, ignoring case, with a fixed table of codes. For
                                // example, a BIC starting with SOGE gets the matching name and
                                // colour #D93741, while an unknown prefix stays as the four-letter
                                // code with the default colour.
                                if (recipients.bic != null && recipients.bic.length() > 4) {
                                    recipients.codeBanque = recipients.bic.substring(0, 4);
                                    if (recipients.codeBanque.equalsIgnoreCase("BNPA")) {
                                        recipients.codeBanque = "BNP Paribas";
                                        recipients.codeBanqueColor = "#3B8671";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("BOUS")) {
                                        recipients.codeBanque = "Boursorama";
                                        recipients.codeBanqueColor = "#D02F78";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("CNCG")) {
                                        recipients.codeBanque = "Caisse d'Épargne";
                                        recipients.codeBanqueColor = "#D02C24";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("CMCI")) {
                                        recipients.codeBanque = "CIC";
                                        recipients.codeBanqueColor = "#21368B";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("AGRI")) {
                                        recipients.codeBanque = "Crédit Agricole";
                                        recipients.codeBanqueColor = "#3B888F";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("FTNO")) {
                                        recipients.codeBanque = "Fortuneo";
                                        recipients.codeBanqueColor = "#96C35B";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("PSST")) {
                                        recipients.codeBanque = "La Banque Postale";
                                        recipients.codeBanqueColor = "#EAC141";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("CRLY")) {
                                        recipients.codeBanque = "LCL";
                                        recipients.codeBanqueColor = "#F9D348";
                                    }
                                    if (recipients.codeBanque.equalsIgnoreCase("SOGE")) {
                                        recipients.codeBanque = "Société Générale";
                                        recipients.codeBanqueColor = "#D93741";
                                    }
                                }
                                // Rows whose isCreditAccount is false use the bank colour for both
                                // the stripe and the bank text. Credit accounts always use the
                                // blue resources.
                                if (!aggregatorItem.isCreditAccount) {
                                    if (recipients.codeBanqueColor != null) {
                                        int color = Color.parseColor(recipients.codeBanqueColor);
                                        mTypeColor.setBackgroundColor(color);
                                        mAccount.setTextColor(color);
                                    } else {
                                        mTypeColor.setBackgroundResource(R.color.framboise);
                                        mAccount.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                                    }
                                } else {
                                    mTypeColor.setBackgroundResource(R.color.bred_blue);
                                    mAccount.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                                }

                                // Text longer than four characters, such as the "Autre banque"
                                // default, is shown as the bank. A bare four-letter code is
                                // replaced by the IBAN with a "n° " prefix, or by "Autre banque"
                                // when the IBAN is null.
                                if (recipients.codeBanque.length() > 4) {
                                    mAccount.setText(recipients.codeBanque);
                                } else {
                                    if (recipients.iban != null) {
                                        mAccount.setText("n° " + recipients.iban);
                                    } else {
                                        mAccount.setText("Autre banque");
                                    }
                                }
                            } else {
                                if (aggregatorItem.aggregatorTransfer.label != null) {
                                    mTitle.setText(aggregatorItem.aggregatorTransfer.label);
                                }
                                if (aggregatorItem.aggregatorTransfer.bank_name != null) {
                                    mAccount.setText(aggregatorItem.aggregatorTransfer.bank_name);
                                }
                                if (aggregatorItem.aggregatorTransfer.iban != null) {
                                    mAccountNumber.setText(aggregatorItem.aggregatorTransfer.iban);
                                }
                            }
                        }
                        break;
                    case PFM:
                        // Name, number and balance come from the aggregator, and the bank name and
                        // colour come from the BIC using the same table as above. Unlike the
                        // recipient case, there is no default: a BIC of four characters or fewer
                        // keeps the aggregator's existing codeBanque, and an unmatched prefix
                        // keeps its existing colour.
                        AccountAggregatorItem accountAggregatorItem = (AccountAggregatorItem) item;
                        AccountAggregator aggregator = accountAggregatorItem.aggregator;
                        if (aggregator != null) {
                            mTitle.setText(aggregator.name);
                            if (aggregator.number != null) {
                                mAccountNumber.setText("n° " + aggregator.number);
                            }

                            if (aggregator.bic.length() > 4) {
                                aggregator.codeBanque = aggregator.bic.substring(0, 4);
                                if (aggregator.codeBanque.equalsIgnoreCase("BNPA")) {
                                    aggregator.codeBanque = "BNP Paribas";
                                    aggregator.codeBanqueColor = "#3B8671";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("BOUS")) {
                                    aggregator.codeBanque = "Boursorama";
                                    aggregator.codeBanqueColor = "#D02F78";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("CNCG")) {
                                    aggregator.codeBanque = "Caisse d'Épargne";
                                    aggregator.codeBanqueColor = "#D02C24";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("CMCI")) {
                                    aggregator.codeBanque = "CIC";
                                    aggregator.codeBanqueColor = "#21368B";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("AGRI")) {
                                    aggregator.codeBanque = "Crédit Agricole";
                                    aggregator.codeBanqueColor = "#3B888F";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("FTNO")) {
                                    aggregator.codeBanque = "Fortuneo";
                                    aggregator.codeBanqueColor = "#96C35B";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("PSST")) {
                                    aggregator.codeBanque = "La Banque Postale";
                                    aggregator.codeBanqueColor = "#EAC141";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("CRLY")) {
                                    aggregator.codeBanque = "LCL";
                                    aggregator.codeBanqueColor = "#F9D348";
                                }
                                if (aggregator.codeBanque.equalsIgnoreCase("SOGE")) {
                                    aggregator.codeBanque = "Société Générale";
                                    aggregator.codeBanqueColor = "#D93741";
                                }
                            }

                            // Non-credit accounts show the pre-formatted balance, in red when
                            // balance is negative and framboise otherwise. Credit accounts leave
                            // the amount view untouched and use the blue resources.
                            if (!accountAggregatorItem.isCreditAccount) {
                                NumberFormat format = NumberFormat.getInstance(Locale.FRENCH);
                                format.setMaximumFractionDigits(2);
                                format.setMinimumFractionDigits(2);
                                mAmount.setText(aggregator.formatted_balance);
                                BREDUtils.setContentDescription(mAmount, aggregator.formatted_balance);
                                if (aggregator.balance < 0) {
                                    mAmount.setTextColor(Color.RED);
                                } else {
                                    mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                                }
                                if (aggregator.codeBanqueColor != null) {
                                    int color = Color.parseColor(aggregator.codeBanqueColor);
                                    mTypeColor.setBackgroundColor(color);
                                    mAccount.setTextColor(color);
                                } else {
                                    mTypeColor.setBackgroundResource(R.color.framboise);
                                    mAccount.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                                }
                            } else {
                                mTypeColor.setBackgroundResource(R.color.bred_blue);
                                mAccount.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                            }

                            // A derived name longer than four characters is shown. Otherwise the
                            // aggregator's name is used, or "Autre banque" when that name is null.
                            if (aggregator.codeBanque.length() > 4) {
                                mAccount.setText(aggregator.codeBanque);
                            } else {
                                if (aggregator.name != null) {
                                    mAccount.setText(aggregator.name);
                                } else {
                                    mAccount.setText("Autre banque");
                                }
                            }
                        }
                        break;
                    case POSTE:
                        // Shows the label, a fixed prefix plus intitule, the account number, and
                        // the amount with its currency symbol, in red when negative. Null parts
                        // are skipped and leave their views as they were.
                        AccountPosteItem accountPosteItem = (AccountPosteItem) item;
                        if (accountPosteItem != null) {
                            mTitle.setText(accountPosteItem.posteLibelle);
                            if (accountPosteItem.account != null) {
                                if (accountPosteItem.account.intitule != null) {
                                    mAccount.setText("BRED - " + accountPosteItem.account.intitule);
                                }
                            }

                            if (accountPosteItem.accountNumber != null) {
                                mAccountNumber.setText("n° " + accountPosteItem.accountNumber);
                            }
                            if (accountPosteItem.amount != null) {
                                mAmount.setText(SommeNumberFormat.formatMoney(accountPosteItem.amount) +" "+ accountPosteItem.deviseSymbole);
                                BREDUtils.setContentDescription(mAmount, SommeNumberFormat.formatMoney(accountPosteItem.amount) +" "+ accountPosteItem.deviseSymbole);
                                if (accountPosteItem.amount < 0) {
                                    mAmount.setTextColor(Color.RED);
                                } else {
                                    mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
                                }
                            }

                            // Affichage des couleurs
                            if (item.isComptePro) {
                                mTypeColor.setBackgroundResource(R.color.bred_blue_new);
                            } else {
                                mTypeColor.setBackgroundResource(R.color.bred_blue_new);
                            }
                        }
                        break;
            }
        }
    }

    /**
     * Holder for life-insurance contract rows. Unlike the account rows, a tap here narrows or
     * restores the list itself instead of animating the container.
     */
    public class ViewHolderTransferInsuranceItem extends RecyclerView.ViewHolder {

        public TextView mTitle;
        public TextView mAmountLimit;
        public TextView mAccount;
        public View mView;
        public View mTypeColor;
        public BredAppCompatTextView mReloadButton;

        public ViewHolderTransferInsuranceItem(final View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mAmountLimit = (TextView) view.findViewById(R.id.amountLimit);
            mAccount = (TextView) view.findViewById(R.id.account);
            mTypeColor = view.findViewById(R.id.typeColor);
            mReloadButton = view.findViewById(R.id.reloadButton);
            mView = view;
        }

        public void selection(final AccountItem accountItem, final MyTransferFragment.OnItemClickListener listener) {

            itemView.setOnClickListener(v -> {
                if (isSelected) {
                    mReloadButton.setVisibility(View.GONE);
                    isSelected = false;
                    // Deselecting restores the full list from mDataReference and reports a null
                    // item.
                    setDatasReference();
                    listener.onItemClick(null, isSelected);
                } else {
                    mReloadButton.setVisibility(View.VISIBLE);
                    isSelected = true;
                    // Selecting reduces the list to this contract through setDataSelected, which
                    // also sets isSelected and replays the list animation.
                    setDataSelected(accountItem);
                    listener.onItemClick(accountItem, isSelected);
                }
            });

            bind(accountItem);
        }

        public void bind(AccountItem item) {

            if(isSelected) {
                mReloadButton.setVisibility(View.VISIBLE);
            } else {
                mReloadButton.setVisibility(View.GONE);
            }
            // Items of type LIFE_INSURANCE must be AccountLifeInsuranceContractItem instances, or
            // this cast throws ClassCastException.
            AccountLifeInsuranceContractItem accountInsuranceItem = (AccountLifeInsuranceContractItem) item;
            mTitle.setText(accountInsuranceItem.getContract().libelleProduit);
            mTypeColor.setBackgroundResource(R.color.bred_blue_new);
            mAccount.setText("n°" + accountInsuranceItem.getContract().numero);
            // The valuation goes through Double.valueOf and SommeNumberFormat.formatMoney, and "
            // €" is appended to the result.
            String valuation = SommeNumberFormat.formatMoney(Double.valueOf(accountInsuranceItem.getContract().valorisation));
            mAmountLimit.setText(valuation + " €");
            mAmountLimit.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
        }
    }


    /**
     * Holder for life-insurance payment rows, drawn with the external-account layout. Its tap
     * behaviour matches ViewHolderTransferInsuranceItem's.
     */
    public class ViewHolderTransferInsuranceVersementItem extends RecyclerView.ViewHolder {

        public TextView mTitle;
        public TextView mAmountLimit;
        public TextView mAccount;
        public View mView;
        public View mTypeColor;
        public BredAppCompatTextView mReloadButton;

        public ViewHolderTransferInsuranceVersementItem(final View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mAmountLimit = (TextView) view.findViewById(R.id.amountLimit);
            mAccount = (TextView) view.findViewById(R.id.account);
            mTypeColor = view.findViewById(R.id.typeColor);
            mReloadButton = view.findViewById(R.id.reloadButton);
            mView = view;
        }

        public void selection(final int position, final AccountItem accountItem, final MyTransferFragment.OnItemClickListener listener) {

            itemView.setOnClickListener(v -> {
                if(isSelected) {
                    mReloadButton.setVisibility(View.GONE);
                    isSelected = false;
                    setDatasReference();
                    listener.onItemClick(null, isSelected);
                } else {
                    mReloadButton.setVisibility(View.VISIBLE);
                    isSelected = true;
                    setDataSelected(accountItem);
                    listener.onItemClick(accountItem, isSelected);
                }
            });

            bind(accountItem);
        }

        public void bind(AccountItem item) {

            if(isSelected) {
                mReloadButton.setVisibility(View.VISIBLE);
            } else {
                mReloadButton.setVisibility(View.GONE);
            }
            // Shows the holder name, then the bank name and IBAN on two lines. The amount view of
            // the shared layout is hidden.
            AccountLifeInsuranceVersementItem accountInsuranceItem = (AccountLifeInsuranceVersementItem) item;
            mTitle.setText(accountInsuranceItem.titulaire);
            mTypeColor.setBackgroundResource(R.color.bred_blue_new);
            mAccount.setText(accountInsuranceItem.nomBanque + "\n" + accountInsuranceItem.iban);
            mAmountLimit.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for contact rows in isPaylib mode. A tap does not change the selection; it only
     * passes the item to paylibInterface.
     */
    public class ViewHolderPaylibItem extends RecyclerView.ViewHolder {

        public TextView mTitle;
        public TextView mSubtitle;
        public ImageView mLogo;
        public View mView;
        public View mTypeColor;
        public BredAppCompatTextView mReloadButton;

        public ViewHolderPaylibItem(final View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mLogo = (ImageView) view.findViewById(R.id.logo);
            mTypeColor = view.findViewById(R.id.typeColor);
            mSubtitle = (TextView) view.findViewById(R.id.subtitle);
            mReloadButton = view.findViewById(R.id.reloadButton);
            mView = view;
        }

        public void selection(final int position, final AccountItem accountItem, final MyTransferFragment.OnItemClickListener listener) {

            itemView.setOnClickListener(v -> {
                if(paylibInterface != null) {
                    paylibInterface.setContact(accountItem);
                }

            });

            bind(accountItem);
        }

        /**
         * Items of type PAYLIB must be AccountPayLibItem instances. A null contact leaves the
         * row's text as it was.
         */
        public void bind(AccountItem item) {

            if(isSelected) {
                mReloadButton.setVisibility(View.VISIBLE);
            } else {
                mReloadButton.setVisibility(View.GONE);
            }
            AccountPayLibItem accountPayLibItem = (AccountPayLibItem) item;
            // A missing name falls back to a fixed text, and the title always shows the contact's
            // number.
            if(accountPayLibItem.paylibContact != null) {
                if (accountPayLibItem.paylibContact.name != null) {
                    mSubtitle.setText(accountPayLibItem.paylibContact.name);
                } else {
                    mSubtitle.setText("Paylib entre amis");
                }
                mTitle.setText("Vers votre ami au " + accountPayLibItem.paylibContact.number);
                mTypeColor.setBackgroundResource(R.color.bred_blue_add);
                // INVISIBLE, unlike GONE, keeps the logo's space, so the row layout does not shift
                // between enrolled and non-enrolled contacts.
                if (accountPayLibItem.paylibContact.enrolled) {
                    mLogo.setVisibility(View.VISIBLE);
                } else {
                    mLogo.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    /**
     * Holder for external-account rows. Its tap handler matches ViewHolderTransferItem's but is
     * installed regardless of isPaylib.
     */
    public class ViewHolderTransferExternalItem extends RecyclerView.ViewHolder {

        public TextView mTitle;
        public TextView mAmountLimit;
        public TextView mAccount;
        public View mView;
        public View mTypeColor;
        public int height = -1;
        public BredAppCompatTextView mReloadButton;

        public ViewHolderTransferExternalItem(final View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mAmountLimit = (TextView) view.findViewById(R.id.amountLimit);
            mAccount = (TextView) view.findViewById(R.id.account);
            mTypeColor = view.findViewById(R.id.typeColor);
            mReloadButton = view.findViewById(R.id.reloadButton);
            mView = view;
        }

        public void selection(final int position, final AccountItem accountItem, final MyTransferFragment.OnItemClickListener listener) {

            itemView.setOnClickListener(v -> {
                mRecyclerView.scrollToPosition(position);
                if(oldHeightList < 1){
                    mContainer.measure(0,0);
                    oldHeightList = mContainer.getMeasuredHeight();
                }
                if(isSelected){
                    mReloadButton.setVisibility(View.GONE);
                } else {
                    mReloadButton.setVisibility(View.VISIBLE);
                }

                if(isSelected){
                    isSelected = false;
                    changeHeightRecycler(mRecyclerView, height, oldHeightList, position);
                } else {
                    isSelected = true;
                    changeHeightRecycler(mRecyclerView, oldHeightList, height, position);
                }
                listener.onItemClick(accountItem,isSelected);
            });
            bind(accountItem, null);
        }

        /**
         * Handles donation, external and custom items. Any other itemType leaves the row as it
         * was.
         */
        public void bind(AccountItem item, MyTransferFragment.OnItemClickListener listener){
            AccountItemType type = item.itemType;
            if(isSelected) {
                mReloadButton.setVisibility(View.VISIBLE);
            } else {
                mReloadButton.setVisibility(View.GONE);
            }
                switch (type){
                    case DONATION:
                        DonationAccountItem donationAccountItem = (DonationAccountItem) item ;
                        mTitle.setText(donationAccountItem.account.libelle);
                        mTypeColor.setBackgroundResource(R.color.bred_blue);
                        mAccount.setText(null);
                        mAmountLimit.setText(null);
                        break;
                    case EXTERNALACCOUNT:
                        int color = ContextCompat.getColor(mContext, R.color.bred_blue);
                        mTypeColor.setBackgroundColor(color);
                        ExternalAccountItem externalAccountItem = (ExternalAccountItem) item ;
                        mTitle.setText(externalAccountItem.getAccount().libelle);
                        if(externalAccountItem.getAccount().nomBanque!=null) {
                            mAccount.setText(externalAccountItem.getAccount().nomBanque);
                        }
                        // Same limit text as in ViewHolderTransferItem, written here to the limit
                        // view.
                        String virMaxFormatted = SommeNumberFormat.formatMoney(Double.valueOf(String.valueOf( externalAccountItem.getAccount().virementMax.valeur)));
                        String plafFormatted = SommeNumberFormat.formatMoney(Double.valueOf(String.valueOf( externalAccountItem.getAccount().plafondMensuel.valeur)));
                        String total = virMaxFormatted + " / "+ plafFormatted + " "+externalAccountItem.getAccount().plafondMensuel.monnaie.symbole;
                        mAmountLimit.setText("Plafond : " + total);
                        BREDUtils.setContentDescription(mAmountLimit, "Plafond : " + total);
                        break;
                    case CUSTOMACCOUNT:
                        CustomAccountItem customAccountItem = (CustomAccountItem) item ;
                        mTitle.setText(customAccountItem.getBeneficiary());
                        mAmountLimit.setText(null);
                        mAccount.setText(null);
                        break;
                }
        }
    }

    /**
     * Holder for action rows, whose clicks are routed to a listener method according to itemType.
     */
    public class ViewHolderTransferButton extends RecyclerView.ViewHolder {

        public TextView mTitle;

        public ViewHolderTransferButton(View view) {
            super(view);
            mTitle = (TextView)view.findViewById(R.id.title);
        }

        public void bind(String title){
            if(title != null) {
                mTitle.setText(title);
            }
        }

        /**
         * Installs a click handler that calls donation, addBeneficiaries or transferFromOtherBank
         * on mListener according to the item's type; any other type does nothing. The title is
         * shown only when the item is a ButtonItem.
         */
        public void selection(final AccountItem item) {
            itemView.setOnClickListener(v -> {
                AccountItemType type = item.itemType;
                if(type == AccountItemType.DONATION_BUTTON){
                    mListener.donation();
                } else if(type == AccountItemType.ADDBENEFICIARY){
                    mListener.addBeneficiaries();
                } else if(type == AccountItemType.TRANSFER_OTHER_BANK){
                    mListener.transferFromOtherBank();
                }
            });
            if(item instanceof ButtonItem){
                bind(((ButtonItem)item).title);
            }
        }
    }

    /**
     * Holder for section headers. bind ignores a null title and keeps the previous text.
     */
    public class ViewHolderTransferItemTitle extends RecyclerView.ViewHolder {

        public TextView mTitle;

        public ViewHolderTransferItemTitle(View view) {
            super(view);
            mTitle = (TextView)view.findViewById(R.id.title);
        }

        public void bind(String title){
            if(title != null) {
                mTitle.setText(title);
            }
        }
    }
}
