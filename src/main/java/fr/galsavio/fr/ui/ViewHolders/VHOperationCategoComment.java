/*
 * Shows an operation's comment in an editable field and sends an edited comment to the server when
 * the keyboard's done action fires. The constructor looks up the text field and the loading
 * indicator in the row view, and bind fills the field from the operation and installs the editor
 * listener. Non-empty text triggers AccountManager.commentOperation, with the loading view shown
 * during the request and hidden in both callbacks. The operation's local comment is replaced only
 * after the server reports success, and a failure shows an error dialog instead.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

/**
 * Used to display the operation's comment
 */

public class VHOperationCategoComment extends RecyclerView.ViewHolder {

    public AppCompatEditText commentary;
    public LoadingView loadingViewComment;
    public Activity mContext;

    public VHOperationCategoComment(View view, Activity context) {
        super(view);
        commentary = view.findViewById(R.id.commentary);
        loadingViewComment = view.findViewById(R.id.loadingViewComment);
        mContext = context;
    }

    public void bind(OperationItem item) {

        // When the operation has no comment, setText is skipped, so the field keeps whatever text
        // it already held.
        if (commentary != null && item != null && item.getOperation() != null && item.getOperation().commentaire != null) {
            commentary.setText(item.getOperation().commentaire);
        }

        commentary.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_MASK_ACTION || actionId == EditorInfo.IME_ACTION_DONE) {

                // Only exactly empty text is rejected here, with a dialog and no request; a field
                // holding only spaces still goes on to the request.
                if ("".equalsIgnoreCase(commentary.getText().toString())) {
                    AlertDialogBuilder.createSimpleAlertDialog(mContext,
                            "Échec de la demande",
                            "Vous ne pouvez pas créer de commentaire vide",
                            null);
                    // Returning false means the action is not consumed, so the editor's default
                    // handling still runs.
                    return false;
                }

                // The text is captured once, so the value stored on success is the one that was
                // sent, even if the field is edited while the request runs.
                final String newComment = commentary.getText().toString();

                if (loadingViewComment != null)
                    loadingViewComment.setVisibility(View.VISIBLE);

                new AccountManager().commentOperation(item.getOperation().id,
                        newComment,
                        new Callback<Boolean>() {
                            @Override
                            public void success(Boolean checkResponse) {

                                VHOperationCategoComment.this.commentary.clearFocus();
                                if (loadingViewComment != null)
                                    loadingViewComment.setVisibility(View.GONE);

                                // The local model changes only after the server accepts, so a
                                // failed request leaves the previous comment on the item.
                                item.getOperation().commentaire = newComment;
                            }

                            @Override
                            public void failure(BREDError bredError) {
                                if (loadingViewComment != null)
                                    loadingViewComment.setVisibility(View.GONE);

                                AlertDialogBuilder.errorDialog(bredError, mContext);
                            }
                        });
            }
            return false;
        });
    }
}
