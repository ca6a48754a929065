/*
 * Backs a spinner or list with the given car names, one spinner_item row each, in array order.
 */
package app.db;

import android.app.Activity;
import android.widget.ArrayAdapter;

import ir.ralvovio.golestanict.ralvovio.R;

/** A list of car names, one text row each; an item is the car name itself. */
public class CarNamesAdapter extends ArrayAdapter<String> {

    public CarNamesAdapter(Activity context, String[] carNames) {
        super(context, R.layout.spinner_item, carNames);
    }
}
