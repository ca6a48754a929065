/*
 * Chains the two time pickers: when the start-time picker is dismissed for any reason, the
 * end-time picker held here is shown.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

public class ShowTimePickerOnDismiss implements DialogInterface.OnDismissListener {
    public final DateTimeSelectClickListener parent;
    public final TimePickerDialog timePickerDialog1;

    public ShowTimePickerOnDismiss(DateTimeSelectClickListener parent, TimePickerDialog timePickerDialog1) {
        this.parent = parent;
        this.timePickerDialog1 = timePickerDialog1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        timePickerDialog1.show();

    }
}
