/*
 * Wires the login form's fields and button to LoginViewModel: each edit of either field sends both
 * texts to loginDataChanged, and the button or the keyboard's Done action sends them to login. Two
 * LiveData observers turn the view model's answers into UI: form state drives the button's enabled
 * flag and field errors, and the login result hides the progress bar, shows an error or welcome
 * toast, and otherwise ends the activity with RESULT_OK. The static helpers let the anonymous
 * listeners reach the instance's toast methods and view model.
 */
package ir.ralvovio.golestanict.ralvovio.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;

import ir.ralvovio.golestanict.ralvovio.R;

import databinding.ActivityWidgetLoginBinding;

import login.LoggedInUser;
import login.LoginFormState;
import login.LoginResult;
import login.LoginViewModel;
import login.LoginViewModelFactory;

/**
 * Login screen backed by LoginViewModel. Form state enables the button and shows field errors, and
 * a successful login result closes the activity.
 */
public class WidgetLoginActivity extends BaseActivity {

    public ActivityWidgetLoginBinding binding;
    public LoginViewModel viewModel;

    public static void showErrorResource(final WidgetLoginActivity activity, final Integer error) {
        activity.showToast(error);
    }

    public static void showWelcome(final WidgetLoginActivity activity, final LoggedInUser loginModel) {
        activity.showWelcomeUser(loginModel);
    }

    public static LoginViewModel getViewModel(final WidgetLoginActivity activity) {
        return activity.viewModel;
    }

    /**
     * error is used as a string resource id; Toast.makeText takes an int, so a null Integer throws
     * NullPointerException on unboxing.
     */
    public final void showToast(Integer error) {
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
    }

    public final void showWelcomeUser(LoggedInUser model) {
        // The display name is appended directly after the welcome string, with no separator added
        // here.
        String welcomeUser = getString(R.string.welcome) + model.getDisplayName();
        Toast.makeText(getApplicationContext(), welcomeUser, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityWidgetLoginBinding.inflate(getLayoutInflater());
        final View view = binding.getRoot();
        setContentView(view);

        // ViewModelProvider keeps one LoginViewModel for this activity across configuration
        // changes, built by LoginViewModelFactory only the first time.
        viewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        EditText usernameEditText = binding.usernameEditText;
        EditText passwordEditText = binding.passwordEditText;
        Button loginButton = binding.loginButton;
        ProgressBar loadingProgressBar = binding.loadingProgressBar;

        viewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                // A null state is ignored, leaving the button and any field errors as they were.
                if (loginFormState == null) {
                    return;
                }
                loginButton.setEnabled(loginFormState.isDataValid());
                // A null error leaves the field's current error untouched; errors are only set
                // here, never cleared.
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        viewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                // The progress bar is hidden for every non-null result, success or error, before
                // either branch runs.
                loadingProgressBar.setVisibility(View.GONE);
                if (loginResult.getError() != null) {
                    showErrorResource(WidgetLoginActivity.this, loginResult.getError());
                    return;
                }
                // When both error and success are null, no toast is shown but the activity still
                // sets RESULT_OK and finishes below.
                if (loginResult.getSuccess() != null) {
                    showWelcome(WidgetLoginActivity.this, loginResult.getSuccess());
                }
                // RESULT_OK and finish run only after success, so a failed login keeps this
                // screen open for another attempt.
                setResult(Activity.RESULT_OK);

                finish();
            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are sent on every change so the view model always validates the pair
                // together.
                getViewModel(WidgetLoginActivity.this).loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard calls login without showing the progress bar,
                // unlike the button; returning false leaves the event unconsumed so the keyboard's
                // default Done handling also runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getViewModel(WidgetLoginActivity.this).login(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString());
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is shown before login starts and stays visible until the result observer
                // hides it.
                loadingProgressBar.setVisibility(View.VISIBLE);
                getViewModel(WidgetLoginActivity.this).login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        });
    }
}
