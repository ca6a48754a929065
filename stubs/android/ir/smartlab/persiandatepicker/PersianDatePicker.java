// Stand-in for the date picker view of the persian date picker library
// (ir.smartlab.persiandatepicker), which no registry serves. Only the members the app calls.
package ir.smartlab.persiandatepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import persiancalendar.ConfigHolder;

/**
 * Year, month and day wheels for a Persian date, built in code. The year wheel spans ten years
 * either side of the date last displayed.
 */
public class PersianDatePicker extends LinearLayout {

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    public PersianDatePicker(Context context) {
        this(context, null);
    }

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = addPicker(context);
        monthPicker = addPicker(context);
        dayPicker = addPicker(context);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        dayPicker.setMinValue(1);
        NumberPicker.OnValueChangeListener monthLength = (picker, oldValue, newValue) -> updateDayCount();
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);
        updateDayCount();
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    // Farvardin to Shahrivar have 31 days, Mehr to Bahman 30, Esfand 30 in a leap year, else 29.
    private void updateDayCount() {
        int month = monthPicker.getValue();
        boolean thirty = month < 12 || ConfigHolder.isPersianLeapYear(yearPicker.getValue());
        dayPicker.setMaxValue(month <= 6 ? 31 : thirty ? 30 : 29);
    }

    /** Shows the Persian date the calendar was last set to. */
    public void setDisplayPersianDate(ConfigHolder date) {
        int year = date.getPersianYear();
        yearPicker.setMinValue(year - 10);
        yearPicker.setMaxValue(year + 10);
        yearPicker.setValue(year);
        monthPicker.setValue(date.getPersianMonth());
        updateDayCount();
        dayPicker.setValue(date.getPersianDay());
    }

    /** A new calendar, at now, set to the date on the wheels. */
    public ConfigHolder getDisplayPersianDate() {
        ConfigHolder date = new ConfigHolder();
        date.setDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        return date;
    }
}
