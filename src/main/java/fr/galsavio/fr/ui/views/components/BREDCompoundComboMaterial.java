/*
 * Material-style combo that opens a ListPopupWindow of titles anchored to a container, shows the
 * chosen title with a status glyph, and returns the matching object from a parallel values list.
 * init builds the popup and click handlers, setValues or setComponent fill the lists, and
 * refreshDisplay rebuilds the adapter and the shown text. A tap on the container fires
 * onComboClicked, then closes the popup or asks displayComboList to open it. The popup opens only
 * after a short delay, and only when an activity was given with setActivity and both display flags
 * are true. Picking an item stores its position, fires onChangeItemSelection and closes the popup.
 */
package fr.galsavio.fr.ui.views.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;

import java.util.ArrayList;

public class BREDCompoundComboMaterial extends BREDCompoundView {

  /**
   * Local callback type with a click callback besides the selection callback; it is distinct from
   * the ComboListener imported by the other combo views.
   */
  public interface ComboListener {
    public void onComboClicked();
    public void onChangeItemSelection(int position);
  }

  private BUICombo component;
  private LinearLayout comboContainer;
  private BredAppCompatTextViewV5Light circleButton;
  private AppCompatTextView textSelection;
  private AppCompatTextView mTitle;
  private ArrayList<String> titles = new ArrayList<String>();
  private ArrayList<Object> values = new ArrayList<Object>();
  private int selectedIndex = -1;
  private String comboTitle;
  private ComboListener listener;
  private ListPopupWindow listPopup;
  private ArrayAdapter<String> adapterCompoundCombo;
  private Activity mActivity = null;
  /**
   * displayComboList shows the popup only when both flags are true, and both start as true.
   */
  private boolean display = true;
  private boolean isListPopupDisplay = true;

  public BREDCompoundComboMaterial(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public void setTypeDisplay(boolean isListPopupDisplay) {
    this.isListPopupDisplay = isListPopupDisplay;
  }

  public void setDisplay(boolean display) {
    this.display = display;
  }

  public void setActivity(Activity mActivity) {
    this.mActivity = mActivity;
  }

  /**
   * Gives titles a fresh list, copies the given titles into it, empties values and adds the given
   * objects, then clears the selection. If the popup exists, the adapter is rebuilt on the new
   * titles and the text and glyph are reset before refreshDisplay.
   */
  public void setValues(ArrayList<String> titles, ArrayList values) {


    if (this.titles != null) this.titles = new ArrayList<String>();
    if (this.values != null) this.values.clear();
    if (this.titles != null) this.titles.addAll(titles);
    if (this.values != null) this.values.addAll(values);

    selectedIndex = -1;

    if(listPopup !=null){
      adapterCompoundCombo = new ArrayAdapter<String>(getContext(), R.layout.item_meeting_motivation, this.titles);
      listPopup.setAdapter(adapterCompoundCombo);
      if (textSelection != null) {
        textSelection.setText(null);
      }
      circleButton.setText("\uF111");
    }
    refreshDisplay();

    invalidate();
    requestLayout();
  }

  /**
   * Replaces only titles and preselects the first one when the list is non-empty. Because
   * refreshDisplay also bounds-checks values, that title shows only if values is non-empty too.
   */
  public void setTitles(ArrayList<String> titles) {
    this.titles = titles;

    if (titles != null && titles.size() > 0) {
      selectedIndex = 0;
    } else {
      selectedIndex = -1;
    }

    refreshDisplay();

    invalidate();
    requestLayout();
  }

  public void hidePopup() {
    if (listPopup != null) {
      listPopup.dismiss();
    }
  }

  private void init(AttributeSet attrs) {
    LinearLayout.inflate(getContext(), R.layout.view_compound_combo_material, this);


    comboContainer = findViewById(R.id.comboContainer);
    circleButton = findViewById(R.id.circleButton);
    mTitle = findViewById(R.id.title);
    textSelection = findViewById(R.id.textSelection);

    // The popup is anchored to the container and is modal, so it receives all touch and key input
    // while open.
    listPopup = new ListPopupWindow(getContext(), null, R.attr.listPopupWindowStyle);
    listPopup.setAnchorView(comboContainer);
    listPopup.setModal(true);

    // The adapter is built from titles, so position indexes titles directly. The listener is told
    // before the text and glyph change.
    listPopup.setOnItemClickListener((parent, view, position, id) -> {
      selectedIndex = position;

      if (listener != null) listener.onChangeItemSelection(position);
      if (textSelection != null) {
        textSelection.setText(titles.get(position));
      }

      circleButton.setText("\uF058");

      listPopup.dismiss();

    });

    // onComboClicked fires on every container tap, before the popup is closed or requested.
    comboContainer.setOnClickListener(view -> {
      if (listener != null) listener.onComboClicked();

      if (listPopup.isShowing()) {
        listPopup.dismiss();
      } else {
        displayComboList();
      }
    });


    if (attrs != null) {
      TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundCombo, 0, 0);
      try {
        comboTitle = a.getString(0);
      } finally {
        a.recycle();
      }
    }

    if (attrs != null || component != null) refreshDisplay();
  }

