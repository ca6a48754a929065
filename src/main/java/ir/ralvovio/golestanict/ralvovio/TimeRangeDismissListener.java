/*
 * Runs after the end-time picker closes: warns when the start epoch lies after the end epoch, then
 * writes the date text and the start-to-end hour range to the activity's views.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.DialogInterface;
import android.widget.Toast;

public class TimeRangeDismissListener implements DialogInterface.OnDismissListener {
    public final DateTimeSelectClickListener parent;

    public TimeRangeDismissListener(DateTimeSelectClickListener context) {
        this.parent = context;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The warning does not stop the update below, so an inverted range is still displayed.
        if (this.parent.parent.parent.startEpoch > this.parent.parent.parent.endEpoch) {
            Toast.makeText(this.parent.parent.parent, "ساعت پایان گزارش میبایست پس از ساعت شروع گزارش باشد.",
                    Toast.LENGTH_LONG).show();

        }
        this.parent.parent.parent.startTimeText.setText(this.parent.parent.parent.startDateText);
        this.parent.parent.parent.hoursText.setText(this.parent.parent.parent.startHour + ":" + this.parent.parent.parent.startMinute + " ~ " + this.parent.parent.parent.endHour + ":" + this.parent.parent.parent.endMinute);
    }
}
