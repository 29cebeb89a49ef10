/*
 * Maps a preset backup or restore result code to a message string and shows it through
 * ActivityMessenger. Codes without a case show nothing.
 */
package ds.cpuoverlay.preset;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.ui.ActivityMessenger;

public class ResultNotifier {
    public static void showResult(int resultCode) {
        int id;
        // Codes 0 to 5 and 9 each have a message. The cases are listed out of numeric order, which
        // does not change the result.
        switch (resultCode) {
            case 0:
                id = R.string.success;
                break;
            case 1:
                id = R.string.connection_error;
                break;
            case 5:
                id = R.string.user_not_found;
                break;
            case 2:
                id = R.string.backup_not_found;
                break;
            case 4:
                id = R.string.io_error;
                break;
            case 3:
                id = R.string.timeout;
                break;
            case 9:
                id = R.string.fail;
                break;
            default:
                // -1 marks an unknown code, and the check below skips showing a message for it.
                id = -1;
                break;
        }

        if (id != -1) {
            ActivityMessenger.getInstance().showMessage(App.instance.getString(id), true);
        }
    }
}
