/*
 * Inflates the widget-login layout and looks up its four views once, so callers use the fields
 * instead of findViewById. getRoot returns the inflated root view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import ir.ralvovio.golestanict.ralvovio.R;

/** View binding of layout activity_widget_login, written by hand (the build has no view-binding step). */
public final class ActivityWidgetLoginBinding {
    private final View rootView;
    public final EditText usernameEditText;
    public final EditText passwordEditText;
    public final Button loginButton;
    public final ProgressBar loadingProgressBar;

    private ActivityWidgetLoginBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, so any of these fields can be
        // null.
        usernameEditText = rootView.findViewById(R.id.username_edit_text);
        passwordEditText = rootView.findViewById(R.id.password_edit_text);
        loginButton = rootView.findViewById(R.id.login_button);
        loadingProgressBar = rootView.findViewById(R.id.loading_progress_bar);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityWidgetLoginBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout_ attributes only take effect once it is
        // added to a parent.
        return new ActivityWidgetLoginBinding(inflater.inflate(R.layout.activity_widget_login, null, false));
    }
}
