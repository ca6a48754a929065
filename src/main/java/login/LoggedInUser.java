/*
 * Immutable holder of a signed-in user's display name, which is set once at construction.
 */
package login;

/** A user signed in through WidgetLoginActivity. */
public class LoggedInUser {
    private final String displayName;

    public LoggedInUser(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
