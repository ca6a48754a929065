/*
 * Ignores the requested class and always returns a new LoginViewModel over a new TrackerRepository
 * and DataSource. Asking for any other ViewModel type fails with a ClassCastException at the
 * caller.
 */
package login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import data.DataSource;
import data.TrackerRepository;

/** Makes the LoginViewModel with its repository and data source. */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new LoginViewModel(new TrackerRepository(new DataSource()));
    }
}
