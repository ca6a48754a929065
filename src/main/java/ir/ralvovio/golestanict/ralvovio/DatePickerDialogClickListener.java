/*
 * Opens a dialog holding a Persian date picker when its view is clicked, seeds the picker from the
 * activity's startDateText, and hands the OK button to DateTimeSelectClickListener, which fills
 * calendar and persianCalendar and then runs the time pickers. A failure while building the dialog
 * ends in a short toast.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ir.smartlab.persiandatepicker.PersianDatePicker;

import java.util.Calendar;

import persiancalendar.ConfigHolder;

public class DatePickerDialogClickListener implements View.OnClickListener {
    public final pickDate parent;
    public final Context context;
    public final ConfigHolder config;
    /**
     * Stays null until OK is pressed in the dialog; DateTimeSelectClickListener then stores the
     * picked date here and reads it when building epochs.
     */
    public Calendar calendar;
    public ConfigHolder persianCalendar;

    public DatePickerDialogClickListener(pickDate parent, Context context, ConfigHolder persianCalendar) {
        this.parent = parent;
        this.context = context;
        // The constructor argument becomes config, which seeds the picker; the persianCalendar
        // field starts null and is filled later from the picker.
        this.config = persianCalendar;
        this.calendar = null;
        this.persianCalendar = null;

    }

    @Override
    public void onClick(View v) {
        try {
            Dialog mBottomSheetDialog = new Dialog(this.context);
            mBottomSheetDialog.setContentView(R.layout.persian_date_picker_component);
            mBottomSheetDialog.setTitle("انتخاب زمان شروع");


            mBottomSheetDialog.show();
            Button btnOK = mBottomSheetDialog.findViewById(R.id.btnPersianDatePickerOK);
            PersianDatePicker persianDatePicker = mBottomSheetDialog.findViewById(R.id.pDatePicker1);
            // startDateText must read day/month/year with slashes: fewer than three parts or
            // non-numeric parts throw, which the catch below turns into a toast.
            String[] arrDateNumbers = this.parent.startDateText.split("/");
            int day = Integer.parseInt(arrDateNumbers[0]);
            int month = Integer.parseInt(arrDateNumbers[1]);
            int year = Integer.parseInt(arrDateNumbers[2]);
            this.config.setDate(day, month, year);
            persianDatePicker.setDisplayPersianDate(this.config);
            btnOK.setOnClickListener(

                    new DateTimeSelectClickListener(this, persianDatePicker, mBottomSheetDialog
                    )

            );
            mBottomSheetDialog.show();


        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(parent, "خطای عملیاتی" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }


    }
}
