/*
 * Base for operation list rows; type holds an OperationItemType ordinal or a raw int.
 */
package fr.galsavio.fr.ui.adapters.items;

public class OperationAbstractItem {

    public int type;

    public OperationAbstractItem(OperationItemType type) {
        this.type = type.ordinal();
    }

    public OperationAbstractItem(int type) {
        this.type = type;
    }
}
