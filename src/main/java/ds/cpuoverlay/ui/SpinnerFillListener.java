/*
 * Lets three spinners in CustomizeActivity act as pickers for three text fields. Picking an entry
 * copies its text into the paired field, and then the spinner goes back to its first item.
 */
package ds.cpuoverlay.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

class SpinnerFillListener implements AdapterView.OnItemSelectedListener {

    final Spinner firstSpinner, secondSpinner, thirdSpinner;
    final EditText firstText, secondText, thirdText;
    final CustomizeActivity activity;

    SpinnerFillListener(CustomizeActivity activity, Spinner firstSpinner, EditText firstText, Spinner secondSpinner, EditText secondText, Spinner thirdSpinner, EditText thirdText) {
        this.activity = activity;
        this.firstSpinner = firstSpinner;
        this.firstText = firstText;
        this.secondSpinner = secondSpinner;
        this.secondText = secondText;
        this.thirdSpinner = thirdSpinner;
        this.thirdText = thirdText;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the resting item and is never copied.
        if (i != 0) {
            String s = (String) adapterView.getSelectedItem();
            if (adapterView == firstSpinner)
                firstText.setText(s);
            else if (adapterView == secondSpinner)
                secondText.setText(s);
            else if (adapterView == thirdSpinner)
                thirdText.setText(s);
            // Resetting to 0 calls this listener again with i == 0, which the check above ignores.
            // It also lets the same entry be picked again later.
            adapterView.setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
