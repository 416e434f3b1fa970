/*
 * Displays one mailbox list for a MailListType such as RECEIVED, SEND, TRASH or FOLDER and runs
 * the actions on its messages. Each start, each time the tab becomes visible, and each successful
 * move or delete call getMails. getMails fetches the list for the current mailListType and
 * folderName and copies it into MailAdapter. It then shows the empty-state text or, if an idMail
 * is pending, opens that message's detail screen once. A row's "..." button opens a bottom sheet
 * with reply, move and delete actions. These lead to NewMailActivity, to a folder picker or name
 * dialog followed by moveMessage, and to a confirmation followed by deleteMessage.
 */
package fr.galsavio.fr.ui.fragments.Mail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.models.MailListType;
import fr.galsavio.fr.data.models.Message;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.ui.fragments.TabFragment;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MailListFragment extends TabFragment {

    /**
     * Id of a message to open automatically after a load that contains it; cleared once opened,
     * and also when the user opens a message from the list listener.
     */
    private String idMail;

    // Views
    private ListView listView;
    /**
     * Comes from the layout; getMails, moveMessage and deleteMessage make it visible and their
     * callbacks close it.
     */
    private LoadingView loadingView;
    /**
     * Anchor for the one-time tooltip Snackbar shown by the adapter.
     */
    private FrameLayout mailContainer;
    private AppCompatTextView noContent;
    /**
     * Created only when null, so it and its tooltip flag survive view recreation for as long as
     * this fragment instance lives.
     */
    private MailAdapter mailAdapter;

    // Data
    private List<Message> messages;
    private MailListType mailListType;
    /**
     * Passed to retrieveMails with the list type; MailFolderFragment sets it for FOLDER lists,
     * otherwise it stays null unless set.
     */
    private String folderName;

    /**
     * idMsg may be null, in which case no message is opened automatically.
     */
    public static MailListFragment newInstance(MailListType mailListType, String idMsg) {
        MailListFragment fragment = new MailListFragment();
        fragment.setMailListType(mailListType);
        if (idMsg != null)
            fragment.setIdMail(idMsg);
        return fragment;
    }

    public MailListFragment() {
        // The field is still null while the constructor runs, so every instance starts as RECEIVED
        // until setMailListType replaces it.
        if (mailListType == null) {
            mailListType = MailListType.RECEIVED;
        }
    }

    public void setIdMail(String idMail) {
        this.idMail = idMail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_list, container, false);

        if (mailAdapter == null) {
            mailAdapter = new MailAdapter(getActivity());
        }
        listView = view.findViewById(R.id.mail_list);
        loadingView = view.findViewById(R.id.loadingView);
        mailContainer = view.findViewById(R.id.mailContainer);
        noContent = view.findViewById(R.id.noContent);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.e("DEBUG", "onItemClick..............CLICKED");
                // Opens the tapped message in MailDetailFragment, serialized under KEY_MESSAGE;
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state.
                Message message = mailAdapter.getItem(position);
                Fragment newFragment = new MailDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(MailDetailFragment.KEY_MESSAGE, message);
                newFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("Détail d'un mail");
                transaction.replace(R.id.content_frame, newFragment);
                transaction.commitAllowingStateLoss();
                // Clearing the pending id here and in MainActivity keeps the next reload from
                // opening another message over the one the user picked.
                if (MainActivity.thisRef != null) MainActivity.thisRef.setIdMsg(null);
                idMail = null;

            }
        });
        listView.setAdapter(mailAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tags the page, then loads; onStart runs again on return from a detail screen, so the
        // list is refreshed then too.
        CRMManager.postPageTag("mailbox");
        getMails();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        View v = getView();
        // Reloads only once the view exists; before onCreateView, the onStart load covers it.
        if (isVisibleToUser && v != null) {
            getMails();
        }
    }

    // *********************************************************************************************
    // Getters & Setters
    // *********************************************************************************************
    public void setMailListType(MailListType mailListType) {
        this.mailListType = mailListType;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    // *********************************************************************************************
    // Actions
    // *********************************************************************************************
    private void getMails() {

        // Null before the view is created; the callbacks below call close on it without this
        // check.
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        new MailManager().retrieveMails(mailListType, folderName, new Callback<List<Message>>() {
            @Override
            public void success(List<Message> mails) {
                loadingView.close();
                messages = mails;
                // The adapter copies the list, so later changes to messages do not reach the rows.
                mailAdapter.setItems(messages);

                // No content

                if (messages.isEmpty() && getView() != null) {
                    // Picks the empty text by list type; FOLDER and any other type fall to the
                    // default text.
                    String text = "";
                    switch (mailListType) {
                        case RECEIVED:
                            text = "Vous n'avez aucun message reçu.";
                            break;
                        case SEND:
                            text = "Vous n'avez aucun message envoyé.";
                            break;
                        case TRASH:
                            text = "Votre corbeille est vide.";
                            break;
                        default:
                            text = "Vous n'avez aucun message";
                            break;
                    }
                    if (noContent != null) {
                        noContent.setText(text);
                        noContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A pending idMail is looked up in the adapter's copy, ignoring case: idMail
                    // "ab12" opens the message whose idmsg is "AB12". If none matches, idMail
                    // stays set and the next load tries again.
                    if (idMail != null && !idMail.isEmpty()) {
                        Message msg = null;
                        for (Message message : mailAdapter.getmData()) {
                            if (message.idmsg.equalsIgnoreCase(idMail)) {
                                msg = message;
                                break;
                            }
                        }
                        if (msg != null) {
                            Fragment newFragment = new MailDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(MailDetailFragment.KEY_MESSAGE, msg);
                            newFragment.setArguments(bundle);
                            // The commit is skipped when the fragment is detached, but idMail is
                            // still cleared below, so that message is not tried again.
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.addToBackStack("Détail d'un mail");
                                transaction.replace(R.id.content_frame, newFragment);
                                transaction.commitAllowingStateLoss();
                            }
                            if (MainActivity.thisRef != null) MainActivity.thisRef.setIdMsg(null);
                            idMail = null;
                        }
                    }
                    //Hide No content
                    if (noContent != null) {
                        // Hidden on every non-empty load so an earlier empty state does not stay
                        // over the list.
                        noContent.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // Failure keeps the current rows and empty state; only the error is reported,
                // through the host cast to BREDActivity.
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Builds the per-message action sheet; each button dismisses the sheet after starting its
     * action.
     */
    private void bottomDialog(final Message message) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        View bottomSheetView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_bottom_sheet_mail, null);

        Button reply = (Button) bottomSheetView
                .findViewById(R.id.replyButton);
        Button move = (Button) bottomSheetView
                .findViewById(R.id.moveFolderButton);
        Button delete = (Button) bottomSheetView
                .findViewById(R.id.deleteButton);

        Log.e("MAILDEBUG", "message.mailRecu : " + message.mailRecu);
        Log.e("MAILDEBUG", "message.mailSecurise : " + message.mailSecurise);
        Log.e("MAILDEBUG", "!message.mailReponseEchue : " + !message.mailReponseEchue);
        Log.e("MAILDEBUG", "message.dateCorbeille : " + message.dateCorbeille);

        // Reply is offered only for a received, secured message whose reply is not marked expired
        // and which is not in the trash.
        boolean responseNotExpired = !message.mailReponseEchue;
        if (message.mailRecu && message.mailSecurise && responseNotExpired && message.dateCorbeille == null) {
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replyToMessage(message);
                    bottomSheetDialog.dismiss();
                }
            });
            reply.setVisibility(View.VISIBLE);
        } else {
            reply.setVisibility(View.GONE);
        }

        // A message with dateCorbeille set cannot be moved; otherwise the button keeps its layout
        // visibility and gets a listener.
        if (message.dateCorbeille == null) {
            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForFolderDestination(message);
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            move.setVisibility(View.GONE);
        }

        // Delete is offered for every message; deleteMessage chooses between trash and deletion.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteMessage(message);
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();

    }

    /**
     * Opens the compose screen as a reply, passing the message's idtiers as the advisor and its
     * idmsg as the reply target.
     */
    private void replyToMessage(Message message) {
        Intent intent = new Intent(getActivity(), NewMailActivity.class);
        intent.putExtra(NewMailActivity.KEY_ADVISOR, message.idtiers);
        intent.putExtra(NewMailActivity.KEY_REPLYID, message.idmsg);
        getActivity().startActivity(intent);
    }

    private void askForFolderDestination(final Message message) {
        new MailManager().retrieveFolders(new Callback<List<String>>() {
            @Override
            public void success(List<String> folderList) {
                if (getActivity() != null) {

                    final List<String> folders = new ArrayList<String>(folderList);
                    // The server list is copied so the extra "Nouveau dossier" entry does not
                    // change the caller's list. When there is no folder, the user goes
                    // straight to naming a new one.
                    if (folders.size() > 0) { // Si il n'y a pas de dossier on ne propose pas de choisir
                        // Appended last so the picker's last index means a new folder: with server
                        // folders ["A","B"], index 2 asks for a name and index 1 moves the message
                        // to "B".
                        folders.add("Nouveau dossier");

                        final PickerDialogFragment pickerDialog = new PickerDialogFragment();
                        Bundle arguments = new Bundle();
                        arguments.putString(PickerDialogFragment.KEY_TITLE, "Choisissez le dossier");
                        arguments.putStringArrayList(PickerDialogFragment.KEY_DATA, (ArrayList<String>) folders);
                        pickerDialog.setArguments(arguments);
                        pickerDialog.setPickerDialogListener(count -> {
                            if (count == folders.size() - 1) {
                                askForNewFolderName(message);
                            } else {
                                String folderName = folders.get(count);
                                moveMessage(folderName, message);
                            }
                        });
                        // The picker reports the chosen index to the listener above, which
                        // resolves it against this same list.
                        pickerDialog.show(MailListFragment.this.getFragmentManager(), "fragment_dialog_picker");
                    } else {
                        askForNewFolderName(message);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void askForNewFolderName(final Message message) {
        if (getActivity() != null) {
            // Only the exact empty string is rejected; any other text, spaces included, is passed
            // on as the folder name as typed.
            AlertDialogBuilder.createFieldAlertDialog(getActivity(), "Créer un dossier", null, "Valider", (dialog, which) -> {
                EditText editText = ((AlertDialog) dialog).findViewById(R.id.editText);
                if (!"".equalsIgnoreCase(editText.getText().toString())) {
                    moveMessage(editText.getText().toString(), message);
                } else {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas créer un dossier avec un nom vide", null);
                }
            });
        }
    }

    /**
     * Moves the message by its idmsg into the named folder, then on success confirms and reloads
     * the list.
     */
    private void moveMessage(String folderName, Message message) {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        new MailManager().moveMail(message.idmsg, folderName, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                loadingView.close();
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été déplacé.", null);
                }
                getMails();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void confirmDeleteMessage(final Message message) {
        String confirmMessage = "Êtes-vous sûr de vouloir supprimer ce message ?";
        // deleteMessage runs only from the dialog's Supprimer button.
        AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression", confirmMessage, "Supprimer", (dialog, which) -> deleteMessage(message));
    }

    private void deleteMessage(final Message message) {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        MailManager manager = new MailManager();
        // A message already in the trash goes to deleteMail and any other to sendMailToTrash; the
        // confirmation texts differ, and both reload the list on success.
        if (message.dateCorbeille != null) {
            manager.deleteMail(message, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    loadingView.close();
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été supprimé.", null);
                    }
                    getMails();
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } else {
            manager.sendMailToTrash(message, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    loadingView.close();
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été placé dans la corbeille.", null);
                    }
                    getMails();
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    private class MailAdapter extends BaseAdapter {
        /**
         * The adapter's own copy, refilled by setItems; getmData returns this same list for the
         * idMail search.
         */
        private ArrayList<Message> mData = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;
        /**
         * Set when the first row is bound, so the tooltip appears once per adapter, and so once
         * per fragment instance.
         */
        public boolean hasDisplayedToolTip = false;

        public MailAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        public ArrayList<Message> getmData() {
            return mData;
        }

        public void setItems(List<Message> messages) {
            mData.clear();
            mData.addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Message getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final Message item = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mail_list_item, viewGroup, false);
            }

            CardView card = convertView.findViewById(R.id.mailItem);
            // The card takes its own clicks and opens the same detail screen as the list listener,
            // but without clearing idMail.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item instanceof Message) {
                        Message message = mailAdapter.getItem(position);
                        Fragment newFragment = new MailDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(MailDetailFragment.KEY_MESSAGE, message);
                        newFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("Détail d'un mail");
                        transaction.replace(R.id.content_frame, newFragment);
                        transaction.commitAllowingStateLoss();
                    }
                }
            });

            BredAppCompatTextViewV5Light mailInformation = ViewHolder.get(convertView, R.id.icon);
            TextView mailDate = ViewHolder.get(convertView, R.id.dateTextView);
            TextView mailTitle = ViewHolder.get(convertView, R.id.titleTextView);
            TextView mailDescription = ViewHolder.get(convertView, R.id.previewTextView);

            // sens is compared ignoring case, so "e" also shows the recipient; null or any other
            // value shows the sender.
            if (item.sens != null && item.sens.equalsIgnoreCase("E")) {
                mailTitle.setText(item.destinataire);
            } else {
                mailTitle.setText(item.emetteur);
            }

            final BredAppCompatButtonV5 modifyButton = ViewHolder.get(convertView, R.id.modifyButton);
            // Runs on the first bound row only: a long Snackbar on mailContainer plus a long-click
            // on that row's button.
            if (!hasDisplayedToolTip) {
                final String tooltipText = "Appuyez sur le bouton \"...\" pour accéder aux actions sur votre message (Répondre, supprimer, classer)";
                Snackbar snackbar = Snackbar.make(mailContainer, tooltipText, Snackbar.LENGTH_LONG);
                snackbar.show();
                modifyButton.performLongClick();
                hasDisplayedToolTip = true;
            }
            // Set on every bind so a recycled row's button acts on the message now shown in it.
            modifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("DEBUG", "modifyButton setOnClickListener ");

                    bottomDialog(item);
                }
            });

            String iconString = "\uf2b6";
            // natureMessage is checked only when sens equals "" ignoring case; a null or non-empty
            // sens takes the red-orange branch, since "".equalsIgnoreCase(null) is false.
            if (!"".equalsIgnoreCase(item.sens)) {
                mailInformation.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_red_orange));
                iconString = "\uf086";
            } else if ("P".equalsIgnoreCase(item.natureMessage)) {
                mailInformation.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                iconString = "\uf2b6";
            } else if ("E".equalsIgnoreCase(item.natureMessage)) {
                mailInformation.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                iconString = "\uf0f2";
            } else {
                mailInformation.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                iconString = "\uf2b6";
            }
            mailInformation.setText(iconString);

            // Both typefaces are set in each branch because the row may be recycled from a message
            // in the other read state.
            if ("N".equalsIgnoreCase(item.lu)) {
                mailDescription.setTypeface(null, Typeface.BOLD);
                mailTitle.setTypeface(null, Typeface.BOLD);
            } else {
                mailDescription.setTypeface(null, Typeface.NORMAL);
                mailTitle.setTypeface(null, Typeface.NORMAL);
            }

            // A new formatter per row, in the default locale, formats the date as
            // day/month/four-digit year.
            mailDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(item.getDate()));
            mailDescription.setText(item.objet);

            return convertView;
        }
    }
}
