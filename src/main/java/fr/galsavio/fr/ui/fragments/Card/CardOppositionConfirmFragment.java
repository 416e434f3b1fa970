/*
 * Shows a recap of a card opposition request for the card, reason and index passed through
 * newInstance. Validating opens a nested confirmation dialog, and its callback runs
 * makeOpposition. That method sends the reason code and index through
 * CardManager.oppositionConfirmation. On success, the recap container is swapped for a
 * confirmation container whose text depends on the response. Back presses depend on
 * blockBackPressed, which is set once any response arrives. The call, cancel and back buttons
 * navigate through the static MainActivity.thisRef reference.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardOpposition;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.StringFormatter;

public class CardOppositionConfirmFragment extends BREDFragment implements OnBackPressListener {
    private AppCompatButton validButton, backButton, cancelButton;
    private AppCompatTextView ownerTextView;
    private AppCompatTextView numberTextView;
    private AppCompatTextView motifTextView;
    private ImageView urlImg;
    private Card card;
    private CardOpposition motif;
    /**
     * Card position sent with the opposition request. It is reset to -1 after a successful
     * opposition and kept after a failure.
     */
    private int index = -1;
    /**
     * Part of the inflated layout, so loading is shown and hidden by visibility rather than by
     * adding a view.
     */
    private LoadingView loadingView;
    private LinearLayout confirmContainer;
    private LinearLayout recapContainer;

    /**
     * Returned as is from onBackPressed. It is false while the recap is shown and becomes true
     * after the first success or failure response.
     */
    private boolean blockBackPressed = false;
    private AppCompatTextView information;

    /**
     * The keys "CARD", "MOTIVATION" and "index" must match those read in onCreateView; both
     * objects are stored as Serializable.
     */
    public static CardOppositionConfirmFragment newInstance(Card card, CardOpposition motif, int index) {
        Bundle args = new Bundle();
        args.putSerializable("CARD", card);
        args.putSerializable("MOTIVATION", motif);
        args.putInt("index", index);

        CardOppositionConfirmFragment fragment = new CardOppositionConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_opposition_confirm, container, false);
        validButton = view.findViewById(R.id.validButton);
        backButton = view.findViewById(R.id.backButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        ownerTextView = view.findViewById(R.id.ownerTextView);
        numberTextView = view.findViewById(R.id.numberTextView);
        motifTextView = view.findViewById(R.id.motif);
        urlImg = view.findViewById(R.id.cardImageView);
        loadingView = view.findViewById(R.id.loadingView);
        confirmContainer = view.findViewById(R.id.confirmContainer);
        recapContainer = view.findViewById(R.id.recapContainer);
        information = view.findViewById(R.id.information);
        AppCompatButton call = view.findViewById(R.id.call);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static activity reference may be null, in which case the button does
                // nothing.
                if (MainActivity.thisRef != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.ADVISOR);
                }
            }
        });

        if (getArguments() != null) {
            if (getArguments().get("CARD") instanceof Card) {
                this.card = (Card)getArguments().get("CARD");
            }

            index = getArguments().getInt("index");
            // The reason is cast without a type check. If it is absent, motif is null and
            // makeOpposition shows the data-error alert instead of sending anything.
            this.motif = (CardOpposition)getArguments().getSerializable("MOTIVATION");
        }

        if (card != null) {
            ownerTextView.setText(card.titulaire.trim());
            numberTextView.setText(card.numeroFormat);
            // The drawable name is the lowercased card type; getIdentifier yields 0 when no
            // drawable matches.
            int idImg = this.getResources().getIdentifier(card.type.toLowerCase(), "drawable", this.getActivity().getPackageName());
            urlImg.setImageResource(idImg);
        }

        if (motif != null) {
            motifTextView.setText(this.motif.libelle);
        }

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent at this point; the request starts only when the dialog's
                // validate button fires the listener below.
                OppositionCardConfirmationDialogFragment dialog = OppositionCardConfirmationDialogFragment.newInstance("");
                dialog.setListener(new CardOppositionConfirmInterface() {
                    @Override
                    public void confirmOpposition() {
                        makeOpposition();
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "");

            }
        });

        // Cancel and back lead to the same place: both select the card menu entry on the main
        // activity.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.thisRef != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.thisRef != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                }
            }
        });


        return view;
    }

    @Override
    public boolean onBackPressed() {
        return blockBackPressed;
    }

    /**
     * Public so that the dialog listener can reach it. Each call with a non-null motif sends a new
     * request using the current index.
     */
    public void makeOpposition() {
        if (motif != null) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            CardManager.oppositionConfirmation(motif.code, index, new Callback<String>() {
                @Override
                public void success(String response) {
                    // Set before the activity check, so back presses are blocked even if the
                    // response arrives after the fragment is detached.
                    blockBackPressed = true;
                    if (getActivity() == null) {
                        return;
                    }

                    // Two response codes are matched case-insensitively, each with its own
                    // explanation string. Any other response, including an empty one, shows the
                    // third text.
                    if (response.equalsIgnoreCase("REATTRIBUTION_CODE_UNIQUE")) {
                        information.setText(StringFormatter.fromHtml(getActivity().getString(R.string.dialog_opposition_done_info_1)));
                    } else if (response.equalsIgnoreCase("REATTRIBUTION_NOUVEAU_CODE")) {
                        information.setText(StringFormatter.fromHtml(getActivity().getString(R.string.dialog_opposition_done_info_2)));
                    } else {
                        information.setText(StringFormatter.fromHtml(getActivity().getString(R.string.dialog_opposition_done_info_3)));
                    }

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    // Swaps the screen from recap to result; the loading view is hidden first so
                    // the result is visible.
                    confirmContainer.setVisibility(View.VISIBLE);
                    recapContainer.setVisibility(View.GONE);
                    // Clearing the index after success prevents a later call from reusing the old
                    // card position.
                    index = -1;
                }

                @Override
                public void failure(BREDError error) {
                    blockBackPressed = true;

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    // The index is kept on failure, so validating again targets the same card;
                    // back stays blocked, so the user leaves through the buttons shown on screen.
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        }

        else {
            // Acknowledging this alert triggers the activity's back handling and leaves the
            // screen.
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Erreur dans la récupération des données.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    public interface CardOppositionConfirmInterface {
        void confirmOpposition();
    }

    /**
     * Bare confirmation dialog that reports the user's choice only through the listener field set
     * by the caller; it does not send anything itself.
     */
    public static class OppositionCardConfirmationDialogFragment extends DialogFragment {
        private AppCompatButton validButton, cancelButton;
        private AppCompatTextView information;
        public CardOppositionConfirmInterface listener;

        public void setListener(CardOppositionConfirmInterface listener) {
            this.listener = listener;
        }

        /**
         * The text is stored under "MOTIVATION", but the dialog body shown in onStart comes from a
         * string resource.
         */
        public static OppositionCardConfirmationDialogFragment newInstance(String motivation) {
            Bundle args = new Bundle();
            args.putString("MOTIVATION", motivation);

            OppositionCardConfirmationDialogFragment fragment = new OppositionCardConfirmationDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pausing the host, for example when leaving the app, dismisses the dialog, so it is
            // not shown again on return.
            getDialog().dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature must come before the dialog's content is set, which is why it runs
            // here on the newly created dialog. The window then fills the screen with a rounded
            // background, and a touch outside it cancels the dialog.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            if (getArguments() != null) {
                getArguments().getString("MOTIVATION");
            }

            // onCreateView has already bound the button and text fields before onStart runs, so
            // they are set here.
            information.setText(StringFormatter.fromHtml(getString(R.string.dialog_opposition_confirmation)));

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });

            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs, so it is closed while
                    // makeOpposition shows the loading view. Without a listener, validating only
                    // closes the dialog.
                    getDialog().dismiss();
                    if (listener != null) {
                        listener.confirmOpposition();
                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated with no parent, so its root layout parameters are not applied
            // against a container.
            View dialogView = View.inflate(getContext(), R.layout.dialog_card_opposition_confirmation, null);
            validButton = dialogView.findViewById(R.id.validButton);
            cancelButton = dialogView.findViewById(R.id.cancelButton);
            information = dialogView.findViewById(R.id.information);
            return dialogView;
        }
    }
}
