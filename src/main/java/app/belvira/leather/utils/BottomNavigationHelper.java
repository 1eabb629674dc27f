/*
 * Sets fixed labels and no selection shift on a bottom navigation bar through the Material
 * component's public setters.
 */
package app.belvira.leather.utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Shows every item's label and stops items from shifting when selected. The item views stay as
 * they are, so a badge can still be added to one of them.
 */
public class BottomNavigationHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        // LABELED shows every item's label, selected or not.
        view.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
