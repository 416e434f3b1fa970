/*
 * Shows the user's messages for one mail list type, grouped under realm headers in an expandable
 * list. Each start, and each return to visibility once the view exists, calls getMails. getMails
 * fetches messages through MailManager, rebuilds the realms and messagesByRealm buckets in
 * sortMessages, and feeds them to the inner MailAdapter, which lists the messages of one open
 * realm right after its header. A row's "..." button opens a bottom sheet: reply starts
 * NewMailActivity, while move and delete call MailManager and reload through getMails when they
 * succeed. Tapping a row, or a matching idMail, opens MailDetailFragment on the back stack.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.MailListType;
import fr.galsavio.fr.data.models.Message;
import fr.galsavio.fr.data.models.Univers;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.ui.fragments.TabFragment;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MailRealmListFragment extends TabFragment {

    private MailAdapter mailAdapter;
    private ListView mailListView;
    private LoadingView loadingView;

    /**
     * Realm headers from the last load, in order: the user's main realm if it has a key, then the
     * user's other realms, then a final "other" bucket. sortMessages rebuilds this list, and the
     * adapter keeps its own copy.
     */
    private List<Univers> realms = new ArrayList<>();
    /**
     * Messages from the last load, keyed by realm key. A realm with no message has no entry, which
     * getRealmSubtitle reads as "Pas de message".
     */
    private HashMap<String, List<Message>> messagesByRealm = new HashMap<>();

    @Nullable
    private MailListType mailListType;
    @Nullable
    private String folderName;
    @Nullable
    private List<Message> messages;
    /**
     * Id of a message to open as soon as a load finds it among the adapter's rows. It is matched
     * ignoring case and set back to null once opened.
     */
    private String idMail;
    @Nullable
    private NoContentView noContentView;

    /**
     * The field is always null at this point, so every new instance starts as RECEIVED. An
     * instance the system recreates through this constructor is RECEIVED again until
     * setMailListType is called.
     */
    public MailRealmListFragment() {
        if (mailListType == null) {
            mailListType = MailListType.RECEIVED;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_mail_list, container, false);

        // The adapter is kept when the view is recreated, so its hasDisplayedToolTip flag survives
        // and the hint toast appears once per fragment instance.
        if (mailAdapter == null) {
            mailAdapter = new MailAdapter(getActivity());
        }
        mailListView = fragmentView.findViewById(R.id.mail_list);
        loadingView = fragmentView.findViewById(R.id.loadingView);

        mailListView.setAdapter(mailAdapter);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        CRMManager.postPageTag("mailbox");

        // Reloads on every start, so returning from the detail screen or from NewMailActivity
        // shows fresh data.
        getMails();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView() is null before onCreateView, when there is no list to fill; in that case the
        // first load comes from onStart instead.
        if (isVisibleToUser && getView() != null) {
            getMails();
        }
    }

    /**
     * Takes effect at the next getMails, so it must be called before the first start to apply to
     * the first load.
     */
    public void setMailListType(@NonNull MailListType mailListType) {
        this.mailListType = mailListType;
    }

    ///////////////////////////////////////////////////////////////////////////
    // HTTP calls
    ///////////////////////////////////////////////////////////////////////////

    private void getMails() {
        // The loader started here is closed in both callbacks. The response may arrive after the
        // view is gone, so the success path checks attachment before touching any view.
        if (loadingView != null) {
            loadingView.start();
        }
        final MailManager mailManager = new MailManager();
        mailManager.retrieveMails(mailListType, folderName, new Callback<List<Message>>() {
            @Override
            public void success(@NonNull List<Message> messageList) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // Stored before the attachment check, so the latest list is kept even when nothing
                // can be shown.
                messages = messageList;
                if (getActivity() == null || getView() == null) {
                    return;
                }
                sortMessages(messages);
                // Any open realm from the previous load is collapsed first, so the open index and
                // messages shown always come from this load.
                mailAdapter.setMessages(-1, null);
                mailAdapter.setRealms(realms);

                // The previous empty-state view is detached first, so repeated loads do not stack
                // several of them in the root layout.
                if (noContentView != null && noContentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) noContentView.getParent()).removeView(noContentView);
                }
                // No content
                if (messages.size() == 0) {
                    noContentView = new NoContentView(getActivity());
                    // Types other than the three listed get the generic empty title.
                    switch (mailListType) {
                        case RECEIVED:
                            noContentView.setTitle("Vous n'avez aucun message reçu.");
                            break;
                        case SEND:
                            noContentView.setTitle("Vous n'avez aucun message envoyé.");
                            break;
                        case TRASH:
                            noContentView.setTitle("Votre corbeille est vide.");
                            break;
                        default:
                            noContentView.setTitle("Vous n'avez aucun message");
                            break;
                    }
                    ((ViewGroup) getView()).addView(noContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Single realm content (no need to open the universe)
                } else if (realms.size() == 1) {
                    // sortMessages always appends the "other" realm last, so one realm means no
                    // user realm was added (no user, or a user without universKey or otherUnivers)
                    // and every message sits in "other". The value -2 switches the adapter to flat
                    // mode, which lists those messages with no header.
                    mailAdapter.setMessages(-2, messagesByRealm.get(realms.get(0).universKey));
                }

                // idMail opens one message directly after loading. It is searched only among the
                // messages currently in the adapter, which means only in flat mode. It is cleared
                // on success so the detail screen is not opened again on
                // the next reload.
                if(idMail!=null&& !idMail.isEmpty()){
                    Message mailFound= null;
                    for(Message mail:mailAdapter.getmData()){
                        if(mail.idmsg.equalsIgnoreCase(idMail)){
                            mailFound=mail;
                            break;
                        }
                    }
                    if(mailFound!=null){
                        Fragment mailFragment = new MailDetailFragment();
                        Bundle b = new Bundle();
                        b.putSerializable(MailDetailFragment.KEY_MESSAGE, mailFound);
                        mailFragment.setArguments(b);

                        // commitAllowingStateLoss lets the transaction run even when the response
                        // arrives after the activity has saved its state.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack("Détail d'un mail");
                        ft.replace(R.id.content_frame, mailFragment);
                        ft.commitAllowingStateLoss();

                        // The pending id is also cleared on MainActivity.thisRef when that
                        // reference is set.
                        if(MainActivity.thisRef!=null)
                            MainActivity.thisRef.setIdMsg(null);
                        idMail=null;

                    }
                }
            }

            @Override
            public void failure(@NonNull BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // On failure the previous rows and the empty-state view are left as they were.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void sortMessages(List<Message> messages) {
        // The buckets are rebuilt from scratch on every load. Example: user key "P" with
        // otherUnivers [E], and messages whose univers is "P", "E", "X" and null, give realms [P,
        // E, other] and buckets P:1, E:1, other:2. "X" matches no realm, and null skips the check.
        realms.clear();
        messagesByRealm.clear();
        if (UserManager.getUser() != null && UserManager.getUser().universKey != null) {
            Univers mainRealm = new Univers();
            mainRealm.universKey = UserManager.getUser().universKey;
            realms.add(mainRealm);
        }
        if (UserManager.getUser() != null && UserManager.getUser().otherUnivers != null) {
            realms.addAll(UserManager.getUser().otherUnivers);
        }
        Univers otherRealm = new Univers();
        otherRealm.universKey = "other";
        otherRealm.title = "Autres messages";
        realms.add(otherRealm);

        for (Message message : messages) {
            // realms already ends with "other", so a message whose univers is "other" also lands
            // there through this first branch.
            if (message.univers != null && isMatchingUserRealms(message.univers)) {
                addMessageToMatchingRealm(message, message.univers);
            } else {
                addMessageToMatchingRealm(message, "other");
            }
        }
    }

    /**
     * Returns true at the first realm whose key equals messageRealm ignoring case, and false when
     * none does. A realm with a null universKey never matches, because equalsIgnoreCase(null) is
     * false.
     */
    private boolean isMatchingUserRealms(String messageRealm) {
        for (Univers realm : realms) {

            if (messageRealm.equalsIgnoreCase(realm.universKey)) {
                return true;
            }
        }
            return false;
    }

    private void addMessageToMatchingRealm(Message message, String messageRealmKey) {
        // The bucket is created on first use, so each key present in messagesByRealm holds at
        // least one message, in the order of the load.
        List<Message> messages = messagesByRealm.get(messageRealmKey);
        if (messages != null) {
            messages.add(message);
        } else {
            messages = new ArrayList<>();
            messages.add(message);
            messagesByRealm.put(messageRealmKey, messages);
        }
    }

    private String getRealmSubtitle(@NonNull String realmKey) {
        List<Message> messages = messagesByRealm.get(realmKey);
        if (messages == null) {
            return "Pas de message";
        }
        // Counts messages whose lu flag is "N", ignoring case. For 5 messages with 2 unread this
        // gives "Non lu : 2/5".
        int unreadMessages = 0;
        for (Message message : messages) {
            if ("N".equalsIgnoreCase(message.lu)) {
                unreadMessages++;
            }
        }
        return "Non lu : " + unreadMessages + "/" + messages.size();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bottom sheet dialog
    ///////////////////////////////////////////////////////////////////////////

    private void bottomDialog(@NonNull Message message) {
        // Builds the action sheet for one message. Which buttons show depends on the message's
        // state, and each button dismisses the sheet after starting its action.
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_mail, null);
        AppCompatButton replyButton = root.findViewById(R.id.replyButton);
        AppCompatButton moveFolderButton = root.findViewById(R.id.moveFolderButton);
        AppCompatButton deleteButton = root.findViewById(R.id.deleteButton);
        Log.e("MAILDEBUG","message.mailRecu : "+message.mailRecu);
        Log.e("MAILDEBUG","message.mailSecurise : "+message.mailSecurise);
        Log.e("MAILDEBUG","!message.mailReponseEchue : "+!message.mailReponseEchue);
        Log.e("MAILDEBUG","message.dateCorbeille : "+message.dateCorbeille);

        // Reply button
        if (message.mailRecu && message.mailSecurise && !message.mailReponseEchue && message.dateCorbeille == null) {
            // Reply needs a received, secure message whose reply has not expired and that is not
            // in the trash; for any other message the button is hidden.
            replyButton.setOnClickListener(v -> {
                replyToMessage(message);
                dialog.dismiss();
            });
            replyButton.setVisibility(View.VISIBLE);
        } else {
            replyButton.setVisibility(View.GONE);
        }

        // Folders management button
        if (message.dateCorbeille == null) {
            // Messages in the trash (dateCorbeille set) cannot be moved, so the button is hidden
            // for them.
            moveFolderButton.setOnClickListener(v -> {
                askForFolderDestination(message);
                dialog.dismiss();
            });
        } else {
            moveFolderButton.setVisibility(View.GONE);
        }

        // Delete button
        deleteButton.setOnClickListener(v -> {
            // Delete is offered for every message; deleteMessage uses dateCorbeille to choose
            // between trash and permanent deletion.
            confirmDeleteMessage(message);
            dialog.dismiss();
        });

        dialog.setContentView(root);
        dialog.show();
    }

    private void replyToMessage(@NonNull Message message) {
        // Starts NewMailActivity with the message's idtiers under KEY_ADVISOR and its idmsg under
        // KEY_REPLYID. The list is not reloaded here, only by onStart when this fragment starts
        // again.
        Intent intent = new Intent(getActivity(), NewMailActivity.class);
        intent.putExtra(NewMailActivity.KEY_ADVISOR, message.idtiers);
        intent.putExtra(NewMailActivity.KEY_REPLYID, message.idmsg);
        getActivity().startActivity(intent);
    }

    private void askForFolderDestination(@NonNull Message message) {
        new MailManager().retrieveFolders(new Callback<List<String>>() {
            @Override
            public void success(@NonNull List<String> folders) {
                if (getActivity() == null) {
                    return;
                }
                // Copied into an ArrayList because the picker takes an ArrayList argument, and the
                // extra entry is appended to this copy rather than to the callback's list.
                final ArrayList<String> folderList = new ArrayList<>(folders);

                // The picker is used only when there is at least one folder. "Nouveau dossier"
                // is appended last, so the last index means "create a folder".
                if (folderList.size() > 0) {
                    folderList.add("Nouveau dossier");
                    PickerDialogFragment pickerDialogFragment = new PickerDialogFragment();
                    Bundle pickerArgs = new Bundle();
                    pickerArgs.putString(PickerDialogFragment.KEY_TITLE, "Choisissez le dossier");
                    pickerArgs.putStringArrayList(PickerDialogFragment.KEY_DATA, folderList);
                    pickerDialogFragment.setArguments(pickerArgs);
                    pickerDialogFragment.setPickerDialogListener(which -> {
                        // New folder, need a name ask
                        if (which == folderList.size() - 1) {
                            askForNewFolderName(message);
                            // Existing folder, can move directly
                        } else {
                            // Example: folders [A, B] become a three-entry picker. Choosing 0 or 1
                            // moves the message into A or B, and choosing 2 asks for a new name.
                            moveMessage(folderList.get(which), message);
                        }
                    });
                    pickerDialogFragment.show(getFragmentManager(), "fragment_dialog_picker");
                } else {
                    // No folder to pick from
                    askForNewFolderName(message);
                }
            }

            @Override
            public void failure(@NonNull BREDError error) {
                // The host activity is cast to the app's base activity type to reach its error
                // manager, so this path expects the fragment to be hosted there.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void askForNewFolderName(@NonNull Message message) {
        if (getActivity() == null) {
            return;
        }

        // Only an exactly empty name is refused; any other text, spaces included, is passed as
        // typed to moveMessage as the destination folder.
        AlertDialogBuilder.createFieldAlertDialog(getActivity(), "Créer un dossier", null, "Valider", (dialog, which) -> {
            EditText editText = ((AlertDialog)dialog).findViewById(R.id.editText);
            if (!"".equalsIgnoreCase(editText.getText().toString())) {
                moveMessage(editText.getText().toString(), message);
            } else {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas créer un dossier avec un nom vide", null);
            }
        }).show();
    }

    /**
     * The folderName parameter shadows the field, so moving a message leaves unchanged the folder
     * this list loads.
     */
    private void moveMessage(@NonNull String folderName, Message message) {
        if (loadingView != null) {
            loadingView.start();
        }
        final MailManager mailManager = new MailManager();
        mailManager.moveMail(message.idmsg, folderName, new Callback<Boolean>() {
            @Override
            public void success(@NonNull Boolean result) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été déplacé.", null);
                }
                // Reloads even when the activity is gone; getMails then drops the result through
                // its own attachment check.
                getMails();
            }

            @Override
            public void failure(@NonNull BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    private void confirmDeleteMessage(@NonNull Message message) {
        // deleteMessage runs only from the "Supprimer" button's listener.
        AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression", "Êtes-vous sûr de vouloir supprimer ce message ?", "Supprimer", (dialog, which) -> {
            deleteMessage(message);
        });
    }

    private void deleteMessage(@NonNull Message message) {
        // Returns before starting the loader when detached, so no loader is left running.
        if (getActivity() == null) {
            return;
        }

        if (loadingView != null) {
            loadingView.start();
        }

        final MailManager mailManager = new MailManager();

        // This message is already in trash, delete it permanently
        if (message.dateCorbeille != null) {
            mailManager.deleteMail(message, new Callback<Boolean>() {
                @Override
                public void success(@NonNull Boolean result) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été supprimé.", null);
                    }
                    getMails();
                }

                @Override
                public void failure(@NonNull BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        } else {
            // Otherwise the message is only moved to the trash; deleting it again removes it for
            // good once its dateCorbeille is set.
            mailManager.sendMailToTrash(message, new Callback<Boolean>() {
                @Override
                public void success(@NonNull Boolean result) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été placé dans la corbeille.", null);
                    }
                    getMails();
                }

                @Override
                public void failure(@NonNull BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Adapter
    ///////////////////////////////////////////////////////////////////////////

    private class MailAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * The adapter's own copy of the realms, so sortMessages clearing the fragment's list does
         * not change the rows until setRealms is called.
         */
        private ArrayList<Univers> mRealms = new ArrayList<>();
        /**
         * Messages of the open realm, or of the whole list in flat mode. The list is empty while
         * all realms are collapsed.
         */
        private ArrayList<Message> mData = new ArrayList<>();
        /**
         * -1 shows only realm headers. -2 is flat mode: messages only, with no headers. A value of
         * 0 or more is the index of the open realm, whose mData rows follow its header.
         */
        private int selectedRealmPosition = -1;
        /**
         * Set when the first message row is bound, so the hint toast appears once per adapter.
         */
        public boolean hasDisplayedToolTip = false;

        public MailAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Does not reset the open realm. getMails collapses it with setMessages(-1, null) before
         * calling this, so positions match the new realms.
         */
        public void setRealms(@NonNull List<Univers> realms) {
            mRealms.clear();
            mRealms.addAll(realms);
            notifyDataSetChanged();
        }

        public ArrayList<Message> getmData() {
            return mData;
        }

        public int getSelectedRealmPosition() {
            return selectedRealmPosition;
        }

        /**
         * The mode and the rows change together in one step, before the list is told to redraw.
         */
        public void setMessages(int selectedRealmPosition, @Nullable List<Message> messages) {
            this.selectedRealmPosition = selectedRealmPosition;
            mData.clear();
            if (messages != null) {
                mData.addAll(messages);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 3 realms with realm 1 open on 2 messages gives 5 rows.
            if (selectedRealmPosition == -2) {
                return mData.size();
            }
            return mRealms.size() + mData.size();
        }

        @Override
        public Object getItem(int position) {
            if (selectedRealmPosition == -2) {
                return mData.get(position);
            }
            // With realms R0, R1, R2, realm 1 open and messages M0, M1: positions 0 and 1 are R0
            // and R1. Positions 2 and 3 are M0 (2-1-1) and M1. Position 4 exceeds 1+2, so it maps
            // to R2 (4-2).
            if (selectedRealmPosition == -1 || position <= selectedRealmPosition) {
                return mRealms.get(position);
            } else if (position > (selectedRealmPosition + mData.size())) {
                return mRealms.get(position - mData.size());
            }
            return mData.get(position - selectedRealmPosition - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * In flat mode every row is a Message, so every row is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            // 0: realm header, 1: message
            return getItem(position) instanceof Univers ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs this count to be above every value getItemViewType returns, here 0
            // and 1, so that recycled views are passed back only for rows of their own type.
            return AccountItemType.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int layout = -1;
            // Kept as the row's list position for the header's click listener.
            final int realmPosition = position;

            final int type = getItemViewType(position);

            switch (type) {
                case 0:
                    // A recycled view comes only from a row of the same type, so a non-null
                    // convertView already has this layout.
                    if (convertView == null) {
                        layout = R.layout.corporation_item;
                        convertView = inflater.inflate(layout, parent, false);
                    }
                    final Univers realm = (Univers) getItem(position);
                    final TextView nameTextView = ViewHolder.get(convertView, R.id.nameTextView);
                    final LinearLayout titleContainer = ViewHolder.get(convertView, R.id.titleContainer);
                    final TextView subtitleTextView = ViewHolder.get(convertView, R.id.subtitleTextView);
                    subtitleTextView.setVisibility(View.VISIBLE);
                    String realmTitle;
                    // Keys with no title here, including the "other" bucket, show as "Autres
                    // messages". The realm's own title field is not used for the header.
                    switch (realm.universKey) {
                        case "A":
                            realmTitle = "Association"; break;
                        case "E":
                            realmTitle = "Entreprise"; break;
                        case "I":
                            realmTitle = "Institutionnel"; break;
                        case "O":
                            realmTitle = "OPVCM"; break;
                        case "P":
                            realmTitle = "Particulier"; break;
                        case "R":
                            realmTitle = "Professionnel"; break;
                        case "T":
                            realmTitle = "Tutelle"; break;
                        default:
                            realmTitle = "Autres messages"; break;
                    }
                    nameTextView.setText(realmTitle);
                    subtitleTextView.setText(getRealmSubtitle(realm.universKey));
                    final BredAppCompatTextViewV5 openIndicationImage = ViewHolder.get(convertView, R.id.openIndicationImage);

                    // Chevron for opening the realm row.
                    if (selectedRealmPosition == position) {
                        openIndicationImage.setText("\uf078");
                    } else {
                        openIndicationImage.setText("\uf054");
                    }


                    titleContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the open realm's header collapses it; tapping any other
                            // header opens that realm alone.
                            if (realmPosition == mailAdapter.getSelectedRealmPosition()) {
                                mailAdapter.setMessages(-1, null);
                            } else {
                                Univers selectedRealm = (Univers) mailAdapter.getItem(realmPosition);
                                // A header after the open block sits at its realm index plus the
                                // open realm's message count, so the index is looked up in realms
                                // rather than taken from realmPosition. Example: R0 open on 2
                                // messages, tapping R2 at position 4 opens index 2.
                                int index = realms.indexOf(selectedRealm);
                                mailAdapter.setMessages(index, messagesByRealm.get(selectedRealm.universKey));
                                // After this call the tapped header sits at list position index,
                                // because setMessages has just closed the previous block.
                                mailListView.smoothScrollToPosition(index);
                            }
                        }
                    });
                    break;
                case 1:

                    if (convertView == null) {
                        layout = R.layout.mail_list_item;
                        convertView = inflater.inflate(layout, parent, false);
                    }
                    final Message item = (Message) getItem(position);
                    final BredAppCompatTextViewV5Light picto = ViewHolder.get(convertView, R.id.icon);
                    final TextView date = ViewHolder.get(convertView, R.id.dateTextView);
                    final TextView title = ViewHolder.get(convertView, R.id.titleTextView);
                    final TextView preview = ViewHolder.get(convertView, R.id.previewTextView);
                    final BredAppCompatButtonV5 modifyButton = ViewHolder.get(convertView, R.id.modifyButton);

                    // Direction "E" shows the recipient, otherwise the sender
                    if (item.sens != null && item.sens.equalsIgnoreCase("E")) {
                        title.setText(item.destinataire);
                    } else {
                        title.setText(item.emetteur);
                    }


                    if(!hasDisplayedToolTip){
                        Toast.makeText(getActivity(),"Appuyez sur le bouton \"...\" pour accéder aux actions sur votre message (Répondre, supprimer, classer)",Toast.LENGTH_LONG).show();
                        hasDisplayedToolTip=true;
                    }

                    // The listener is set again on every bind, so a recycled row acts on the
                    // message now bound to it.
                    modifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("DEBUG", "modifyButton setOnClickListener ");
                            bottomDialog(item);
                        }
                    });

                    // Sort mails by type, add picto and color to differentiate them
                    String sort = "\uf2b6";
                    // Any sens other than the empty string takes this branch, null included,
                    // because "".equalsIgnoreCase(null) is false. The natureMessage checks run
                    // only when sens is exactly empty.
                    if (!"".equalsIgnoreCase(item.sens)) {
                        picto.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_red_orange));
                        sort = "\uf086";
                        // P sort
                    } else if ("P".equalsIgnoreCase(item.natureMessage)) {
                        picto.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                        // E sort
                    } else if ("E".equalsIgnoreCase(item.natureMessage)) {
                        picto.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                        sort = "\uf0f2";
                    } else {
                        picto.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                    }
                    picto.setText(sort);
                    // Set the mail text in bold if it's not read yet
                    if ("N".equalsIgnoreCase(item.lu)) {
                        preview.setTypeface(null, Typeface.BOLD);
                        title.setTypeface(null, Typeface.BOLD);
                    } else {
                        preview.setTypeface(null, Typeface.NORMAL);
                        title.setTypeface(null, Typeface.NORMAL);
                    }

                    // Shown as day/month/year, formatted with the device's default locale.
                    date.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(item.getDate()));
                    preview.setText(item.objet);

                    final CardView mailItemCardView = convertView.findViewById(R.id.mailItem);
                    // Set again on every bind, so a recycled row opens the message now bound to
                    // it, on the back stack the same way as the idMail path.
                    mailItemCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item instanceof Message) {

                                Fragment mailFragment = new MailDetailFragment();
                                Bundle b = new Bundle();
                                b.putSerializable(MailDetailFragment.KEY_MESSAGE, item);
                                mailFragment.setArguments(b);

                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack("Détail d'un mail");
                                ft.replace(R.id.content_frame, mailFragment);
                                ft.commitAllowingStateLoss();
                            }
                        }
                    });
                    break;
            }
            return convertView;
        }

    }
}
