/*
 * Shows a date picker dialog that starts at a stored date or today, optionally bounded by a
 * minimum date, and passes the chosen day to a callback as a Calendar. setDate and setMinDate work
 * before or after the dialog exists: before, the values are stored and applied in onCreateDialog;
 * after, they update the live picker.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.DateCallback;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private Calendar initialDate;
	private Calendar minDate;
	private DateCallback callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c;
		if (initialDate == null) {
			c = Calendar.getInstance();
		} else {
			c = initialDate;
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog dialog;
		// On devices that match the manufacturer check at API 21 to 22, the theme is applied
		// through a ContextThemeWrapper instead of the theme constructor argument.
		if (isBrokenSamsungDevice()) {
			final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DialogTheme);
			dialog = new DatePickerDialog(contextThemeWrapper, this, year, month, day);
		} else {
			dialog = new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month, day);
		}
		if (minDate != null) {
			dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
		}
		return dialog;
	}

	public void setCallback(DateCallback callback) {
		this.callback = callback;
	}

	public void setDate(Calendar date) {
		initialDate = date;
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
		// Before the dialog exists, the minimum date is only stored and used when the dialog is created.
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTimeInMillis());
		}
	}

	private static boolean isBrokenSamsungDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	private static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	// On day selected
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (callback != null) {
			// Starts from the current time, so today's hour, minute and seconds are kept; only
			// year, month (zero-based, as the picker gives it) and day are replaced.
			Calendar date = Calendar.getInstance();
			date.set(Calendar.YEAR, year);
			date.set(Calendar.MONTH, month);
			date.set(Calendar.DAY_OF_MONTH, day);
			callback.onDateSet(date);
		}
	}
}
