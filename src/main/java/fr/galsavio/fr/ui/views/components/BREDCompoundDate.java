/*
 * Shows a titled date field with a button that opens a DatePickerFragment; the picked date is kept
 * as a Calendar and shown as dd/MM/yyyy. refreshDisplay applies the title, colour, size and
 * accessibility descriptions from XML attributes, setters or the component's label. setRegexp can
 * also add an input filter to the date text.
 */
package fr.galsavio.fr.ui.views.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIDate;
import fr.galsavio.fr.ui.fragments.DatePickerFragment;
import fr.galsavio.fr.utils.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BREDCompoundDate extends BREDCompoundView
{
	/**
	 * Black and 12 act as "not set": refreshDisplay applies the colour and size only when they
	 * differ from these values, so the layout's own style stays otherwise.
	 */
	private int titleColor = Color.BLACK;
	private int titleSize = 12;
	private TextView titleTextView;
	private AppCompatTextView dateButton;
	private Calendar selectedDate;
	private AppCompatButton comboButtonAction;
	private String title;
	private String descriptionTitle;
	private BUIDate component;

	public void setDescriptionTitle(String contentDescription) {
		this.descriptionTitle = contentDescription;
	}

	public BREDCompoundDate(Context context, FragmentManager fragmentManager, BUIDate date) {
		super(context);
		// component is set before init, so init refreshes the display from the component's label.
		this.component = date;
		init(null);
	}

	public BREDCompoundDate(Context context, FragmentManager fragmentManager) {
		super(context);
		init(null);
	}

	public BREDCompoundDate(Context context, AttributeSet attrs){
		super(context, attrs);
		init(attrs);
	}

	private void init(final AttributeSet attrs)
	{
		// Inflate layout
		LinearLayout.inflate(getContext(), R.layout.view_compound_date, this);

		// Get the layout views
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		dateButton = (AppCompatTextView) findViewById(R.id.btn_date);

		comboButtonAction = (AppCompatButton) findViewById(R.id.comboButtonAction);
		comboButtonAction.setOnClickListener(v -> showDatePicker());

		// Compound parameters
		if (null != attrs) {
			// Styleable indexes used: 0 colour, 1 accessibility description, 2 title, 3 size.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundDate, 0, 0);
			try {
				title = a.getString(2);
				descriptionTitle = a.getString(1);
				titleColor = a.getInteger(0, Color.BLACK);
				titleSize = a.getInteger(3, 12);
			}
			finally {
				a.recycle();
			}
		}

		// Refresh display
		if (null != attrs || component != null) refreshDisplay();
	}

	public void refreshDisplay() {

		// A non-empty component label replaces title on every refresh, so it wins over setTitle.
		if (component != null) {
			if (component.label != null && !component.label.isEmpty()) {
				title = component.label;
			}
		}

		// Title
		if (title != null) {
			titleTextView.setText(title);
			titleTextView.setContentDescription(title);
			dateButton.setContentDescription(title);
			titleTextView.setVisibility(VISIBLE);
		}
		else {
			titleTextView.setVisibility(GONE);
		}

		// Color
		if (titleColor != Color.BLACK) {
			titleTextView.setTextColor(titleColor);
		}

		if (descriptionTitle != null) {
			@SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			// The description and the formatted date, or "Non choisi", are joined with no space
			// between them.
			comboButtonAction.setContentDescription(descriptionTitle + (selectedDate != null ? sdf.format(selectedDate.getTime()) : "Non choisi"));
		}

		// Size
		if (titleSize != 12) {
			titleTextView.setTextSize(titleSize);
		}

		// A null date leaves the shown text as it was, so clearing the date does not clear the
		// field.
		if (selectedDate != null) {
			@SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			dateButton.setText(sdf.format(selectedDate.getTime()));
		}
	}

	public void setRegexp(String regexp) {
		if (dateButton != null) {
			dateButton.setFilters(new InputFilter[]{ new DateInputFilter(regexp)});
		}
	}

	public class DateInputFilter implements InputFilter {
		private Pattern mPattern;

		public DateInputFilter(String regex) {
			mPattern = Pattern.compile(regex);
		}

		/**
		 * The text is rebuilt as it would look after the edit and accepted (null) if it fully
		 * matches or is a prefix that could still match (hitEnd); otherwise "" rejects the edit.
		 * With pattern \d{2}/\d{2}, typing "1" is kept because matching reached the end, while "a"
		 * fails at its first character and is rejected.
		 */
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			String result =
					dest.subSequence(0, dstart)
							+ source.subSequence(start, end).toString()
							+ dest.subSequence(dend, dest.length());

			Matcher matcher = mPattern.matcher(result);
			if (!matcher.matches() && !matcher.hitEnd())
				return "";

			return null;
		}
	}

    /**
     * Returns the displayed text, which can be empty when no date was chosen.
     */
    public String getStrDate() {
        String strDate = null;
        if (dateButton != null && dateButton.getText() != null) {
            strDate = dateButton.getText().toString();
        }
        return strDate;
    }
		private void showDatePicker() {
		DatePickerFragment datePickerFragment = new DatePickerFragment();

		// When a date is already chosen, it is announced and put in the button's description
		// before the picker opens.
		if (comboButtonAction != null && descriptionTitle != null && selectedDate != null) {
			@SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			comboButtonAction.announceForAccessibility(descriptionTitle + " le " + sdf.format(selectedDate.getTime()));
			comboButtonAction.setContentDescription(descriptionTitle + " le " + sdf.format(selectedDate.getTime()));
		}

		if (selectedDate != null) {
			datePickerFragment.setDate(selectedDate);
		}

		// The callback sets the text and selectedDate but does not call refreshDisplay, so the
		// button's description updates only on the next refresh.
		datePickerFragment.setCallback(date -> {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            dateButton.setText(sdf.format(date.getTime()));
            selectedDate = date;
        });

		App.getSharedInstance();
		// The picker uses the current activity's fragment manager, so that activity must be a
		// FragmentActivity.
		FragmentManager fragmentManager = ((FragmentActivity) App.getCurrentActivity()).getSupportFragmentManager();
		if (fragmentManager != null)
			datePickerFragment.show(fragmentManager, "datePicker");
	}

	@Override
	public void setComponent(BREDUIComponent componentToSet) {
		// Components of any other type are ignored; a null label keeps the current title.
		if (!(componentToSet instanceof BUIDate))
			return;

		this.component = (BUIDate) componentToSet;
		if (component.label != null)
			this.title = component.label;

		refreshDisplay();
	}

	@Override
	public BREDUIComponent getComponent() {
		return component;
	}

	public Calendar getCompoundValue()
	{
		return selectedDate;
	}
	
	/**
	 * Accessors
	 */
	public void setTitle(final String title)
	{
		this.title = title;
		refreshDisplay();
	}

	public void setSelectedDate(final Calendar date)
	{
		selectedDate = date;
		refreshDisplay();
	}

	@Override
	public String getKey() {
		return null;
	}

	/**
	 * Has no effect; showDatePicker always takes its manager from the current activity.
	 */
	public void setFragmentManager(FragmentManager fragmentManager) {
	}

}
