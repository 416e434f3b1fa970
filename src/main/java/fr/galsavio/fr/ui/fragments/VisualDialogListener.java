/*
 * Button callbacks that the visual account dialogs invoke on their listener.
 */
package fr.galsavio.fr.ui.fragments;

public interface VisualDialogListener
{
    public void success();

    public void cancelQuickView();

    public void nextView();
}
