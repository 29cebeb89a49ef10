/*
 * Backs a checkbox list of packages, placing packages whose keys already exist in the blacklist
 * preferences first and marking them checked. The constructor edits the passed-in list in place.
 * It drops any package that is also a stored key, prepends every stored key, and records the
 * resulting size and initial check states. getView turns each package name into a label and icon
 * through PackageManager, reusing row views through a holder kept in the view's tag. Check state
 * is kept by position in checkedStates, so it stays aligned only while packages keeps this order.
 */
package ds.cpuoverlay.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import ds.cooltool.R;
import ds.cpuoverlay.App;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppListAdapter extends BaseAdapter {

    /**
     * Item count fixed at construction; getCount returns this field, not packages.size().
     */
    public int count;
    public List<String> packages;
    /**
     * Check state by list position; positions that were never put read as false.
     */
    public SparseBooleanArray checkedStates;

    private Context context;

    public AppListAdapter(Context context, List<String> packages) {
        this.packages = packages;
        this.context = context;

        // Get values from preferences
        SharedPreferences prefs = App.blacklistPrefs();
        Map<String, ?> entries = prefs.getAll();

        // These non-package keys are removed so they never become list rows.
        entries.remove("version");
        entries.remove("device_id");
        Set<String> set = entries.keySet();

        // Remove packages already stored in preferences to avoid duplicates
        for (int i = 0; i < this.packages.size(); i++) {
            // Stepping i back after a removal keeps the element that slid into slot i from being
            // skipped; for example, removing index 2 of five moves the old index 3 down to 2,
            // which is then checked on the next pass.
            if (set.contains(this.packages.get(i))) {
                this.packages.remove(i);
                i--;
            }
        }

        // Insert the list from the saved preferences
        this.packages.addAll(0, set);
        count = this.packages.size();
        checkedStates = new SparseBooleanArray(count);

        // Initializing CheckedItems with true
        for (int i = 0; i < set.size(); i++) {
            // After the prepend, the stored keys occupy positions 0 to set.size()-1, so exactly
            // those start checked; for example, 3 stored keys mark positions 0, 1 and 2.
            checkedStates.put(i, true);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.blacklist_item, null);

            // Cache the child views in a holder
            viewHolder = new ViewHolder();
            viewHolder.labelCheck = (CheckBox)view.findViewById(R.id.blackListName);
            viewHolder.iconImage = (ImageView)view.findViewById(R.id.blackListImg);

            view.setTag(viewHolder);
        } else {
            // Recover ViewHolder from view
            viewHolder = (ViewHolder)view.getTag();
        }

        // Set item label

        String label = "";

        try {
            // An unknown package leaves the label as the empty string.
            label = (String)context.getPackageManager()
                    .getApplicationLabel(
                            context.getPackageManager()
                                    .getApplicationInfo(packages.get(position), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        viewHolder.labelCheck.setText(label);
        viewHolder.labelCheck.setChecked(checkedStates.get(position));

        // Set item icon

        try {
            viewHolder.iconImage.setImageDrawable(context.getPackageManager().getApplicationIcon(packages.get(position)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    private class ViewHolder {
        CheckBox labelCheck;
        ImageView iconImage;
    }

}
