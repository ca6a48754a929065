/*
 * Exactly one field is set, chosen by the constructor and the other left null, so callers test
 * getSuccess or getError for null.
 */
package login;

/** Outcome of a sign-in: the signed-in user, or the string resource id of the error. */
public class LoginResult {
    private LoggedInUser success;
    private Integer error;

    public LoginResult(LoggedInUser success) {
        this.success = success;
    }

    public LoginResult(Integer error) {
        this.error = error;
    }

    public LoggedInUser getSuccess() {
        return success;
    }

    public Integer getError() {
        return error;
    }
}
