/*
 * SeekBar listener that, during a touch drag, shows a small popup above the thumb with the bar's
 * current value. The popup is inflated on the first drag and reused afterwards. Each progress
 * change repositions it from the bar's on-screen location, padding and thumb offset. Subclasses
 * supply nothing beyond this, but the class must not be loaded before App.onCreate, since its
 * sizes come from App.instance.
 */
package ds.cpuoverlay;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ds.cooltool.R;
import ds.cpuoverlay.system.AppUtils;

public abstract class SeekBarPopupListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Both sizes are computed once at class load from App.instance, which must already be set.
     */
    public static final int popupOffsetY = AppUtils.dpToPx(App.instance, 60);
    public static final int popupSize = AppUtils.dpToPx(App.instance, 48);

    private PopupWindow popup;
    private TextView popupText;

    /**
     * Centres the popup horizontally over the thumb and places it popupOffsetY pixels above the
     * bar's top edge in window coordinates.
     */
    private void updatePopup(SeekBar seekBar) {
        int[] loc = new int[2];
        seekBar.getLocationInWindow(loc);

        float thumbX = loc[0] + seekBar.getPaddingLeft() + seekBar.getThumbOffset();

        // This is the fraction of the track that is filled. The track width excludes both paddings
        // and a thumb offset on each side, so the thumb stays inside the drawn track.
        float progressOffset = (float) seekBar.getProgress() / seekBar.getMax();
        int progressWidth = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight() - seekBar.getThumbOffset() * 2;

        // Example: thumbX 100, track width 400 and progress 50 of 100 give 100 + 200 - 24 = 276,
        // with popupSize 48 and integer half 24.
        int popupX = (int) (thumbX + progressWidth * progressOffset - popupSize / 2);
        int popupY = loc[1] - popupOffsetY;

        // Passing -1 for width and height keeps the popup's current size.
        popup.update(popupX, popupY, -1, -1);
        popupText.setText(String.valueOf(AppUtils.getSeekBarValue(seekBar)));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes must not move a popup that may not be showing; keys can
        // change the progress before any drag has built the popup.
        if (fromUser && popup != null) {
            updatePopup(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The popup is created only once and kept across drags.
        if (popup == null) {
            View popupView = LayoutInflater.from(seekBar.getContext()).inflate(R.layout.seekbar_popup, null);
            popup = new PopupWindow(popupView, popupSize, popupSize);

            popupText = (TextView) popupView.findViewById(R.id.text);
            popup.setAnimationStyle(R.style.AnimationPopup);
        }

        // The popup is shown at 0,0 first and then moved at once by updatePopup to the thumb
        // position.
        popup.showAtLocation(seekBar, Gravity.NO_GRAVITY, 0, 0);
        updatePopup(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The popup is only hidden and stays in place for reuse on the next drag.
        popup.dismiss();
    }
}
