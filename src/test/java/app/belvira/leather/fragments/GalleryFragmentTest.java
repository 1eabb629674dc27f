/*
 * Walks from the my-store tab to the shop's gallery list and into a gallery's images, checking the
 * screens, the image popup and the back behaviour. openGallery performs the whole path and asserts
 * the two gallery names on the way, so every test that uses it starts from a known list. The menu
 * field keeps the activity for later back presses.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;

// A phone's screen: an image row then fits in the list whole.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /**
     * Set by openGallery, or directly by a test that builds its own path.
     */
    private MenuActivity menu;

    /** Opens the my-store tab's gallery, then the gallery at the position, and waits for its images. */
    private RecyclerView openGallery(int position) {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_mystore).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);
        View galleryRow = Host.shown(menu).requireView().findViewById(R.id.store_gallery_ll);
        // The gallery row stays hidden until the shop info has loaded, so a click before then
        // would open nothing.
        Host.runUntil(() -> galleryRow.getVisibility() == View.VISIBLE);
        galleryRow.performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof GalleryFragment);
        RecyclerView galleries = Host.shown(menu).requireView().findViewById(R.id.gallery_list_rv);
        // Waiting for laid-out children, not just adapter data, makes getChildAt(position) below
        // valid.
        Host.runUntil(() -> galleries.getChildCount() > 0);
        assertEquals(Arrays.asList("کارگاه", "فروشگاه"), Host.texts(galleries));

        // Child index equals gallery position here because the list is short and unscrolled.
        galleries.getChildAt(position).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof GalleryImageFragment);
        RecyclerView rows = Host.shown(menu).requireView().findViewById(R.id.picture_list_rv);
        Host.runUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void theGalleryRowListsTheShopsGalleriesAndAGalleryItsImagesWhichOpenInTheImageDialog() {
        RecyclerView rows = openGallery(0);
        assertEquals("کارگاه", ((TextView) Host.shown(menu).requireView().findViewById(R.id.name_bar)).getText().toString());
        assertEquals(4, rows.getAdapter().getItemCount());
        // Each image row counts its position from one over the total: row 0 of 4 reads 1 / 4.
        assertEquals(Arrays.asList("1", " / ", "4"), Host.texts(rows.getChildAt(0)));

        rows.getChildAt(0).findViewById(R.id.image_phv_row).performClick();
        // The image dialog is a PopupWindow, found through the application's shadow.
        PopupWindow popup = shadowOf(menu.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.img));
    }

    @Test
    public void backScrollsTheImagesToTheTopFirstThenClosesEachScreenInTurn() {
        RecyclerView rows = openGallery(1);
        // Scrolls 300 pixels down so the first row is no longer completely visible.
        Host.scroll(rows, 300);

        menu.onBackPressed();
        // The first back press scrolls the list to the top instead of leaving; 2000 ms lets that
        // smooth scroll finish.
        Host.runFor(2000);
        assertTrue(Host.shown(menu) instanceof GalleryImageFragment);
        assertEquals(0, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // Each further back press closes one screen: images, then galleries, then back to the shop
        // info.
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof GalleryFragment);
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);
    }

    @Test
    public void aGalleryRowOpensItsImagesAfterAGalleryScreenAboveItClosed() {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_mystore).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);
        View galleryRow = Host.shown(menu).requireView().findViewById(R.id.store_gallery_ll);
        Host.runUntil(() -> galleryRow.getVisibility() == View.VISIBLE);
        galleryRow.performClick(); // a double tap opens two gallery screens
        galleryRow.performClick();
        // Waits until the topmost gallery screen has loaded its rows.
        Host.runUntil(() -> Host.shown(menu) instanceof GalleryFragment
                && ((RecyclerView) Host.shown(menu).requireView().findViewById(R.id.gallery_list_rv)).getChildCount() > 0);
        Fragment top = Host.shown(menu);
        menu.onBackPressed();
        // Back closes only the top duplicate; the test waits until some other fragment is shown.
        Host.runUntil(() -> Host.shown(menu) != top);

        // The list is read from the gallery screen now shown, not from the one just closed.
        RecyclerView galleries = Host.shown(menu).requireView().findViewById(R.id.gallery_list_rv);
        Host.runUntil(() -> galleries.getChildCount() > 0);
        galleries.getChildAt(0).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof GalleryImageFragment);
    }
}
