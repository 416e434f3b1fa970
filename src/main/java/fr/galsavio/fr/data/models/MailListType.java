/*
 * Lists four mailbox views, each with an int value equal to its position. getCount returns 4 by
 * counting values(), which builds a new array on each call.
 */
package fr.galsavio.fr.data.models;

public enum MailListType {
    RECEIVED (0),
    SEND (1),
    TRASH (2),
    FOLDER (3);
    public final int value;
    MailListType(int value) {
        this.value = value;
    }
    public static int getCount() {
        return MailListType.values().length;
    }
}
