/*
 * Gives the sign-in screen two LiveData streams. loginDataChanged sets a form state at once on the
 * calling thread. login runs the repository's sign-in on a new thread and posts the result back.
 */
package login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import data.TrackerRepository;
import ir.ralvovio.golestanict.ralvovio.R;

/** Holds WidgetLoginActivity's form state and sign-in result; the sign-in runs off the main thread. */
public class LoginViewModel extends ViewModel {
    private final MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private final MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private final TrackerRepository trackerRepository;

    public LoginViewModel(TrackerRepository trackerRepository) {
        this.trackerRepository = trackerRepository;
    }

    public LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    public LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Each call starts its own thread. An exception from the repository or a null user both become
     * a login_failed result. postValue is used because setValue may only be called on the main
     * thread.
     */
    public void login(final String username, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoggedInUser user;
                try {
                    user = trackerRepository.login(username, password);
                } catch (Exception e) {
                    user = null;
                }
                loginResult.postValue(user != null ? new LoginResult(user) : new LoginResult(R.string.login_failed));
            }
        }).start();
    }

    /** The same limits as the widget settings' sign-in: user name over 3 characters, password over 2. */
    public void loginDataChanged(String username, String password) {
        // The checks run in order and stop at the first failure. "abc" with any password reports
        // only the user name, "abcd" with "ab" reports the password, and "abcd" with "abc" is
        // valid.
        if (username.length() <= 3) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (password.length() <= 2) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }
}
