/*
 * Single-choice combo field made of a title, a text showing the chosen string, and an action
 * button that opens a PickerDialogFragment listing the strings. Values and selection come either
 * from setValues and setSelectedIndex or from a BUICombo through setComponent, and XML attributes
 * supply the default field and picker titles. Every change goes through refreshDisplay, which
 * rebuilds the title, the accessibility text and the shown value from comboTitle, values and
 * selectedIndex. A pick in the dialog updates selectedIndex, redraws, then notifies the
 * ComboListener.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.ComboListener;

import java.util.ArrayList;

public class BREDCompoundCombo extends BREDCompoundView {

  private BUICombo component;

  public AppCompatTextView comboButton;
  public AppCompatButton comboButtonAction;

  private TextView titleTextView;

  private ArrayList<String> values;
  /**
   * Position in values of the chosen entry, where -1 means nothing is chosen; indexes outside
   * 0..size-1 are tolerated and shown as empty text.
   */
  private int selectedIndex = -1;

  private String comboTitle;
  private String pickerTitle;

  private ComboListener listener;

  public BREDCompoundCombo(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }
  @Override
  public String getKey() {
    return null;
  }

  private void init(AttributeSet attrs) {
    LinearLayout.inflate(getContext(), R.layout.view_compound_combo, this);

    titleTextView = findViewById(R.id.titleTextView);
    comboButton = findViewById(R.id.comboButton);
    comboButtonAction = findViewById(R.id.comboButtonAction);
    comboButtonAction.setOnClickListener(view -> showPicker());

    if (attrs != null) {
      // Styleable index 0 is read as the field title and index 1 as the picker dialog title;
      // recycling in finally releases the TypedArray even if reading throws.
      TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundCombo, 0, 0);
      try {
        comboTitle = a.getString(0);
        pickerTitle = a.getString(1);
      } finally {
        a.recycle();
      }
    }

    if (attrs != null || component != null ) refreshDisplay();
  }

  public void refreshDisplay() {
    // With a non-empty title, the title row is shown and used as the content description, and an
    // accessibility announcement is made that includes the selected value when getCompoundValue
    // returns one. Otherwise the title row is hidden and only the action button's description is
    // set.
    if (comboTitle != null && ! comboTitle.isEmpty()) {
      titleTextView.setVisibility(VISIBLE);
      titleTextView.setText(comboTitle);
      titleTextView.setContentDescription(comboTitle);
      comboButtonAction.setContentDescription(comboTitle);
      if (getCompoundValue() != null) {
        comboButtonAction.announceForAccessibility(comboTitle + " choisit : " + getCompoundValue());
      } else {
        comboButtonAction.announceForAccessibility("Choisir " + comboTitle);
      }
    } else {
      if (getCompoundValue() != null) {
        BREDUtils.setContentDescription(comboButtonAction, comboTitle + " choisit : " + getCompoundValue());
      } else {
        BREDUtils.setContentDescription(comboButtonAction, "Choisir " + comboTitle);
      }
      titleTextView.setVisibility(GONE);
    }

    // Example: with values [A, B], selectedIndex 1 shows B, while 2 or -1 clears the text.
    if (values != null && selectedIndex >= 0 && selectedIndex < values.size()) {
      comboButton.setText(values.get(selectedIndex));
    } else {
      comboButton.setText("");
    }
  }

  public void setComboListener(ComboListener listener) {
    this.listener = listener;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * The index is stored without a range check. refreshDisplay runs only once init has bound the
   * views, and its bounds test keeps an out-of-range index from throwing.
   */
  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;

    invalidate();
    requestLayout();

    if (titleTextView != null && comboButton != null) refreshDisplay();
  }

  public ArrayList<String> getValues() {
    return values;
  }

  /**
   * Any non-empty list preselects its first entry, and null or empty resets the selection to -1.
   * The caller's list object itself is kept, so later changes to it show up here.
   */
  public void setValues(ArrayList<String> values) {
    this.values = values;
    if (values != null && values.size() == 1) {
      selectedIndex = 0;
    } else if (values != null && values.size() > 1) {
      selectedIndex = 0;
    } else {
      selectedIndex = -1;
    }

    refreshDisplay();

    invalidate();
    requestLayout();
  }

  @Override
  public void setComponent(BREDUIComponent component) {
    if (!(component instanceof BUICombo)) return;
    this.component = (BUICombo) component;

    // A null label or comboLabel keeps the titles read from XML. The list and index are taken from
    // the model as they are, except that a single-entry list forces index 0.
    if (this.component.label != null) comboTitle = this.component.label;
    if (this.component.comboLabel != null) pickerTitle = this.component.comboLabel;
    values = this.component.sourceValues;
    selectedIndex = this.component.selectedIndex;

    if (values != null && values.size() == 1) {
      selectedIndex = 0;
    }
    refreshDisplay();
  }

  @Override
  public BREDUIComponent getComponent() {
    return component;
  }

  @Override
  public String getCompoundValue() {
    // Returns null for a missing list, an empty list or an index outside the list, so null means
    // nothing is selected.
    if (values == null || values.isEmpty() || selectedIndex >= values.size() || selectedIndex <= -1) return null;
    return values.get(selectedIndex);
  }

  /**
   * Does nothing when there is no list. The dialog gets the title and strings through its
   * arguments Bundle and returns the tapped index. It is shown through the support FragmentManager
   * of App's current activity, which must be a FragmentActivity for the cast to succeed.
   */
  private void showPicker() {
    if (values == null) return;

    PickerDialogFragment alertDialogFragment = new PickerDialogFragment();
    Bundle args = new Bundle();
    args.putString(PickerDialogFragment.KEY_TITLE, pickerTitle);
    args.putStringArrayList(PickerDialogFragment.KEY_DATA, values);
    alertDialogFragment.setArguments(args);
    alertDialogFragment.setPickerDialogListener((index) -> {
      selectedIndex = index;
      refreshDisplay();
      if (listener != null) listener.onChangeItemSelection(selectedIndex);
    });

    FragmentManager fm = ((FragmentActivity) App.getSharedInstance().getCurrentActivity()).getSupportFragmentManager();
    alertDialogFragment.show(fm, "fragment_dialog_picker");
  }
}
