package base;

import androidx.appcompat.app.AppCompatActivity;

/** The app's AppCompat screens share this parent. */
public class BaseActivity extends AppCompatActivity {
}
