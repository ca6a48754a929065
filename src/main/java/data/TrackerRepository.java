/*
 * Passes sign-in straight to its DataSource and hands back the same user, null for a refused
 * login, or the same exception.
 */
package data;

import login.LoggedInUser;

/** The sign-in repository of LoginViewModel; it signs in through its data source. */
public class TrackerRepository {
    private final DataSource dataSource;

    public TrackerRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LoggedInUser login(String username, String password) throws Exception {
        return dataSource.login(username, password);
    }
}
