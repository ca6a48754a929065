package ir.ralvovio.golestanict.ralvovio;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import ir.smartlab.persiandatepicker.PersianDatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles OK on the date dialog. It stores the chosen date, then runs two 24-hour time pickers in
 * turn. The first fills startHour/startMinute and startEpoch, the second fills endHour/endMinute
 * and endEpoch.
 */
public class DateTimeSelectClickListener implements View.OnClickListener {

    public final DatePickerDialogClickListener parent;
    public final PersianDatePicker persianDatePicker;
    public final Dialog mBottomSheetDialog;

    public DateTimeSelectClickListener(DatePickerDialogClickListener parent, PersianDatePicker persianDatePicker, Dialog mBottomSheetDialog) {
        this.parent = parent;
        this.persianDatePicker = persianDatePicker;
        this.mBottomSheetDialog = mBottomSheetDialog;
    }

    /**
     * Runs when the second time picker is set. It zero-pads hour and minute to two digits, e.g. 7
     * and 5 become "07" and "05", then turns the chosen date plus that time into endEpoch in
     * seconds.
     */
    private void setEndTime(final TimePicker timePicker, int hourOfDay, int minutes) {
        this.parent.parent.endHour = String.valueOf(hourOfDay);
        this.parent.parent.endMinute = String.valueOf(minutes);
        if (this.parent.parent.endHour.length() < 2) {
            this.parent.parent.endHour = "0" + this.parent.parent.endHour;
        }
        if (this.parent.parent.endMinute.length() < 2) {
            this.parent.parent.endMinute = "0" + this.parent.parent.endMinute;
        }
        // Calendar months are zero-based, hence the +1. The text is parsed in the default time
        // zone.
        String Date = this.parent.calendar.get(Calendar.YEAR) + "-" + (this.parent.calendar.get(Calendar.MONTH) + 1) + "-" + this.parent.calendar.get(Calendar.DAY_OF_MONTH) + " " + this.parent.parent.endHour + ":" + this.parent.parent.endMinute + ":00";
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(Date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The picker gives the picked local day, so the end is that day at the picked time; no day
        // is taken off. A failed parse leaves convertedDate null, so this line throws a
        // NullPointerException.
        this.parent.parent.endEpoch = convertedDate.getTime() / 1000L;
        String selectedTimeVal = this.parent.parent.endEpoch + "";

    }

    /**
     * Same steps as setEndTime, for the first picker. It writes startHour/startMinute, then
     * startEpoch.
     */
    private void setStartTime(final TimePicker timePicker, int hourOfDay, int minutes) {
        this.parent.parent.startHour = String.valueOf(hourOfDay);
        this.parent.parent.startMinute = String.valueOf(minutes);
        if (this.parent.parent.startHour.length() < 2) {
            this.parent.parent.startHour = "0" + this.parent.parent.startHour;
        }
        if (this.parent.parent.startMinute.length() < 2) {
            this.parent.parent.startMinute = "0" + this.parent.parent.startMinute;
        }
        String Date = this.parent.calendar.get(Calendar.YEAR) + "-" + (this.parent.calendar.get(Calendar.MONTH) + 1) + "-" + this.parent.calendar.get(Calendar.DAY_OF_MONTH) + " " + this.parent.parent.startHour + ":" + this.parent.parent.startMinute + ":00";
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(Date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The picker gives the picked local day, so the start is that day at the picked time; no
        // day is taken off.
        this.parent.parent.startEpoch = convertedDate.getTime() / 1000L;
        String selectedTimeVal = this.parent.parent.startEpoch + "";

    }

    @Override
    public void onClick(View v) {
        // Both persianCalendar and calendar are read from the picker before its dialog is
        // dismissed below.
        this.parent.persianCalendar = this.persianDatePicker.getDisplayPersianDate();
        this.parent.persianCalendar.setTimeZone(TimeZone.getDefault());
        this.parent.calendar = this.persianDatePicker.getDisplayPersianDate();
        this.parent.calendar.setTimeZone(TimeZone.getDefault());
        this.parent.parent.startDateText = this.parent.persianCalendar.getDateText();

        String tooltipText = this.parent.calendar.getTime() + "";
        String dayOfTheMonth = this.parent.calendar.get(Calendar.DAY_OF_MONTH) + "";
        String dayOfTheweek = this.parent.calendar.get(Calendar.YEAR) + "";
        String month = this.parent.calendar.get(Calendar.MONTH) + "";
        String epoch = this.parent.calendar.getTimeInMillis() / 1000L + "";
        String hour = this.parent.calendar.get(this.parent.calendar.HOUR) + "";
        String minute = this.parent.calendar.get(this.parent.calendar.MINUTE) + "";
        this.mBottomSheetDialog.dismiss();


        // Built here but shown only once the first picker is dismissed, through
        // ShowTimePickerOnDismiss. Its initial values are parsed from endHour/endMinute, so
        // these must hold integer text or parseInt throws.
        final TimePickerDialog timePickerDialog1 = new TimePickerDialog(
                this.parent.parent, (timePicker, hourOfDay, minuteOfHour) -> setEndTime(timePicker, hourOfDay, minuteOfHour),
                Integer.parseInt(this.parent.parent.endHour), Integer.parseInt(this.parent.parent.endMinute),
                true);
        timePickerDialog1.setCanceledOnTouchOutside(false);


        // Launch Time Picker Dialog
        final TimePickerDialog timePickerDialog = new TimePickerDialog(
                this.parent.parent, (timePicker, hourOfDay, minuteOfHour) -> setStartTime(timePicker, hourOfDay, minuteOfHour),
                Integer.parseInt(this.parent.parent.startHour), Integer.parseInt(this.parent.parent.startMinute),
                true);
        timePickerDialog.setCanceledOnTouchOutside(false);

        // Chain order: dismissing the first picker shows the second, and dismissing the second
        // runs TimeRangeDismissListener.
        timePickerDialog.show();
        timePickerDialog.setOnDismissListener(new ShowTimePickerOnDismiss(this, timePickerDialog1));
        timePickerDialog1.setOnDismissListener(new TimeRangeDismissListener(this));
        // Sets a provisional startEpoch at midnight of the chosen date. setStartTime replaces it
        // once a start time is picked.
        String Date = this.parent.calendar.get(Calendar.YEAR) + "-" +
                (this.parent.calendar.get(Calendar.MONTH) + 1) + "-" +
                this.parent.calendar.get(Calendar.DAY_OF_MONTH) + " " + "00:00:00";
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(Date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The picker gives the picked local day, so the provisional start is that day at midnight;
        // no day is taken off.
        this.parent.parent.startEpoch = convertedDate.getTime() / 1000L;
        String selectedTimeVal = this.parent.parent.startEpoch + "";
    }
}
