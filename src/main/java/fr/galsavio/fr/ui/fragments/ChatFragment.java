/*
 * Runs a collapsible chat pane with an advisor. It checks whether an advisor is available, finds
 * or creates a chat session, polls the chat's status every ten seconds through a Handler, and
 * fetches new messages while the status is ONLINE. Legal notices, status texts and messages all go
 * into one list adapter, which picks a row layout for each item. The shared fields currentChat and
 * currentChatStatus decide which state is shown: creation (open button only), waiting, in chat, or
 * closed. Opening and closing animate the fragment's own layout height and switch the window's
 * soft input mode while the pane is open.
 */
package fr.galsavio.fr.ui.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.ChatManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Chat;
import fr.galsavio.fr.data.models.ChatMessage;
import fr.galsavio.fr.data.models.ChatParticipant;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BREDFragment {

    /**
     * Toggles the pane. Closing shrinks the fragment to the header's height. Opening computes a
     * height from the parent's height minus offsets taken from the sibling laid out before this
     * fragment and from a Toolbar, if one is found.
     */
    private View.OnClickListener openCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newHeight;
            // chatPaneOpen still holds the old state here. It is flipped only after the target
            // height has been chosen.
            if (chatPaneOpen) {
                // On ferme le chat
                // On lit la taille du header
                ViewGroup headerLayout = getView().findViewById(R.id.headerLayout);
                newHeight = headerLayout.getHeight();
                chatTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.picto_arrow_down, 0);
            } else {
                View headerView = null;
                // Récupération des vues de l'activité principale
                ViewGroup parentLayout = (ViewGroup) getView().getParent();
                int i = 0;
                // The loop stops at this fragment's own view, so headerView ends up as the sibling
                // just before it, or null if the fragment is the parent's first child.
                while (i < parentLayout.getChildCount() && parentLayout.getChildAt(i) != getView()) {
                    headerView = parentLayout.getChildAt(i);
                    i++;
                }
                View toolBar = null;
                for (i = 0;i<((ViewGroup)getView()).getChildCount();i++) {
                    View childView = parentLayout.getChildAt(i);
                    if (childView instanceof Toolbar) {
                        toolBar = childView;
                    }
                }
                // Both offsets default to 1 when no view is found. Example: parent height 1800
                // with neither view found gives 1800 - 1 - 1*3 = 1796; a toolbar at top 50 gives
                // toolBarTop 51 and subtracts 153 instead of 3.
                int toolBarTop = 1;
                if (toolBar != null) {
                    toolBarTop = toolBar.getTop() + 1;
                }
                int headerViewBottom = 1;
                if (headerView != null) {
                    headerViewBottom = headerView.getTop() + 1;
                }
                int viewHeaderHeight = ((View)getView().getParent()).getHeight() - headerViewBottom - toolBarTop * 3;
                newHeight = viewHeaderHeight;
                chatTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.picto_arrow_up, 0);
                // Opening the pane makes every message visible, so the unread counter is reset and
                // the badge is hidden.
                newMessagesCount = 0;
                hideCountIndication();
            }
            chatPaneOpen = !chatPaneOpen;
            // While open, ADJUST_RESIZE lets the keyboard resize the window so the input stays
            // visible. On close, the mode saved in onCreateView is restored.
            if (chatPaneOpen) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
            }
            // The animation starts from the view's current height, so toggling during an animation
            // continues from wherever the height is at that moment.
            changeHeight(newHeight);
        }
    };
    /**
     * Starts false, so the first click opens the pane.
     */
    private boolean chatPaneOpen;
    /**
     * Unread messages that arrived while the pane was closed. It is shown in the badge and reset
     * when the pane opens.
     */
    private int newMessagesCount = 0;
    private ListView chatListView;
    private LinearLayout mMessageContainer;
    private MessageAdapter messageAdapter;
    private EditText messageEditText;
    private TextView chatTitleTextView;
    private RelativeLayout titleLayout;
    private TextView messageBadgeCount;
    /**
     * Counts onTextChanged calls, not characters. It triggers a session keep-alive once it passes
     * 100.
     */
    private int keepAliveCharacter = 0;
    private AppCompatButton openNewChatButton;
    private Chat currentChat;
    /**
     * The status seen on the previous poll. It is used to detect the move from PENDING to ONLINE.
     */
    private String currentChatStatus;
    /**
     * The window's soft input mode, captured in onCreateView. It is restored when the pane closes
     * and in onDestroy.
     */
    private int defaultSoftInputMode;

    /**
     * Backs the chat list with a mixed list of String items (legal info or status text) and
     * ChatMessage items. The row layout is chosen per item by getItemViewType.
     */
    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private ArrayList<Object> mData = new ArrayList<>();

        public MessageAdapter(Context context) {
            super();
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Empties the list. This is used when returning to the chat creation state.
         */
        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole list with one item, so any messages shown before are dropped. It
         * resets the list to the legal text or a waiting text.
         */
        public void setMessage(Object message) {
            mData.clear();
            mData.add(message);
            notifyDataSetChanged();
        }

        public void setStatusMessage(String message) {
            // A trailing status row is replaced rather than stacked. A trailing String counts as a
            // status row only while the chat status is PENDING; otherwise it is type 0 and is
            // kept.
            if (mData.size() > 0 && getItemViewType(mData.size() - 1) == 3) {
                mData.remove(mData.size() - 1);
            }
            mData.add(message);
            notifyDataSetChanged();
        }

        public void addMessages(List<ChatMessage> messages) {
            mData.addAll(messages);
            notifyDataSetChanged();
        }

        /**
         * Scans backwards past String rows and returns the newest message, or null when no message
         * is listed. The caller uses it as the anchor for finding new messages.
         */
        public ChatMessage getLastMessage() {
            for (int i = mData.size() - 1; i >= 0; i--) {
                if (mData.get(i) instanceof ChatMessage) {
                    return (ChatMessage)mData.get(i);
                }
            }
            return null;
        }

        /**
         * Type 0 is legal info, 1 is the user's own message, 2 is the advisor's message, and 3 is
         * a status row. For String items the type depends on currentChat.status at render time, so
         * the same text can render either way.
         */
        @Override
        public int getItemViewType(int position) {
            Object data = getItem(position);
            if (data instanceof String) {
                if ("PENDING".equalsIgnoreCase(currentChat.status)) {
                    return 3;
                }
                return 0;
            }
            if (data instanceof ChatMessage) {
                // A message is the user's own only when its sourceId matches the logged-in user's
                // id, ignoring case. A missing user or sourceId makes it an advisor message.
                if (UserManager.getUser() != null && ((ChatMessage) data).sourceId != null && ((ChatMessage) data).sourceId.equalsIgnoreCase(UserManager.getUser().id)) {
                    return 1;
                }
                return 2;
            }
            return 3;
        }

        public int getCount() {
            return mData.size();
        }

        @Override
        public int getViewTypeCount() {
            return mData.size() + 4;
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A layout is inflated only when no recycled view is passed in. The second switch then
         * fills the matching child views for the row type.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Object data = getItem(position);
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.chat_legal_info_item, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.chat_user_message_item, parent, false);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.chat_advisor_message_item, parent, false);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.chat_status_item, parent, false);
                        break;
                }
            }
            switch (type) {
                case 0: {
                    TextView legalInfoTextView = ViewHolder.get(convertView, R.id.legalInfoTextView);
                    legalInfoTextView.setText((String) data);
                    break;
                }
                case 1:
                case 2: {
                    // Own messages get the "sent" prefix and advisor messages the "received"
                    // prefix.
                    String dateString = null;
                    if (type == 1) {
                        dateString = "Envoyé le ";
                    }
                    if (dateString == null) {
                        dateString = "Reçu le ";
                    }
                    ChatMessage message = (ChatMessage)data;
                    TextView messageTextView = ViewHolder.get(convertView, R.id.messageTextView);
                    TextView dateTextView = ViewHolder.get(convertView, R.id.dateTextView);
                    messageTextView.setText(message.body);
                    // Reformats message.updated from the server's ISO-like pattern into
                    // day/month/year and time, appended after the prefix.
                    dateTextView.setText(dateString + DateFormatter.format("yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy à HH:mm:ss", message.updated));
                    break;
                }
                case 3: {
                    TextView statusTextView = ViewHolder.get(convertView, R.id.statusTextView);
                    statusTextView.setText((String)data);
                    break;
                }
            }
            return convertView;
        }
    }

    /**
     * Created with no argument, so it posts to the looper of the thread that builds the fragment.
     * The runnable polls status once, and each callback reschedules through refreshStatus, which
     * forms the ten-second loop.
     */
    private Handler handler = new Handler();
    private Runnable runnable = () -> getChatStatus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate rather than onCreateView, so its rows survive view
        // recreation and are reattached to the new list.
        messageAdapter = new MessageAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before anything changes the mode, so later restores return the window to its
        // original behaviour.
        defaultSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        // Inflate the layout for this fragment
        View mMainView = inflater.inflate(R.layout.fragment_chat, container, false);
        mMessageContainer = mMainView.findViewById(R.id.messageContainer);
        // Chat pane button
        LinearLayout buttonLayout = mMainView.findViewById(R.id.buttonLayout);
        // The whole button row toggles the pane, not just the title.
        buttonLayout.setOnClickListener(openCloseClickListener);
        chatTitleTextView = mMainView.findViewById(R.id.chatTitleTextView);
        messageBadgeCount = mMainView.findViewById(R.id.message_badge_count);
        openNewChatButton = mMainView.findViewById(R.id.openNewChatButton);
        openNewChatButton.setOnClickListener(view -> openNewChat());
        titleLayout = mMainView.findViewById(R.id.titleLayout);
        ImageButton closeCurrentChatButton = mMainView.findViewById(R.id.closeCurrentChatButton);
        closeCurrentChatButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_ATOP);
        closeCurrentChatButton.setOnClickListener(view -> closeCurrentChat());
        messageEditText = mMainView.findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keepSessionAlive
                keepAliveCharacter++;
                // After 101 text changes a keep-alive request is sent and the counter restarts at
                // 0. The outcome of the request is ignored.
                if (keepAliveCharacter > 100) {
                    UserManager.keepSessionAlive(new Callback<Boolean>() {
                        @Override
                        public void success(Boolean result) {

                        }

                        @Override
                        public void failure(BREDError error) {

                        }
                    });
                    keepAliveCharacter = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        AppCompatButton sendMessageButton = mMainView.findViewById(R.id.sendMessageButton);
        sendMessageButton.setOnClickListener(view -> sendMessage());
        chatListView = mMainView.findViewById(R.id.chatListView);
        // Reattaching the existing adapter shows the rows already held from an earlier view.
        chatListView.setAdapter(messageAdapter);
        return mMainView;
    }

    @Override
    public void onStart() {
        // An existing chat's stored messages are replayed silently so the badge is not bumped,
        // then polling resumes.
        super.onStart();
        if (currentChat != null) {
            if (currentChat.messageList != null) {
                addNewMessages(currentChat.messageList, true);
            }
            refreshStatus();
        }
        CRMManager.postEventTag("chat");
        // This runs on every start, so availability can show the pane even when no chat exists.
        verifyChatAvailability();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the polling loop while the fragment is not started. onStart restarts it through
        // refreshStatus when a chat exists.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onDestroy() {
        // Restores the window mode before super, while getActivity is still used here.
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
        super.onDestroy();
    }

    /**
     * Enabling without a chat asks the server for an existing one. With a chat it polls
     * immediately and shows the pane. Disabling stops polling and hides the view.
     */
    public void enableChat(boolean enable) {
        if (enable) {
            if (currentChat == null) {
                checkIfChatAlreadyExist();
            } else {
                getChatStatus();
                showFragment();
            }
        } else {
            handler.removeCallbacks(runnable);
            hideFragment();
        }
    }

    /**
     * Shows the chat pane while an advisor can be reached; without a current chat it is hidden
     * otherwise.
     */
    private void verifyChatAvailability() {
        ChatManager.getSharedInstance().getChatAvailability(new Callback<Boolean>() {
            @Override
            public void success(Boolean available) {
                if (available) {
                    showFragment();
                } else if (currentChat == null) {
                    hideFragment();
                }
            }

            @Override
            public void failure(BREDError error) {
            }
        });
    }

    /**
     * Does nothing before the view exists or when it is already visible.
     */
    public void showFragment() {
        if (getView() != null) {
            if (getView().getVisibility() != View.VISIBLE) {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideFragment() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /**
     * Cancels pending polls first, so no late status callback is scheduled from the old chat, then
     * leaves only the open button visible.
     */
    private void showChatCreationState() {
        handler.removeCallbacks(runnable); // Supprimer les appels de vérification de l'avancement du chat
        mMessageContainer.setVisibility(View.GONE);
        openNewChatButton.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        messageAdapter.clear();
    }

    /**
     * Shows the waiting text as the only row and starts polling. The message container's
     * visibility is left as the caller set it.
     */
    private void showInLoadingChatState() {
        openNewChatButton.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        messageAdapter.setMessage(getResources().getString(R.string.chat_waiting));
        refreshStatus();
    }

    /**
     * Without a chat this falls back to the waiting state. Otherwise the list is reset to a single
     * legal-info row.
     */
    private void showInChatState() {
        mMessageContainer.setVisibility(View.VISIBLE);
        if (currentChat == null) {
            showInLoadingChatState();
            return;
        }
        openNewChatButton.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        String legalInfoText = getResources().getString(R.string.chat_legal_info);
        for (ChatParticipant participant : currentChat.participants) {
            // The first participant whose id is longer than 8 characters is taken as the advisor,
            // and its surname is appended to the legal text. For example, a 9-character id
            // qualifies and an 8-character id does not.
            if (participant.id != null && participant.id.length() > 8) {
                legalInfoText += "\n\n" + getResources().getString(R.string.chat_current_advisor, participant.surname);
                break;
            }
        }
        // Syncs the previous-status field, so a following ONLINE poll does not rebuild this view
        // again.
        currentChatStatus = currentChat.status;
        messageAdapter.setMessage(legalInfoText);
    }

    /**
     * Covers the fragment with a loading view, then asks the server for an already open chat.
     */
    private void checkIfChatAlreadyExist() {
        LoadingView loading = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        ChatManager.getSharedInstance().existChat(new Callback<Chat>() {
            @Override
            public void success(Chat chat) {
                loading.close();
                if (chat != null && chat.id != null) {
                    currentChat = chat;
                    // The status is forced to PENDING, so the first ONLINE poll takes the
                    // PENDING-to-ONLINE path.
                    currentChatStatus = "PENDING";
                    if (currentChat.messageList != null && currentChat.messageList.size() > 0) {
                        showInChatState();
                        // Stored messages go after the legal-info row, and the list scrolls to the
                        // last one.
                        messageAdapter.addMessages(currentChat.messageList);
                        chatListView.invalidate();
                        chatListView.setSelection(messageAdapter.getCount() - 1);
                    } else {
                        showInLoadingChatState();
                    }
                    // The first status poll starts the polling loop and sends the device context
                    // once for this chat.
                    getChatStatus();
                    sendChatContext();
                    showFragment();
                } else {
                    // No usable chat (null or without id) means going back to the creation state
                    // and checking again whether an advisor can be reached.
                    mMessageContainer.setVisibility(View.GONE);
                    currentChat = null;
                    showChatCreationState();
                    verifyChatAvailability();
                }
            }

            @Override
            public void failure(BREDError error) {
                // On failure the messages area stays hidden and no polling is started.
                mMessageContainer.setVisibility(View.GONE);
                loading.close();
            }
        });
    }

    /**
     * Polls the current chat's status and applies it to the view. Only the ONLINE path (through
     * getMessages), the PENDING path and a failure reschedule the poll. Any other status ends the
     * loop.
     */
    private void getChatStatus() {
        if (currentChat != null) {
            ChatManager.getSharedInstance().getChatStatus(currentChat.id, new Callback<Chat>() {
                @Override
                public void success(Chat chat) {
                    // The chat may have been closed while the request was running. In that case
                    // the reply is dropped.
                    if (currentChat == null) {
                        return;
                    }
                    if (chat != null && chat.status != null) {
                        currentChat.status = chat.status;
                        switch (chat.status) {
                            case "ONLINE":
                                // The chat view is rebuilt only on the move from PENDING to
                                // ONLINE, not on every ONLINE poll.
                                if ("PENDING".equals(currentChatStatus)) {
                                    showInChatState();
                                }
                                getMessages();
                                break;
                            // CLOSED shows the closed notice and then resets to the creation state
                            // after 4 seconds. The reset skips the header lookup if the view no
                            // longer exists when the delay ends. CLOSED does not call
                            // refreshStatus, so polling stops here.
                            case "CLOSED":
                                messageAdapter.setStatusMessage(getResources().getString(R.string.chat_closed));
                                mMessageContainer.setVisibility(View.GONE);
                                new Handler().postDelayed(() -> {
                                    currentChat = null;
                                    showChatCreationState();
                                    if (getView() == null) {
                                        return;
                                    }
                                    ViewGroup headerLayout = getView().findViewById(R.id.headerLayout);
                                    headerLayout.getHeight();
                                    chatTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.picto_arrow_down, 0);
                                }, 4000);
                                break;
                            case "PENDING":
                                messageAdapter.setMessage(getResources().getString(R.string.chat_waiting_advisor));
                                refreshStatus();
                                break;
                        }
                        // Saved after the switch, so the ONLINE case above compares against the
                        // previous value.
                        currentChatStatus = chat.status;
                    } else {
                        // A reply without a status is treated as the chat no longer existing.
                        currentChat = null;
                        showChatCreationState();
                    }
                }

                @Override
                public void failure(BREDError error) {
                    // A failed poll is retried after the usual delay.
                    refreshStatus();
                }
            });
        }
    }

    /**
     * Creates a new chat session under a loading overlay. On success it hides the open button and
     * polls immediately, which starts the loop and renders the chat state.
     */
    private void openNewChat() {
        LoadingView loading = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        ChatManager.getSharedInstance().createChat(new Callback<Chat>() {
            @Override
            public void success(Chat chat) {
                loading.close();
                // A null chat only closes the overlay, leaving the open button in place.
                if (chat != null) {
                    currentChat = chat;
                    openNewChatButton.setVisibility(View.GONE);
                    getChatStatus();
                    sendChatContext();
                }
            }

            @Override
            public void failure(BREDError error) {
                loading.close();
                // Errors go to the hosting activity's error manager, which requires the host to be
                // of that activity type.
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * The overlay is added before the id check, so the else branch must close it too.
     */
    private void closeCurrentChat() {
        LoadingView loading = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // A successful close resets to the creation state right away, without the four-second
        // closed notice used when polling sees CLOSED.
        if (currentChat != null && currentChat.id != null) {
            ChatManager.getSharedInstance().closeChat(currentChat.id, new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                    loading.close();
                    currentChat = null;
                    showChatCreationState();
                    mMessageContainer.setVisibility(View.GONE);
                }

                @Override
                public void failure(BREDError error) {
                    loading.close();
                    if (getActivity() != null) {
                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } else {
            loading.close();
        }
    }

    private void getMessages() {
        // Fetches a page of messages and appends only those newer than the last one listed. The
        // poll is rescheduled in every outcome.
        ChatManager.getSharedInstance().getChatMessages(currentChat.id, 0, 50, new Callback<List<ChatMessage>>() {
            @Override
            public void success(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0) {
                    ArrayList<ChatMessage> newMessageList = new ArrayList<>();
                    ChatMessage lastMessage = messageAdapter.getLastMessage();
                    if (lastMessage == null) {
                        newMessageList.addAll(chatMessages);
                    } else {
                        // Get all new messages
                        for (int i = chatMessages.size() - 1; i >= 0;i--) {
                            if (chatMessages.get(i).id == null ||  chatMessages.get(i).id.equalsIgnoreCase(lastMessage.id)) {
                                break;
                            }
                            newMessageList.add(0, chatMessages.get(i));
                        }
                    }
                    if (newMessageList.size() > 0) {
                        // Measured before appending. Auto-scroll happens only if the user was
                        // already at the bottom, so reading older messages is not interrupted.
                        boolean firstReached = chatListView.getLastVisiblePosition() == messageAdapter.getCount() - 1;
                        messageAdapter.addMessages(newMessageList);
                        chatListView.invalidate();
                        if (firstReached) {
                            chatListView.setSelection(messageAdapter.getCount() - 1);
                        }
                        // New messages are counted in the badge only while the pane is closed.
                        if (!chatPaneOpen) {
                            newMessagesCount += newMessageList.size();
                            showCountIndication();
                        }
                    }
                }
                refreshStatus();
            }

            @Override
            public void failure(BREDError error) {
                refreshStatus();
            }
        });
    }

    /**
     * Same new-message selection as getMessages, but for a list already in hand. When silent is
     * true the badge is left unchanged, which suits replaying stored messages.
     */
    private void addNewMessages(List<ChatMessage> chatMessages, boolean silent) {
        ArrayList<ChatMessage> newMessageList = new ArrayList<>();
        ChatMessage lastMessage = messageAdapter.getLastMessage();
        if (lastMessage == null) {
            newMessageList.addAll(chatMessages);
        } else {
            // Get all new messages
            for (int i = chatMessages.size() - 1; i >= 0;i--) {
                if (chatMessages.get(i).id == null ||  chatMessages.get(i).id.equalsIgnoreCase(lastMessage.id)) {
                    break;
                }
                newMessageList.add(0, chatMessages.get(i));
            }
        }
        if (newMessageList.size() > 0) {
            boolean firstReached = chatListView.getLastVisiblePosition() == messageAdapter.getCount() - 1;
            messageAdapter.addMessages(newMessageList);
            chatListView.invalidate();
            if (firstReached) {
                chatListView.setSelection(messageAdapter.getCount() - 1);
            }
            if (!chatPaneOpen && !silent) {
                newMessagesCount += newMessageList.size();
                showCountIndication();
            }
        }
    }

    /**
     * Reports the client platform for the current chat. Its outcome is ignored.
     */
    private void sendChatContext() {
        ChatManager.getSharedInstance().sendChatContext(currentChat.id, "Android", new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {

            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Sends the typed text unless it is empty or there is no chat id. Whitespace-only text is
     * still sent.
     */
    private void sendMessage() {
        String text = messageEditText.getText().toString();
        if (currentChat != null && currentChat.id != null && !"".equalsIgnoreCase(text)) {
            LoadingView loading = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            ChatManager.getSharedInstance().sendChatMessage(currentChat.id, text, new Callback<Chat>() {
                @Override
                public void success(Chat chat) {
                    loading.close();
                    messageEditText.setText("");
                    // Cancelling the pending poll before polling at once shows the sent message
                    // without waiting ten seconds, and keeps a second polling chain from running
                    // next to the first.
                    handler.removeCallbacks(runnable);
                    getChatStatus();
                    hideSoftKeyboard();
                }

                @Override
                public void failure(BREDError error) {
                    loading.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    /**
     * Schedules the next poll only while the fragment is visible. Otherwise the polling chain ends
     * here until something calls getChatStatus again.
     */
    private void refreshStatus() {
        if (isVisible()) {
            handler.postDelayed(runnable, 10000);
        }
    }

    /**
     * Animates the fragment's layout height to newHeight over 300 ms. Each frame writes the value
     * into its layout params, and frames are skipped once the view is gone.
     */
    private void changeHeight(final int newHeight) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(getView().getHeight(), newHeight);
        ValueAnimator.AnimatorUpdateListener updatelistener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (getView() != null) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = getView().getLayoutParams();
                    layoutParams.height = val;
                    getView().setLayoutParams(layoutParams);
                }
            }
        };
        valueAnimator.addUpdateListener(updatelistener);
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private void showCountIndication() {
        // Concatenating with an empty string turns the count into text for the badge.
        messageBadgeCount.setText("" + newMessagesCount);
        messageBadgeCount.setVisibility(View.VISIBLE);
    }

    private void hideCountIndication() {
        messageBadgeCount.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard through the focused view's window token and then clears focus. Nothing
     * happens when no view has focus.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
        }
    }

}
