/*
 * Reads the font setting on each call and, if one is set, loads it from assets. It then walks the
 * view tree recursively and puts that font on every TextView, keeping each view's own style.
 */
package app.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the font chosen in DefaultFont (the "DefaultFont" setting: a font file in assets) on every
 * TextView of a view tree. With no font chosen the views keep the system font.
 */
public class FontApplier {
    private final AssetManager assets;
    private final Context context;

    public FontApplier(AssetManager assets, Context context) {
        this.assets = assets;
        this.context = context;
    }

    public void overrideDefaultFont(ViewGroup root) {
        // Read fresh on every call, so a changed setting affects screens set up after the change.
        // The empty default means no font is applied.
        String font = context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("DefaultFont", "");
        if (root == null || font.length() == 0)
            return;
        setTypeface(root, Typeface.createFromAsset(assets, font));
    }

    private static void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Keeps bold or italic from the view's current typeface; a view with no typeface gets
            // NORMAL.
            text.setTypeface(typeface, text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setTypeface(group.getChildAt(i), typeface);
        }
    }
}
