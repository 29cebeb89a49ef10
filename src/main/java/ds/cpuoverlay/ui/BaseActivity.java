package ds.cpuoverlay.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Registers the activity with ActivityMessenger while it is shown, so messages reach its root view.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ActivityMessenger.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        ActivityMessenger.getInstance().unregister(this);
        super.onPause();
    }
}
