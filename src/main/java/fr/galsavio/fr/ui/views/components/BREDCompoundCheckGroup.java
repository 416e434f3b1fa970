/*
 * Shows up to four radio buttons labelled from a BUICheckGroup's selectable values, and reports
 * which one is checked. init inflates the layout and binds the buttons at construction.
 * setComponent then stores the model and fills the labels through refreshDisplay. The selection is
 * read back by position through getSelectedIndex, not through getCompoundValue.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICheckGroup;

import java.util.List;

public class BREDCompoundCheckGroup extends BREDCompoundView {

  private BUICheckGroup component;

  public RadioButton radioButton1;
  public RadioButton radioButton2;
  public RadioButton radioButton3;
  public RadioButton radioButton4;

  public BREDCompoundCheckGroup(Context context) {
    super(context);
    init();
  }
  public BREDCompoundCheckGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public Object getCompoundValue() {
    return null;
  }

  private void init() {
    LinearLayout.inflate(getContext(), R.layout.view_compound_check_group, this);

    radioButton1 = findViewById(R.id.radioButton1);
    radioButton2 = findViewById(R.id.radioButton2);
    radioButton3 = findViewById(R.id.radioButton3);
    radioButton4 = findViewById(R.id.radioButton4);

    if (component != null) refreshDisplay();
  }

  /**
   * Chooses a branch by list size. Four or more items fill all buttons and ignore any extra items;
   * three items hide the fourth button; two items hide the third and fourth. With fewer than two
   * items nothing is changed, so the buttons keep their earlier text and visibility.
   */
  private void refreshDisplay() {
    List<String> items = component.getSelectableValues();
    if (items.size() >= 4) {
      radioButton1.setText(items.get(0));
      radioButton2.setText(items.get(1));
      radioButton3.setText(items.get(2));
      radioButton4.setText(items.get(3));
      radioButton3.setVisibility(VISIBLE);
      radioButton4.setVisibility(VISIBLE);
    } else if (items.size() >= 3) {
      radioButton1.setText(items.get(0));
      radioButton2.setText(items.get(1));
      radioButton3.setText(items.get(2));
      radioButton3.setVisibility(VISIBLE);
      radioButton4.setVisibility(GONE);
    } else if (items.size() >= 2) {
      radioButton1.setText(items.get(0));
      radioButton2.setText(items.get(1));
      radioButton3.setVisibility(GONE);
      radioButton4.setVisibility(GONE);
    }
  }

  @Override
  public void setComponent(BREDUIComponent component) {
    // A component of any other type is ignored, which leaves the previous model and labels in
    // place.
    if(!(component instanceof BUICheckGroup)) return;
    this.component = (BUICheckGroup) component;

    refreshDisplay();
  }

  @Override
  public BREDUIComponent getComponent() {
    return component;
  }

  /**
   * Checks the buttons in order and returns the position of the first checked one, 0 to 3, or -1
   * if none is checked. A button hidden by refreshDisplay still counts if it is checked.
   */
  public int getSelectedIndex() {
    if (radioButton1.isChecked()) return 0;
    if (radioButton2.isChecked()) return 1;
    if (radioButton3.isChecked()) return 2;
    if (radioButton4.isChecked()) return 3;
    return -1;
  }
}
