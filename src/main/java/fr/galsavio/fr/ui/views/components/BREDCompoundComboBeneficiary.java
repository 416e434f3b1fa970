/*
 * Combo field that shows a list of display titles but returns the matching object from a parallel
 * list of values. It reuses the plain combo layout and styleable, and its picker dialog lists the
 * titles. The chosen position indexes both lists, so getCompoundValue returns the value object at
 * the position whose title was shown. Data arrives through setValues or from a BUICombo, whose
 * sourceValues become the titles. Each change ends in refreshDisplay, and a dialog pick also
 * notifies the ComboListener.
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
import fr.galsavio.fr.utils.ComboListener;

import java.util.ArrayList;

public class BREDCompoundComboBeneficiary extends BREDCompoundView {

  private BUICombo component;

  public AppCompatTextView comboButton;
  public AppCompatButton comboButtonAction;
  private TextView titleTextView;

  /**
   * Position i in titles labels position i in values; the same selectedIndex reads both lists.
   */
  private ArrayList<String> titles = new ArrayList<String>();
  private ArrayList<Object> values = new ArrayList<Object>();
  private int selectedIndex = -1;

  private String comboTitle;
  private String pickerTitle;

  private ComboListener listener;

  public BREDCompoundComboBeneficiary(Context context, AttributeSet attrs) {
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
    // Shows the title row only for a non-null, non-empty title; this view sets no accessibility
    // description or announcement.
    if (comboTitle != null && !"".equalsIgnoreCase(comboTitle)) {
      titleTextView.setVisibility(VISIBLE);
      titleTextView.setText(comboTitle);
    } else {
      titleTextView.setVisibility(GONE);
    }

    // Both lists are bounds-checked because the text comes from titles while values decides which
    // selections are valid. Example: with 3 values, 2 titles and index 2, the text is empty.
    if (values != null && selectedIndex >= 0 && selectedIndex < values.size() && selectedIndex < titles.size()) {
      comboButton.setText(titles.get(selectedIndex));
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

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;

    invalidate();
    requestLayout();

    if (titleTextView != null && comboButton != null) refreshDisplay();
  }

  public ArrayList<Object> getValues() {
    return values;
  }

  /**
   * Empties the current lists and adds the given entries into them instead of replacing the
   * references. It then clears the selection to -1, so nothing shows until the user picks or
   * setSelectedIndex is called.
   */
  public void setValues(ArrayList<String> titles, ArrayList values) {
    if (this.titles != null) this.titles.clear();
    if (this.values != null) this.values.clear();
    if (this.titles != null) this.titles.addAll(titles);
    if (this.values != null) this.values.addAll(values);

    selectedIndex = -1;

    refreshDisplay();

    invalidate();
    requestLayout();
  }

  /**
   * Replaces only values, not titles, and preselects index 0 for any non-empty list. The shown
   * text then depends on titles already holding an entry at that position.
   */
  public void setValues(ArrayList<Object> values) {
    this.values = values;

    if (values != null && values.size() == 1) {
      selectedIndex = 0;
    }
    else if (values != null && values.size() > 1) {
      selectedIndex = 0;
    }
    else {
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

    if (this.component.label != null) comboTitle = this.component.label;
    if (this.component.comboLabel != null) pickerTitle = this.component.comboLabel;
    // The model's sourceValues become the display titles and values stay as they were. The
    // single-entry check below looks at values, so forcing index 0 needs a one-element values
    // list.
    titles = this.component.sourceValues;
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
  public Object getCompoundValue() {
    // Returns the value object rather than its title, or null when no valid position is selected.
    if (values == null || values.isEmpty() || selectedIndex >= values.size() || selectedIndex <= -1) return null;
    return values.get(selectedIndex);
  }

  /**
   * Opens only when values is non-null. The dialog lists titles, and the index it returns is
   * stored and applied to both lists.
   */
  private void showPicker() {
    if (values == null) return;

    PickerDialogFragment alertDialogFragment = new PickerDialogFragment();
    Bundle args = new Bundle();
    args.putString(PickerDialogFragment.KEY_TITLE, pickerTitle);
    args.putStringArrayList(PickerDialogFragment.KEY_DATA, titles);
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
