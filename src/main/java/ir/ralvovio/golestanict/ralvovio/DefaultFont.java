/*
 * Offers the system font plus every file under assets/fonts as radio buttons, each drawn in its
 * own typeface, and checks the one saved under "DefaultFont" in the "text" preferences. On OK, the
 * checked button's position picks the matching entry of fonts. That entry is saved, and the screen
 * closes with a fade.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app font chooser opened from the settings: the system font and each font file in
 * assets/fonts, each shown in its own typeface. OK saves the choice as the "DefaultFont" setting
 * (the font's path in assets, "" for the system font) that FontApplier sets on the screens.
 */
public class DefaultFont extends Activity {
    public RadioGroup fontGroup;
    public Button okButton;
    public SharedPreferences prefs;
    /** The choices in the order of the radio buttons: "" for the system font, then the asset paths. */
    public List<String> fonts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_font);
        prefs = getSharedPreferences("text", MODE_PRIVATE);
        fontGroup = findViewById(R.id.rgDefaultFont);
        okButton = findViewById(R.id.btnDefaultFontOK);
        fonts.add("");
        // If the assets folder can't be listed, only the system-font entry remains, so the screen
        // still opens with one choice.
        try {
            for (String name : getAssets().list("fonts"))
                fonts.add("fonts/" + name);
        } catch (IOException ex) {
            ex.getMessage();
        }
        // A saved path that no longer matches any entry leaves no button checked, and OK then asks
        // for a choice.
        String current = prefs.getString("DefaultFont", "");
        for (String font : fonts) {
            RadioButton radio = new RadioButton(this);
            // Each button needs an ID of its own so that check() and getCheckedRadioButtonId() can
            // tell the buttons apart.
            radio.setId(View.generateViewId());
            if (font.length() == 0) {
                radio.setText("فونت پیش فرض سیستم");
            } else {
                // The label is the file name without its folder and extension: "fonts/Sample.ttf"
                // gives "Sample".
                radio.setText(font.substring(font.lastIndexOf('/') + 1, font.lastIndexOf('.')));
                radio.setTypeface(Typeface.createFromAsset(getAssets(), font));
            }
            fontGroup.addView(radio);
            if (font.equals(current))
                fontGroup.check(radio.getId());
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's position in the group is used as an index into fonts. This holds
                // because the buttons were added in the same order as the list. With nothing
                // checked the ID is -1, no view is found, and indexOfChild gives -1.
                int index = fontGroup.indexOfChild(findViewById(fontGroup.getCheckedRadioButtonId()));
                if (index < 0) {
                    Toast.makeText(DefaultFont.this, "یک فونت انتخاب نمایید", Toast.LENGTH_SHORT).show();
                    return;
                }
                prefs.edit().putString("DefaultFont", fonts.get(index)).apply();
                Toast.makeText(DefaultFont.this, "فونت برنامه تغییر کرد", Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
