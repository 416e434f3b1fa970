/*
 * A half pie chart of category statistics with labels for the selected slice. Dragging
 * horizontally on the chart rotates it by the distance moved. After each move, the slice under the
 * pointer has its name, absolute sum and share of the total written into labels tinted with that
 * slice's colour. setSelectedIndex selects a slice directly and refreshes the same labels.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Operation.OperationCategoryStat;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.List;
import java.util.Locale;

public class MiniCategoryStatView extends RelativeLayout implements View.OnTouchListener {
    private PieChartView pieChartView;

    private TextView seletedCategoryTextView;
    private TextView seletedCategoryTotalAmountTextView;
    private TextView seletedCategoryPercentageTextView;
    private TextView currentPeriodTextView;

    /**
     * X of the previous touch event, so each move rotates by the distance since the last event
     * rather than since the finger went down.
     */
    private float previousTouchPositionX;

    private List<OperationCategoryStat> values;
    /**
     * Divisor for the percentage label: the sum of the absolute sums of values, the total the
     * chart's slices share, taken again each time a category is shown.
     */
    private float totalAmount;

    public MiniCategoryStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_mini_category_stat_view, this);

        seletedCategoryTextView = findViewById(R.id.categoryTextView);
        seletedCategoryTotalAmountTextView = findViewById(R.id.totalAmountTextView);
        seletedCategoryPercentageTextView = findViewById(R.id.percentageTextView);
        currentPeriodTextView = findViewById(R.id.periodTextView);

        pieChartView = findViewById(R.id.pieChartView);
        pieChartView.setHalfMode(true);
        pieChartView.setOnTouchListener(this);
    }

    private void showCategoryInformations(OperationCategoryStat stat, int color) {
        // A null or empty key shows a fixed "uncategorised" label; the colour always matches the
        // chart slice.
        if (stat.key != null && !"".equalsIgnoreCase(stat.key)) {
            seletedCategoryTextView.setText(stat.key.toUpperCase(Locale.getDefault()));
        } else {
            seletedCategoryTextView.setText("NON CATÉGORISÉ");
        }
        seletedCategoryTextView.setTextColor(color);

        // The amount is shown as an absolute value, so negative sums read as positive.
        seletedCategoryTotalAmountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(Math.abs(stat.sum))) + " €");
        totalAmount = 0;
        for (OperationCategoryStat value : values) {
            totalAmount += Math.abs(value.sum);
        }
        // Example: sums of -30 and 10 give a total of 40, and the -30 category shows round(75) =
        // 75%. If every sum is zero the ratio is NaN, and Math.round turns it into 0%.
        seletedCategoryPercentageTextView.setText(Math.round(Math.abs((stat.sum / totalAmount) * 100)) + "%");
        seletedCategoryPercentageTextView.setTextColor(color);
    }

    public void setSelectedIndex(int idx) {
        pieChartView.setSelectedIndex(idx);
        // A negative index leaves the chart's pointer and the labels as they are.
        if (idx >= 0)
            showCategoryInformations(values.get(idx), pieChartView.getColorForIndex(idx));
    }

    public void setPeriodLabel(String text) {
        currentPeriodTextView.setText(text);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This cast holds because init registers this listener only on pieChartView.
        PieChartView self = (PieChartView) v;
        int eventAction = event.getAction();
        // Masking strips the pointer-index bits, so multi-touch variants still match; up and
        // cancel events fall through untouched.
        switch (eventAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                previousTouchPositionX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float moveX = event.getX() - previousTouchPositionX;
                previousTouchPositionX = event.getX();
                // The raw pixel difference is passed to the chart as is.
                self.setRotationAngle(moveX);

                int selectedIndex = self.getSelectedIndex();
                if (selectedIndex >= 0)
                    showCategoryInformations(values.get(selectedIndex), self.getColorForIndex(selectedIndex));

                break;
            }
        }
        // Stops parents such as scroll containers from taking over the gesture; returning true
        // consumes every event, so the chart receives the whole move sequence.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

}
