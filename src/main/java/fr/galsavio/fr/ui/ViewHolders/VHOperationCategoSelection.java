/*
 * Renders one category in the category picker: its name, a colored pictogram, and a list of
 * sub-category rows that can be shown or hidden. bind fills the header, copies the parent's picto
 * and color onto every sub-category, then rebuilds the container with one inflated row per
 * sub-category. Each of those rows reports the parent and itself to the listener when tapped. The
 * row's own click depends on the categorization setting from UserManager: in detailed mode with a
 * sub-list it toggles the sub-list, and otherwise, unless categorization is disabled, it reports
 * the category alone.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.ui.fragments.Operations.OperationCategoSelectionInterface;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.utils.FontManager;

public class VHOperationCategoSelection extends RecyclerView.ViewHolder {

	public View mView;
	private BredAppCompatTextView pictoPopup;
	private AppCompatTextView categoSelectorPopup;
	private LinearLayout sousCategoContainer;
	private OperationCategoSelectionInterface mListener;
	private Activity mContext;

	public VHOperationCategoSelection(View view, OperationCategoSelectionInterface listener, final Activity context) {
		super(view);
		mView = view;
		pictoPopup = view.findViewById(R.id.pictoPopup);
		categoSelectorPopup = view.findViewById(R.id.categoSelectorPopup);
		sousCategoContainer = view.findViewById(R.id.sousCategoContainer);

		mContext = context;
		mListener = listener;
	}

	public void bind(final OperationCategory operationCategory) {

		if (operationCategory == null) Log.e("CATEGO_DEBUG", " 1 [VHOperationCategoSelection] operationCategory IS NULL");

		// title
		if (operationCategory != null) {
			if (operationCategory.categorie != null) {
				categoSelectorPopup.setText(operationCategory.categorie);
			}

			if (operationCategory.color != null) {
				// Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
				// IllegalArgumentException for a format it does not know.
				int intColor = Color.parseColor(operationCategory.color);
				pictoPopup.setTextColor(intColor);
			}

			// picto
			String picto = operationCategory.picto;
			if (picto != null) {
				// The pictogram is drawn by FontManager on the same view that was just given the
				// category color.
				FontManager.setFontBred2ttf(pictoPopup,mContext, picto);
			}
		}

		if (sousCategoContainer != null) {
			// Clearing first matters because holders are reused; without it, rows from a
			// previously bound category would remain alongside the new ones.
			sousCategoContainer.removeAllViews();
			if (operationCategory.sousCategories != null && !operationCategory.sousCategories.isEmpty()) {

				// sub-categories inherit the parent's picto and color
				for (OperationCategory subCategory : operationCategory.sousCategories) {
					// This writes into the shared model objects, so the sub-categories later
					// passed to the listener carry the parent's picto and color.
					subCategory.picto = operationCategory.picto;
					subCategory.color = operationCategory.color;
				}

				for (final OperationCategory so : operationCategory.sousCategories) {
					final View sousCategoView = View.inflate(mContext, R.layout.operation_souscatego_selection_item, null);
					final View sousCategoLine = sousCategoView.findViewById(R.id.sousCategoLine);
					final TextView sousCategoTitle = sousCategoView.findViewById(R.id.sousCategoTitle);
					if (operationCategory.color != null) {
						sousCategoLine.setBackgroundColor(Color.parseColor(operationCategory.color));
					}
					sousCategoTitle.setText(so.categorie);

					// Each lambda captures its own loop variable, so every row reports its own
					// sub-category together with the parent.
					sousCategoView.setOnClickListener(v -> {
						if (mListener != null)
							mListener.categoSelected(operationCategory, so);
					});

					sousCategoContainer.addView(sousCategoView);
				}
			}
		}
		if (operationCategory == null) Log.e("CATEGO_DEBUG", " 2 [VHOperationCategoSelection] operationCategory IS NULL");

		mView.setOnClickListener(v -> {

			// In detailed mode, a non-null sub-list, even an empty one, makes the tap toggle the
			// container's visibility instead of selecting the category.
			if (UserManager.getCatego() == UserManager.CATEGO_DETAILED && operationCategory.sousCategories != null) {
				if (sousCategoContainer.getVisibility() == View.VISIBLE) {
					sousCategoContainer.setVisibility(View.GONE);
				} else {
					sousCategoContainer.setVisibility(View.VISIBLE);
				}

			} else if (UserManager.getCatego() != UserManager.CATEGO_DESACTIVED) {
				// This uses the same callback as the sub-category rows, with null in the
				// sub-category position.
				if (mListener != null)
					mListener.categoSelected(operationCategory, null);
			}
		});
	}
}
