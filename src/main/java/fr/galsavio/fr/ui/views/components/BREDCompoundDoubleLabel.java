/*
 * Shows a component's label and value as two text lines, filled once setComponent receives a
 * BUIDoubleLabel.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIDoubleLabel;

public class BREDCompoundDoubleLabel extends BREDCompoundView
{
	private TextView titleTextView;
	private TextView valueTextView;
	private BUIDoubleLabel component;

	public BREDCompoundDoubleLabel(Context context)
	{
		super(context);
		init();
	}

	private void init() {
		LinearLayout.inflate(getContext(), R.layout.view_compound_double_label, this);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		valueTextView = (TextView) findViewById(R.id.valueTextView);

		// component is always null during construction, so nothing is shown until setComponent
		// runs.
		if (component != null)
			refreshDisplay();
	}

	private void refreshDisplay() {
		titleTextView.setText(component.label);
		// The value is cast to String, so a value of another type makes this throw.
		valueTextView.setText((String) component.value);
	}

	@Override
	public void setComponent(BREDUIComponent componentToSet) {
		// Components of any other type are ignored and the previous text stays.
		if (!(componentToSet instanceof BUIDoubleLabel))
			return;

		this.component = (BUIDoubleLabel) componentToSet;

		refreshDisplay();
	}

	@Override
	public BREDUIComponent getComponent() {
		return component;
	}

	@Override
	public Object getCompoundValue() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}
}