  public void setComboTitle(String title){
    if (title != null) {
      mTitle.setText(title);
    }
  }

  public void refreshDisplay() {
    // Only a non-empty comboTitle is written; otherwise mTitle keeps its text, such as one set by
    // setComboTitle.
    if (comboTitle != null && !comboTitle.isEmpty()) {

      mTitle.setText(comboTitle);
    }

    if (listPopup != null) {
      // The adapter is recreated on every refresh so that the popup lists the current titles
      // object.
      adapterCompoundCombo = new ArrayAdapter<String>(getContext(), R.layout.item_meeting_motivation, titles);
      listPopup.setAdapter(adapterCompoundCombo);
    }


    // Bounds are tested on both values and titles before titles is read.
    if (values != null && titles != null && selectedIndex >= 0 && selectedIndex < values.size()
        && selectedIndex < titles.size()) {
      // A valid selection shows its title with the selected glyph; anything else clears the text
      // and shows the unselected glyph.
      textSelection.setText(titles.get(selectedIndex));
      circleButton.setText("\uF058");
    } else {
      textSelection.setText(null);

      circleButton.setText("\uF111");
    }

  }

  public void setListener(ComboListener listener) {
    this.listener = listener;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Stores the index without checks; refreshDisplay runs only after init has created the popup and
   * bound textSelection.
   */
  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;

    invalidate();
    requestLayout();

    if (listPopup != null && textSelection != null) refreshDisplay();
  }

  public ArrayList<Object> getValues() {
    return values;
  }

  @Override
  public void setComponent(BREDUIComponent component) {
    if (!(component instanceof BUICombo)) return;
    this.component = (BUICombo) component;

    if (this.component.label != null) comboTitle = this.component.label;
    // sourceValues become the titles while values is left untouched. getCompoundValue and
    // displayComboList depend on values, so it must be filled through setValues.
    titles = this.component.sourceValues;
    selectedIndex = this.component.selectedIndex;

    if (titles != null && titles.size() == 1) {
      selectedIndex = 0;
    }

    if(listPopup!=null){

      adapterCompoundCombo = new ArrayAdapter<String>(getContext(), R.layout.item_meeting_motivation, titles);
      listPopup.setAdapter(adapterCompoundCombo);

    }

    refreshDisplay();
  }

  @Override
  public BREDUIComponent getComponent() {
    return component;
  }

  @Override
  public Object getCompoundValue() {
    // Besides returning null when nothing valid is selected, this getter resets the shown text and
    // glyph to the unselected state, so reading the value can change the display.
    if (values == null || values.isEmpty() || selectedIndex >= values.size() || selectedIndex <= -1) {
      if (textSelection != null) {
        textSelection.setText(null);
      }

      circleButton.setText("\uF111");
      return null;
    }
    return values.get(selectedIndex);
  }

  public void displayComboList() {
    // Needs the view to be visible and values to be non-empty; titles alone are not enough to open
    // the popup.
    if (getVisibility() == View.VISIBLE && listPopup != null && values != null && !values.isEmpty()) {

      // After a 100 ms delay the activity is checked again, since it may have finished or been
      // destroyed in the meantime. isDestroyed exists only from API 17, so older versions test
      // isFinishing alone. Without an activity from setActivity the popup never opens.
      new Handler().postDelayed(() -> {
        if (listPopup != null && mActivity != null &&
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed()) && !mActivity.isFinishing())) {

          // The show runs on the activity's UI thread and is guarded again by isFinishing.
          mActivity.runOnUiThread(() -> {

            if (!mActivity.isFinishing()) {
              if (display && isListPopupDisplay) listPopup.show();
            }

          });

        }
      }, 100);

    }


  }

  @Override
  public String getKey() {
    return null;
  }
}
