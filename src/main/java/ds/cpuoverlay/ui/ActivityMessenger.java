/*
 * Routes user-facing messages to whichever activities have registered, so a message appears as a
 * Snackbar on each registered screen's root view, or as a Toast on the application context when
 * none of them has one. Activities need to call register while they are shown and unregister when
 * done, so the list holds only live screens.
 */
package ds.cpuoverlay.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import ds.cooltool.R;
import ds.cpuoverlay.App;

import java.util.ArrayList;
import java.util.List;

public class ActivityMessenger {
    /**
     * Created lazily on the first getInstance call and shared for the rest of the process.
     */
    private static ActivityMessenger instance;

    private ActivityMessenger() {
    }

    public static ActivityMessenger getInstance() {
        if (instance == null)
            instance = new ActivityMessenger();
        return instance;
    }

    private List<Activity> activities = new ArrayList<>();

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    public void showMessage(String message, boolean isLong) {
        ArrayList<View> views = new ArrayList<>();
        View target;
        for (Activity activity : activities) {
            target = activity.findViewById(R.id.root);
            if (target != null)
                views.add(target);
        }

        if (views.isEmpty()) {
            Toast.makeText(App.instance, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } else
            for (View view : views)
                Snackbar.make(view, message, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();


    }
}
