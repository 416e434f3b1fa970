/*
 * Wraps the chat API client and keeps one chat in a process-wide singleton so screens can share
 * it. Responses are parsed with Gson into Chat and ChatMessage models. createChat and existChat
 * cache the chat only when it has an id. getChatStatus and getChatMessages then update that cached
 * chat in place. closeChat and clearData drop it, and any API failure is forwarded unchanged to
 * the caller's callback.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.ChatApiClient;
import fr.galsavio.fr.data.models.Chat;
import fr.galsavio.fr.data.models.ChatMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatManager {

    /**
     * Created lazily by getSharedInstance, so it stays null until first use.
     */
    private static ChatManager sharedInstance = null;
    /**
     * Null until createChat or existChat parse a chat with a non-null id; getChatStatus and
     * getChatMessages update it, and closeChat or clearData reset it.
     */
    private Chat currentChat;

    public static ChatManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ChatManager();
        }
        return sharedInstance;
    }

    /**
     * After this, the next existChat goes back to the server instead of answering from the cache.
     */
    public void clearData() {
        currentChat = null;
    }

    /**
     * Any success value that is not a Boolean, including null, is reported as false, so callers
     * see true only when the server really returns Boolean true.
     */
    public void getChatAvailability(final Callback<Boolean> callback) {
        ChatApiClient.getChatAvailability(new Callback<Object>() {
            @Override
            public void success(Object result) {
                if (result != null && result instanceof Boolean) {
                    callback.success((Boolean) result);
                } else {
                    callback.success(false);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The parsed chat goes to the callback even without an id; only a chat with an id becomes the
     * cached chat.
     */
    public void createChat(final Callback<Chat> callback) {
        ChatApiClient.createChat(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject) {
                Gson gson = new Gson();
                Type type = new TypeToken<Chat>() {
                }.getType();

                Chat chat = gson.fromJson(jsonObject.toString(), type);

                if (chat != null && chat.id != null) {
                    currentChat = chat;
                }

                callback.success(chat);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * When a chat is cached, the callback runs at once on the calling thread and no request is
     * sent.
     */
    public void existChat(final Callback<Chat> callback) {
        if (currentChat != null) {
            callback.success(currentChat);
        } else {
            ChatApiClient.existChat(new Callback<JSONObject>() {
                @Override
                public void success(JSONObject jsonObject) {
                    // A missing body or a chat without an id is reported as success(null), meaning
                    // "no open chat" rather than a failure.
                    if (jsonObject != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<Chat>() {
                        }.getType();

                        Chat chat = gson.fromJson(jsonObject.toString(), type);

                        if (chat != null && chat.id != null) {
                            currentChat = chat;
                            callback.success(chat);
                        } else {
                            callback.success(null);
                        }
                    } else {
                        callback.success(null);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Only the status field of the response is copied onto the cached chat, and the callback
     * receives the cached chat (null if none is cached), not the freshly parsed object.
     */
    public void getChatStatus(final String chatId, final Callback<Chat> callback) {
        ChatApiClient.getChatStatus(chatId, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject) {
                Gson gson = new Gson();
                Type type = new TypeToken<Chat>() {
                }.getType();

                Chat chat = gson.fromJson(jsonObject.toString(), type);

                if (currentChat != null) {
                    currentChat.status = chat.status;
                }

                callback.success(currentChat);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fetches a page of messages and appends the unseen ones to the cached chat. Example: the
     * cache holds [a,b,c] and the reversed page is [b,c,d,e]. The backward walk takes e, then d,
     * and stops at c, whose id matches the last cached message. The cache becomes [a,b,c,d,e], and
     * the callback receives that whole list.
     */
    public void getChatMessages(String chatId, int from, int size, final Callback<List<ChatMessage>> callback) {
        ChatApiClient.getChatMessages(chatId, from, size, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray jsonArray) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<ChatMessage>>() {
                }.getType();

                List<ChatMessage> list = gson.fromJson(jsonArray.toString(), type);
                // Reverses the page so the element the server sent first ends up last.
                Collections.reverse(list);

                List<ChatMessage> result = list;

                // With an empty page or no cached chat, the reversed page itself is returned and
                // nothing is stored.
                if (result.size() > 0 && currentChat != null) {

                    if (currentChat.messageList == null) {
                        currentChat.messageList = new ArrayList<>();
                    }

                    if (currentChat.messageList.size() == 0) {
                        currentChat.messageList.addAll(list);
                    } else {

                        // The last stored message is the anchor: only page messages after its id
                        // count as new.
                        ChatMessage lastMessage = currentChat.messageList.get(currentChat.messageList.size() - 1);
                        List<ChatMessage> newList = new ArrayList<>();

                        for (int i = list.size() - 1; i >= 0; i--) {
                            ChatMessage message = list.get(i);
                            // The id comparison ignores case. A message with a null id also ends
                            // the walk, so messages before it in the walk are not added.
                            if (message.id == null || message.id.equalsIgnoreCase(lastMessage.id)) {
                                break;
                            } else {
                                // Inserting at index 0 while walking backwards keeps newList in
                                // the page's order.
                                newList.add(0, message);
                            }
                        }

                        currentChat.messageList.addAll(newList);
                    }
                    // Callers get the full accumulated history, not just the page that was
                    // fetched.
                    result = currentChat.messageList;
                }
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Reports true on any success, whatever Boolean the server returned.
     */
    public void sendChatContext(String id, String context, final Callback<Boolean> callback) {
        ChatApiClient.sendChatContext(id, context, new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The returned chat is passed straight through and does not replace the cached chat.
     */
    public void sendChatMessage(String id, String message, final Callback<Chat> callback) {
        ChatApiClient.sendChatMessage(id, message, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject) {
                Gson gson = new Gson();
                Type type = new TypeToken<Chat>() {
                }.getType();

                Chat chat = gson.fromJson(jsonObject.toString(), type);
                callback.success(chat);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void closeChat(String id, final Callback<Boolean> callback) {
        ChatApiClient.closeChat(id, new Callback<Object>() {
            @Override
            public void success(Object o) {
                callback.success(true);
                // The cache is cleared after the callback returns, so code in the callback still
                // sees the closed chat through existChat.
                currentChat = null;
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

}
