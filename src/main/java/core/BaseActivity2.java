package core;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens that bring their own toolbar.
 */
public class BaseActivity2 extends AppCompatActivity {
}
