/*
 * Tests the call button on a product detail. call() taps it and waits for a new AlertDialog
 * listing the seller's numbers, and each number button must start a dial, view or SMS intent or,
 * when the number is missing, show its own toast. One test blanks a store's numbers in the stub
 * backend and restores them in finally. Another points the detail at an unknown store and expects
 * a toast with no numbers dialog.
 */
package app.belvira.leather.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PhoneDialogTest {

    /** Taps the detail's call button and waits for the seller's numbers. */
    private static Dialog call(View page) {
        // The previous dialog is remembered so the wait ends only when a different AlertDialog
        // appears, not at one left from an earlier tap.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.info_call_rl).performClick();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static View detailPage(MenuActivity menu, String copyId, String storeId) {
        return loaded(Host.openCopy(menu, copyId, storeId));
    }

    private static View loaded(app.belvira.leather.fragments.ProductDetailFragment detail) {
        // The scroll view being shown is taken as the sign that the detail has finished loading.
        Host.runUntil(() -> detail.getView().findViewById(R.id.product_vscrollview).isShown());
        return detail.getView();
    }

    @Test
    public void callListsTheSellersNumbersAndDialsTextsOrOpensWhatsApp() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = loaded(Host.openFromList(menu, "جاکارتی مدل 24"));
        // The buyer is in the US (001); the seller's Iranian numbers keep their 0098.
        assertTrue(Host.texts(call(page).getWindow().getDecorView()).contains("00982188776657")); // fax
        Object[][] buttons = {
                {R.id.select_tel_btn, Intent.ACTION_DIAL, "tel:00982188776655"},
                {R.id.select_tel2_btn, Intent.ACTION_DIAL, "tel:00982188776656"},
                {R.id.select_mobile_btn, Intent.ACTION_DIAL, "tel:00989121110000"},
                {R.id.select_whatsapp_btn, Intent.ACTION_VIEW, "https://example.com/whatsapp/989121110000"},
                {R.id.select_sms_btn, Intent.ACTION_VIEW, "smsto:00989121110000"}};
        for (Object[] button : buttons) {
            // call opens a new dialog for every button, so each click lands on a freshly shown
            // list.
            call(page).findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass reads only the
            // intent its own click started.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(button[1], started.getAction());
            assertEquals(button[2], started.getDataString());
        }
    }

    @Test
    public void eachMissingNumberHasItsOwnMessageAndAReplyWithoutFaxOrWhatsAppOpens() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = detailPage(menu, "126", "2"); // S2 has no second phone, fax or WhatsApp
        // The numbers are blanked after the page has loaded, so they can reach the dialog only
        // through the request the call tap makes.
        Backend.execute("UPDATE stores SET tel = '', mobile = '' WHERE id = ?", 2);
        try {
            Dialog numbers = call(page);
            int[][] buttons = {
                    {R.id.select_tel_btn, R.string.no_phone1},
                    {R.id.select_tel2_btn, R.string.no_phone2},
                    {R.id.select_mobile_btn, R.string.no_mobile},
                    {R.id.select_whatsapp_btn, R.string.no_mobile_whatsapp},
                    {R.id.select_sms_btn, R.string.no_mobile}};
            // The mobile and SMS buttons share the no_mobile message, while WhatsApp has a message
            // of its own.
            for (int[] button : buttons) {
                numbers.findViewById(button[0]).performClick();
                assertEquals(menu.getString(button[1]), ShadowToast.getTextOfLatestToast());
            }
            assertTrue(numbers.isShowing());
            // None of the refused buttons started an activity, and the dialog stays open.
            assertNull(shadowOf(menu).getNextStartedActivity());
        } finally {
            // The seed's telephone and mobile for store 2 are written back so later tests see the
            // original store.
            Backend.execute("UPDATE stores SET tel = ?, mobile = ? WHERE id = ?", "32221100", "00989122220000", 2);
        }
    }

    @Test
    public void sellerWithoutARecordShowsNoExistPhone() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = detailPage(menu, "124", "999"); // a seller the server no longer knows
        page.findViewById(R.id.info_call_rl).performClick();
        Host.runUntil(() -> menu.getString(R.string.no_exist_phone).equals(ShadowToast.getTextOfLatestToast()));
        // Only the toast appears, and the latest dialog is not an AlertDialog, so no numbers list
        // was shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
