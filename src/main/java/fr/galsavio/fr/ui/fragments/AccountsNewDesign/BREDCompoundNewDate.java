/*
 * A labelled date field that shows the chosen day on a button as dd/MM/yyyy and opens a picker
 * dialog when its row is tapped. The title and colour come from XML attributes, and a date
 * component's label can replace that title. Both setComponent and setSelectedDate go through
 * refreshDisplay. Dates picked in the dialog are written straight to the button and to
 * selectedDate. setFragmentManager must be called before the row is tapped, or no dialog appears.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIDate;
import fr.galsavio.fr.ui.fragments.DatePickerFragment;
import fr.galsavio.fr.ui.views.components.BREDCompoundView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BREDCompoundNewDate extends BREDCompoundView {

    private TextView titleTextView;
    private AppCompatButton dateButton;
    /**
     * Stays null until a date is picked or set; getCompoundValue returns it as is.
     */
    private Calendar selectedDate;
    /**
     * Black doubles as "no custom colour": refreshDisplay only applies non-black values, so an
     * explicit black attribute leaves the TextView's layout colour.
     */
    private int titleColor = Color.BLACK;
    private String title;
    private BUIDate component;
    private Calendar startingDate;
    /**
     * When this is null, showDatePicker builds and configures the fragment but returns without
     * showing it.
     */
    private FragmentManager fragmentManager;

    public BREDCompoundNewDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @Override
    public String getKey() {
        return null;
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_compound_newdate, this);

        titleTextView = findViewById(R.id.titleTextView);
        LinearLayout btn = findViewById(R.id.mainDateButton);
        dateButton = findViewById(R.id.btn_date);

        // The listener is on the enclosing row, so taps anywhere in it open the picker, not only
        // on the inner button.
        btn.setOnClickListener(v -> showDatePicker());

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundNewDate, 0, 0);
            try {
                // Styleable indexes: 1 = title, 2 = title color
                title = a.getString(1);
                titleColor = a.getColor(2, Color.BLACK);
            } finally {
                a.recycle();
            }
        }
        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    public void refreshDisplay() {
        // Only a non-empty label overrides the title, so an empty label keeps the XML title here.
        if (component != null && component.label != null && !component.label.isEmpty()) {
            title = component.label;
        }

        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(VISIBLE);
        } else {
            titleTextView.setVisibility(GONE);
        }

        if (titleColor != Color.BLACK) {
            titleTextView.setTextColor(titleColor);
        }

        if (selectedDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            dateButton.setText(sdf.format(selectedDate.getTime()));
        }
    }

    private void showDatePicker() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        if (selectedDate != null) {
            datePickerFragment.setDate(selectedDate);
        }

        // The callback updates the text and stores the date without calling refreshDisplay, so the
        // title is not re-evaluated on a pick.
        datePickerFragment.setCallback(date -> {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            dateButton.setText(sdf.format(date.getTime()));
            selectedDate = date;
        });

        if (startingDate != null) {
            datePickerFragment.setMinDate(startingDate);
        }

        if (fragmentManager != null) {
            datePickerFragment.show(fragmentManager, "datePicker");
        }
    }

    @Override
    public void setComponent(BREDUIComponent component) {
        // Any non-date component is ignored and the previous one is kept.
        if (!(component instanceof BUIDate)) return;
        this.component = (BUIDate)component;
        // Unlike refreshDisplay, this accepts an empty label. For example, label "" sets title to
        // "", which leaves the title visible but blank.
        if (this.component.label != null) {
            title = this.component.label;
        }

        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return component;
    }

    @Override
    public Calendar getCompoundValue() {
        return selectedDate;
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * Passing null clears the stored value, but the button keeps its previous text because
     * refreshDisplay only formats non-null dates.
     */
    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
        refreshDisplay();
    }
}
