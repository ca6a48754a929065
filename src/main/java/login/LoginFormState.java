/*
 * A form state takes one of two shapes. The two-error constructor always marks the data invalid,
 * and a null there means that field has no error. The boolean constructor carries no errors.
 */
package login;

/** Validation state of the sign-in form: a string resource id per faulty field, or valid. */
public class LoginFormState {
    private final Integer usernameError;
    private final Integer passwordError;
    private final boolean isDataValid;

    public LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * Called with true once both fields pass; both errors then stay null.
     */
    public LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    public Integer getUsernameError() {
        return usernameError;
    }

    public Integer getPasswordError() {
        return passwordError;
    }

    public boolean isDataValid() {
        return isDataValid;
    }
}
