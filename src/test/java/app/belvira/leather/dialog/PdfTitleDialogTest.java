/*
 * Checks that the PDF title dialog asks for the soft keyboard on its own window and leaves the
 * activity window's keyboard state alone. The storage permission is granted first, so the
 * create-PDF tap on order "#2" opens the title dialog straight away.
 */
package app.belvira.leather.dialog;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.fragments.YourOrderFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class PdfTitleDialogTest {

    @Test
    public void opensTheKeyboardInItsOwnWindowNotInTheScreenBeneath() {
        // With the permission granted before the tap, the app shows no permission request ahead of
        // the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        YourOrderFragmentTest.openOrder(menu, "#2");

        menu.findViewById(R.id.create_pdf_btn).performClick();
        Host.runFor(500);
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        // SOFT_INPUT_MASK_STATE keeps only the state bits of softInputMode and drops the adjust
        // bits, so the two windows are compared on keyboard state alone.
        assertEquals(SOFT_INPUT_STATE_VISIBLE, title.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_STATE);
        assertNotEquals(SOFT_INPUT_STATE_VISIBLE, menu.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_STATE);
    }
}
