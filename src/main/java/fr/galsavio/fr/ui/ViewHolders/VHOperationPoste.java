/*
 * Renders one account operation as a list row and lets the user recategorise it. bind() fills the
 * row: label, signed amount with a currency symbol, the intraday and checked markers, and the
 * category picto. It also wires a row tap to bsdOperationCatego (a detail sheet with a category
 * selector) and, for individual-space users, an icon tap to bsdQuickCatego (a grid of categories).
 * Both sheets end in sendNewOperationClassification, sometimes after createCategory has added a
 * sub-category. On success that method writes the categories onto the operation and rebinds the
 * row if it still shows the same item. mBoundItem, mDevise and categorySelected carry state
 * between bind, the sheets and the network callbacks.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.fragments.Operations.CategoGridAdapter;
import fr.galsavio.fr.ui.fragments.Operations.OperationCategoAdapter;
import fr.galsavio.fr.ui.fragments.Operations.OperationCategoSelectionInterface;
import fr.galsavio.fr.ui.fragments.Operations.OperationSelectionAdapter;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.CustomGridView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VHOperationPoste extends RecyclerView.ViewHolder {

    public TextView titleTextView;
    public TextView amountTextView;
    public TextView detailTextView;
    public TextView categoPicto;
    public AppCompatImageView pictoIntraday;
    public FrameLayout mIconButton;
    /**
     * Activity used for colors, fonts, nested alert dialogs and error dialogs; the network failure
     * callbacks check it for null before use.
     */
    public BREDActivity mContext;
    public ImageView mCheckOpe;
    /**
     * Currency symbol picked by the last bind(); bsdOperationCatego reuses it for the amount in
     * the detail sheet instead of recomputing it.
     */
    public String mDevise;
    public View mView;
    /**
     * Parent category last tapped in the quick grid; it names the parent when a sub-category is
     * created or a top-level category is sent.
     */
    private OperationCategory categorySelected;
    /**
     * Item given to the last bind().
     */
    private OperationItem mBoundItem;


    /**
     * Views are looked up once here, so the inflated layout must contain every id used; the holder
     * is then rebound many times as rows are recycled.
     */
    public VHOperationPoste(View v, BREDActivity mContext) {
        super(v);
        this.mContext = mContext;
        titleTextView = v.findViewById(R.id.titleTextView);
        amountTextView = v.findViewById(R.id.amountTextView);
        categoPicto = v.findViewById(R.id.categoPicto);
        detailTextView = v.findViewById(R.id.detailTextView);
        pictoIntraday = v.findViewById(R.id.pictoIntraday);
        mCheckOpe = v.findViewById(R.id.checkOpe);
        mIconButton = v.findViewById(R.id.iconButton);
        mView = v;
    }

    public void bind(final OperationItem mOperationItem) {
        // Currency choice: a poste whose codeNature is "999" and that has montantTitres uses the
        // securities amount's symbol; any other poste uses the balance's symbol. A null item, a
        // null poste or an empty symbol all fall back to "€".
        String devise = null;
        if (mOperationItem != null && mOperationItem.poste != null) {
            if ("999".equalsIgnoreCase(mOperationItem.poste.codeNature) && mOperationItem.poste.montantTitres != null) {
                devise = mOperationItem.poste.montantTitres.monnaie.symbole;
            } else {
                devise = mOperationItem.poste.solde.monnaie.symbole;
            }
        }
        if (devise == null) {
            devise = "";
        }
        if (devise.isEmpty()) {
            devise = "€";
        }
        mDevise = devise;
        // Recorded so the classification callback can tell whether this recycled holder still
        // displays the operation it just changed.
        mBoundItem = mOperationItem;
        // The listener captures this bind's item, so a tap always opens the sheet for the
        // operation currently shown.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bsdOperationCatego(mContext, mOperationItem);
            }
        });

        // Clears any listener left from an earlier bind, because only one branch below sets it
        // again.
        mIconButton.setOnClickListener(null);
        mIconButton.setClickable(false);
        // Three exclusive picto states. Intraday shows the intraday icon and removes the category
        // picto from layout (GONE). With a logged-in user and categorisation disabled or an
        // instant payment, both are hidden but keep their space. Otherwise the category picto
        // appears only for individual-space users.
        if (mOperationItem.getOperation().intraday) {
            pictoIntraday.setVisibility(View.VISIBLE);
            categoPicto.setVisibility(View.GONE);
        } else if (UserManager.getUser() != null && (UserManager.getCatego() == UserManager.CATEGO_DESACTIVED || mOperationItem.getOperation().instantPayment)) {
            pictoIntraday.setVisibility(View.INVISIBLE);
            categoPicto.setVisibility(View.INVISIBLE);
        } else {
            pictoIntraday.setVisibility(View.INVISIBLE);
            User user = UserManager.getUser();
            if (user != null && UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
                categoPicto.setVisibility(View.VISIBLE);
                // The listener is only set in this branch; bind() clears it above for the other
                // branches. The guard inside re-checks intraday and the catego mode at tap time.
                mIconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mOperationItem.getOperation().intraday && UserManager.getCatego() != UserManager.CATEGO_DESACTIVED) {
                            bsdQuickCatego(mContext, mOperationItem);
                        }
                    }
                });
            } else {
                categoPicto.setVisibility(View.INVISIBLE);
            }
        }

        // The check mark follows the operation's checked flag and takes no space when unset.
        if (mOperationItem.getOperation().checked) {
            mCheckOpe.setVisibility(View.VISIBLE);
        } else {
            mCheckOpe.setVisibility(View.GONE);
        }

        titleTextView.setText(mOperationItem.getLibelle());
        // Shows the formatMoney result, a space, then the chosen symbol.
        amountTextView.setText(SommeNumberFormat.formatMoney(mOperationItem.getAmount()) + " " + devise);

        // Only strictly negative amounts turn red; zero and positive amounts are black.
        if (mOperationItem.getAmount() < 0) {
            amountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        } else {
            amountTextView.setTextColor(Color.BLACK);
        }

        User user = UserManager.getUser();
        boolean negative = false;
        // The category picto is resolved only for an individual-space user with a non-empty
        // category name. Otherwise the category text and picto are left empty.
        detailTextView.setText("");
        categoPicto.setText("");
        if (mOperationItem.getCategory() != null && !mOperationItem.getCategory().isEmpty() && user != null && UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
            detailTextView.setText(mOperationItem.getCategory());
            if (mOperationItem.getAmount() < 0) {
                negative = true;
            }
            // Lookup uses the operation's raw categorie field rather than getCategory(), and the
            // sign picks the expense or income list.
            OperationCategory cat = AccountManager.getAccountOperationNewCategoryForName(mOperationItem.getOperation().categorie, negative);
            if (cat != null) {
                if (cat.color != null) {
                    // Color.parseColor throws IllegalArgumentException when the stored color
                    // string is not in a format it understands.
                    categoPicto.setTextColor(Color.parseColor(cat.color));
                }
                if (cat.picto != null && cat.picto != null) {
                    categoPicto.setText(cat.picto);
                    // The picto text is a glyph, so the matching font must be applied for it to
                    // render as an icon.
                    FontManager.setFontBred2ttf(categoPicto, mContext, cat.picto);
                }
            }
        }
    }

    /**
     * Quick-categorisation bottom sheet. The grid is filled only when the item has a non-empty
     * category and a user is logged in; otherwise the sheet still opens, with an empty grid. In
     * detailed mode, a tap on a category that has sub-categories drills into them. A tap on a leaf
     * sends the classification, and a tap on the "new" entry asks for a sub-category name first.
     */
    public void bsdQuickCatego(Context context, final OperationItem mOperationItem) {
        boolean negative = false;
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        // Forces the sheet fully open when shown, so the grid is not left half-collapsed at the
        // peek height.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            BottomSheetBehavior behavior = bottomSheetDialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        View view = View.inflate(context, R.layout.bottom_dialog_operation_quickcatego, null);
        dialog.setContentView(view);

        ((android.view.View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // A tap outside the sheet closes it with nothing sent.
        dialog.setCanceledOnTouchOutside(true);
        CustomGridView gridCatego = dialog.findViewById(R.id.gridCatego);
        CategoGridAdapter adapter;
        final LoadingView loadingView = dialog.findViewById(R.id.loadingViewQuickOperation);

        User user = UserManager.getUser();
        if (mOperationItem.getCategory() != null && !mOperationItem.getCategory().isEmpty() && user != null) {

            if (mOperationItem.getAmount() < 0) {
                negative = true;
            }
            ArrayList<OperationCategory> categodata = new ArrayList<>();

            // Strictly negative amounts list expenses (getDepenses) and all others, zero included,
            // list incomes (getRecettes). If the categories are not loaded, the grid stays empty.
            if (AccountManager.accountOperationCategories != null) {
                if (negative) {
                    List<OperationCategory> cat = AccountManager.accountOperationCategories.getDepenses();
                    categodata = new ArrayList<>(cat);
                } else {
                    List<OperationCategory> cat = AccountManager.accountOperationCategories.getRecettes();
                    categodata = new ArrayList<>(cat);
                }
            }

            adapter = new CategoGridAdapter(mContext, categodata);
            gridCatego.setAdapter(adapter);

            // Effectively-final copy of the sign, so the click lambdas below can capture it.
            boolean finalNegative = negative;
            gridCatego.setOnItemClickListener((parent, v, position, id) -> {
                final OperationCategory category = adapter.getItem(position);
                String defaultColor = "";
                // Drill-down only in detailed mode and only for a category with at least one
                // sub-category; every other tap goes to the leaf branch.
                if (category != null && category.sousCategories != null && !category.sousCategories.isEmpty() && UserManager.getCatego() == UserManager.CATEGO_DETAILED) {

                    //on ajoute un item pour créer une nouvelle souscatégorie
                    boolean found = false;
                    // Each sub-category inherits the parent's picto and color so the grid draws it
                    // with the parent's look. These are the shared AccountManager objects, so the
                    // change persists. defaultColor ends up holding the parent's color.
                    for (OperationCategory c : category.sousCategories) {
                        c.picto = category.picto;
                        c.color = category.color;
                        defaultColor = category.color;
                        // Because the sousCategories list is mutated and kept, a repeated
                        // drill-down would otherwise append a second add entry; an existing entry
                        // flagged isAddButton stops that.
                        if (c.isAddButton || category.isAddButton) {
                            found = true;
                        }
                    }
                    // The add entry is flagged isAddButton with picto "new" under the parent's
                    // name. It takes the parent's color, or "#d0021b" when that color is null or
                    // empty.
                    if (!found) {
                        OperationCategory newSousCato = new OperationCategory();
                        newSousCato.categorie = category.categorie;
                        newSousCato.isAddButton = true;
                        newSousCato.picto = "new";
                        if (defaultColor == null || defaultColor.isEmpty()) {
                            newSousCato.color = "#d0021b";
                        } else {
                            newSousCato.color = defaultColor;
                        }
                        category.sousCategories.add(newSousCato);
                    }

                    // Remembered so that a later tap on the add entry knows which parent to create
                    // the sub-category under.
                    categorySelected = category;
                    adapter.setData(category.sousCategories);
                } else {
                    // Leaf branch. It does nothing when categorisation is disabled or the tapped
                    // cell has no item.
                    if (category != null && UserManager.getCatego() != UserManager.CATEGO_DESACTIVED) {
                        categorySelected = category;
                        // The "new" picto is how the add entry is recognised here, not the
                        // isAddButton flag.
                        if (category.picto.equalsIgnoreCase("new")) {
                            AlertDialogBuilder.createFieldAlertDialog(mContext, "Nouvelle sous-catégorie", "", "Valider", (dialogInterface, i) -> {
                                EditText editText = ((AlertDialog) dialogInterface).findViewById(R.id.editText);
                                // An empty name is refused with an alert, and no request is sent.
                                if ("".equalsIgnoreCase(editText.getText().toString())) {
                                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Échec de la demande", "Vous ne pouvez pas créer une sous-catégorie avec un nom vide", null);
                                    return;
                                }
                                String souscatego = editText.getText().toString();
                                // Returns the grid to the top-level list for the same sign before
                                // the request starts.
                                if (finalNegative) {
                                    List<OperationCategory> cat = AccountManager.accountOperationCategories.getDepenses();
                                    adapter.setData(new ArrayList<>(cat));
                                } else {
                                    List<OperationCategory> cat = AccountManager.accountOperationCategories.getRecettes();
                                    adapter.setData(new ArrayList<>(cat));
                                }

                                // Creates the sub-category under the remembered parent, then
                                // classifies the operation with it; the quick sheet is not passed
                                // on, so it stays open.
                                createCategory(mOperationItem, categorySelected != null ? categorySelected.categorie : null, souscatego, false, loadingView);
                            }).show();
                        } else {
                            // Returns the grid to the top level before sending, as for the add
                            // entry.
                            if (finalNegative) {
                                List<OperationCategory> cat = AccountManager.accountOperationCategories.getDepenses();
                                adapter.setData(new ArrayList<>(cat));
                            } else {
                                List<OperationCategory> cat = AccountManager.accountOperationCategories.getRecettes();
                                adapter.setData(new ArrayList<>(cat));
                            }
                            // A top-level category is sent alone: categorySelected was just set to
                            // it, and there is no sub-category. A tapped sub-category with a
                            // categoryParent is sent as that parent's name plus its own name.
                            String detailCatego = categorySelected != null ? categorySelected.categorie : null;
                            String detailSousCatego = null;
                            if (category != null && category.categoryParent != null) {
                                detailSousCatego = category.categorie;
                                detailCatego = category.categoryParent.categorie;
                            }
                            // The sheet is passed along so it is dismissed only after the server
                            // accepts the classification.
                            sendNewOperationClassification(mOperationItem, detailCatego, detailSousCatego, false, loadingView, dialog);
                        }
                    }
                }
            });
        }
        // The close button cancels the sheet without sending anything.
        dialog.findViewById(R.id.closeButton).setOnClickListener(v -> dialog.cancel());
        dialog.show();
    }

    /**
     * Shows the loader, asks AccountManager to create the sub-category for the amount's sign, and
     * on success classifies the operation under the new pair without dismissing any sheet. On
     * failure the loader is hidden and an error dialog is shown.
     */
    private void createCategory(final OperationItem mOperationItem, String category, String souscatego, boolean b, final LoadingView loadingView) {
        boolean negative = mOperationItem.getAmount() < 0;
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        new AccountManager().createCategory(negative, category, souscatego, new Callback<Boolean>() {
            @Override
            public void success(Boolean mResponse) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                sendNewOperationClassification(mOperationItem, category, souscatego, b, loadingView, null);
            }

            @Override
            public void failure(final BREDError error) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (mContext != null) AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Detail bottom sheet. OperationCategoAdapter gets a list of integer item types built from the
     * user's settings and the operation's flags. A second, initially hidden list offers the
     * categories; choosing one updates the header's text, color and picto and sends the
     * classification.
     */
    public void bsdOperationCatego(final Context context, final OperationItem mOperationItem) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            BottomSheetBehavior behavior = bottomSheetDialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        View view = View.inflate(context, R.layout.bottom_dialog_operation_catego, null);
        dialog.setContentView(view);

        ((android.view.View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        dialog.setCanceledOnTouchOutside(true);

        final AppCompatTextView title = view.findViewById(R.id.title);
        final AppCompatTextView amountOperation = view.findViewById(R.id.amountOperation);
        final AppCompatTextView dateOperation = view.findViewById(R.id.dateOperation);
        final View bgCatego = view.findViewById(R.id.bgCatego);
        final BredAppCompatTextView picto = view.findViewById(R.id.picto);
        final AppCompatTextView categoSelector = view.findViewById(R.id.categoSelector);

        final LoadingView loadingViewOperation = view.findViewById(R.id.loadingViewOperation);


        final RecyclerView recyclerviewCatego = view.findViewById(R.id.recyclerviewCatego);
        final RecyclerView recyclerviewCategoSelection = view.findViewById(R.id.recyclerviewCategoSelection);
        final View categoSelection = view.findViewById(R.id.categoSelection);
        final BredAppCompatTextView modifyButton = view.findViewById(R.id.modifyButton);
        recyclerviewCatego.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        OperationCategoAdapter adapter = new OperationCategoAdapter(mContext, mOperationItem);
        recyclerviewCatego.setAdapter(adapter);
        recyclerviewCatego.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        ArrayList<Integer> itemstodisplay = new ArrayList<>();
        User user = UserManager.getUser();

        // The modify glyph is blanked for intraday operations or when categorisation is disabled.
        if (mOperationItem.getOperation().intraday || UserManager.getCatego() == UserManager.CATEGO_DESACTIVED) {
            modifyButton.setText("");
        } else {
            modifyButton.setText("\uf040");
        }

        // Initial selector text prefers the sub-category, then the category; with neither, the
        // selector is hidden. A successful category lookup further down overwrites this text.
        if (mOperationItem.getSousCategory() != null) {
            categoSelector.setText(mOperationItem.getSousCategory());
        } else if (mOperationItem.getCategory() != null) {
            categoSelector.setText(mOperationItem.getCategory());
        } else {
            categoSelection.setVisibility(View.INVISIBLE);
        }


        // item types shown in the detail list
        if (user != null && user.activationGeolocalisation && mOperationItem.getOperation().geolocalisable) {
            // Item type codes are appended in display order: 5 when geolocation applies, 0 when
            // there is a value date, and 1 always. Then 2, 3 (skipped for instant payments) and 4
            // for non-intraday individual users, and 6 for kept recurring categorisation. Example:
            // an individual, non-intraday, non-instant operation with a value date and no other
            // flags gives [0, 1, 2, 3, 4].
            itemstodisplay.add(5);
        }
        if (mOperationItem.operation.dateValeur > 0) {
            itemstodisplay.add(0);
        }
        itemstodisplay.add(1);

        // A user outside the individual space never sees the selector or items 2 to 4.
        if (user != null && user.univers != null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
            categoSelection.setVisibility(View.INVISIBLE);
        } else if (!mOperationItem.getOperation().intraday) {

            // A missing user is treated here as individual, so items 2 to 4 are still listed.
            if (user == null || UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {

                itemstodisplay.add(2);
                if (!mOperationItem.getOperation().instantPayment) {
                    itemstodisplay.add(3);
                }
                itemstodisplay.add(4);
            } else {
                categoSelection.setVisibility(View.INVISIBLE);
            }
        }


        if (user != null && user.activationRecurrenceCategorisation && mOperationItem.getOperation().keepFlag) {
            itemstodisplay.add(6);
        }
        adapter.setDatas(itemstodisplay);

        boolean negative = false;
        if (mOperationItem.getAmount() < 0) {
            negative = true;
        }

        ArrayList<OperationCategory> categodata = new ArrayList<>();

        if (AccountManager.accountOperationCategories != null) {
            if (negative) {
                List<OperationCategory> cat = AccountManager.accountOperationCategories.getDepenses();
                categodata = new ArrayList<>(cat);
            } else {
                List<OperationCategory> cat = AccountManager.accountOperationCategories.getRecettes();
                categodata = new ArrayList<>(cat);
            }
        }
        // A "HEADER" string goes first as a marker row, followed by the categories for the
        // amount's sign; the list therefore holds plain Objects.
        ArrayList<Object> categoSelectors = new ArrayList<>();
        categoSelectors.add("HEADER");
        categoSelectors.addAll(categodata);
        recyclerviewCategoSelection.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // close() only hides the choice list. categoSelected shows the sub-category if one was
        // chosen, otherwise the main category, then sends main as parent and sub as child and
        // hides the list. The sheet itself stays open.
        OperationCategoSelectionInterface listener = new OperationCategoSelectionInterface() {
            @Override
            public void close() {
                recyclerviewCategoSelection.setVisibility(View.GONE);
            }

            @Override
            public void categoSelected(OperationCategory mainCategory, OperationCategory sousCategory) {
                if (sousCategory != null) {
                    categoSelector.setText(sousCategory.categorie);
                    if (sousCategory.color != null) {
                        // parseColor throws on a malformed color string, which would abort the
                        // selection before anything is sent.
                        int color = Color.parseColor(sousCategory.color);
                        bgCatego.setBackgroundColor(color);
                        picto.setTextColor(color);
                    }
                    if (sousCategory.picto != null)
                        FontManager.setFontBred2ttf(picto, context, sousCategory.picto);
                } else if (mainCategory != null) {
                    categoSelector.setText(mainCategory.categorie);
                    if (mainCategory.color != null) {
                        int color = Color.parseColor(mainCategory.color);
                        bgCatego.setBackgroundColor(color);
                        picto.setTextColor(color);
                    }
                    if (mainCategory.picto != null)
                        FontManager.setFontBred2ttf(picto, context, mainCategory.picto);
                }

                sendNewOperationClassificationSimple(mOperationItem, mainCategory != null ? mainCategory.categorie : null, sousCategory != null ? sousCategory.categorie : null, loadingViewOperation);
                recyclerviewCategoSelection.setVisibility(View.GONE);
            }
        };


        final OperationSelectionAdapter adapterSelection = new OperationSelectionAdapter(mContext, listener);

        recyclerviewCategoSelection.setAdapter(adapterSelection);
        adapterSelection.setDatas(categoSelectors);

        // The choice list opens only in detailed or simple categorisation mode.
        categoSelection.setOnClickListener(v -> {
            if (UserManager.getCatego() == UserManager.CATEGO_DETAILED || UserManager.getCatego() == UserManager.CATEGO_SIMPLE) {
                recyclerviewCategoSelection.setVisibility(View.VISIBLE);
            }
        });


        // current category of the operation
        OperationCategory cat = AccountManager.getAccountOperationNewCategoryForName(mOperationItem.getOperation().categorie, negative);
        // The operation's current category, looked up by sign, takes priority over the text chosen
        // above and also sets the header's color and picto.
        if (cat != null) {
            categoSelector.setText(cat.categorie);
            if (cat.color != null) {
                int color = Color.parseColor(cat.color);
                bgCatego.setBackgroundColor(color);
                picto.setTextColor(color);
            }
            if (cat.picto != null)
                FontManager.setFontBred2ttf(picto, context, cat.picto);
        }

        // Header fields are filled only when the item has a poste. The date uses the "dd MMMM
        // yyyy" pattern in the default locale, and the amount uses the symbol from the last
        // bind().
        if (mOperationItem != null && mOperationItem.poste != null) {
            title.setText(mOperationItem.getLibelle());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mOperationItem.getDate().getTimeInMillis());
            dateOperation.setText(new SimpleDateFormat("dd MMMM yyyy").format(cal.getTime()));

            amountOperation.setText(SommeNumberFormat.formatMoney(mOperationItem.getAmount()) + " " + mDevise);
            // The same amount text is set as the accessibility description.
            BREDUtils.setContentDescription(amountOperation, SommeNumberFormat.formatMoney(mOperationItem.getAmount()) + " " + mDevise);
        }

        dialog.findViewById(R.id.closeButton).setOnClickListener(v -> dialog.cancel());
        dialog.show();

    }

    /**
     * Used by the detail sheet: sends the flag as false and gives no sheet to dismiss.
     */
    private void sendNewOperationClassificationSimple(OperationItem mOperationItem, String categoryParent, String category, final LoadingView loadingViewOperation) {
        sendNewOperationClassification(mOperationItem, categoryParent, category, false, loadingViewOperation, null);
    }

    /**
     * Sends a one-element list with this operation's id, and passes b through unchanged; every
     * caller shown passes false. On success the parent is stored as categorie and the child as
     * sousCategorie, both possibly null. The row is then rebound only if this holder still shows
     * that item, and the quick sheet is dismissed when given.
     */
    private void sendNewOperationClassification(OperationItem mOperationItem, final String categoryParent, final String category, final boolean b, final LoadingView loadingViewOperation, final BottomSheetDialog bsdQuickCatego) {
        List<String> operationids = new ArrayList<String>();
        operationids.add(mOperationItem.getOperation().id);
        if (loadingViewOperation != null) loadingViewOperation.setVisibility(View.VISIBLE);
        new AccountManager().categorizeOperations(categoryParent, category, operationids, b, new Callback<Boolean>() {
            @Override
            public void success(Boolean mResponse) {
                if (loadingViewOperation != null) loadingViewOperation.setVisibility(View.GONE);
                mOperationItem.getOperation().categorie = categoryParent;
                mOperationItem.getOperation().sousCategorie = category;
                // Comparing references avoids redrawing a recycled holder that now shows a
                // different operation with this one's data.
                if (mBoundItem == mOperationItem) bind(mOperationItem);
                if (bsdQuickCatego != null) bsdQuickCatego.dismiss();
            }

            @Override
            public void failure(final BREDError error) {
                if (loadingViewOperation != null) loadingViewOperation.setVisibility(View.GONE);
                if (mContext != null) AlertDialogBuilder.errorDialog(error, mContext);

            }
        });
    }
}
