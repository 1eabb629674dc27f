/*
 * Exercises product-detail image viewing: the dot indicator under the slider, the popup opened by
 * tapping a slide, and the fullscreen fragment opened by the fullscreen icon. Products are reached
 * through the Host and ProductDetailFragmentTest helpers. dotDrawable reads which drawable
 * resource each dot was created from through its Robolectric shadow, and counter reads the
 * fullscreen counter's text. The last test edits the stub backend's image table and puts the rows
 * back in a finally block.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FullscreenImageFragmentTest {

    private static int dotDrawable(View dots, int i) {
        // The shadow's creation resource id tells an active dot from an inactive one without
        // comparing pixels.
        return shadowOf(((ImageView) ((ViewGroup) dots).getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    private static FullscreenImageFragment openFullscreen(MenuActivity menu, View page) {
        page.findViewById(R.id.full_screen_iv).performClick();
        // The fullscreen screen is shown by a fragment transaction, so the test polls until it is
        // on top.
        Host.runUntil(() -> Host.shown(menu) instanceof FullscreenImageFragment);
        return (FullscreenImageFragment) Host.shown(menu);
    }

    private static String counter(FullscreenImageFragment fullscreen) {
        return ((TextView) fullscreen.getView().findViewById(R.id.image_counter_tv)).getText().toString();
    }

    @Test
    public void slideTapOpensTheImageListAndTheFullscreenIconTheCountedPager() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        ProductDetailFragment detail = Host.openFromList(menu, ProductDetailFragmentTest.PRODUCT_1);
        View page = ProductDetailFragmentTest.loaded(detail);
        ViewPager2 slider = page.findViewById(R.id.viewPager);
        slider.setCurrentItem(2);
        // setCurrentItem scrolls smoothly; 500 ms lets the page settle and the dots update.
        Host.runFor(500);
        assertEquals(R.drawable.active_dot, dotDrawable(page.findViewById(R.id.SliderDots), 2));
        assertEquals(R.drawable.non_active_dot, dotDrawable(page.findViewById(R.id.SliderDots), 0));

        ((RecyclerView) slider.getChildAt(0)).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.imageView).performClick();
        // getLatestPopupWindow returns the most recently shown popup, which is the image list just
        // opened by the tap.
        PopupWindow images = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(images.isShowing());
        assertEquals(8, ((ViewGroup) images.getContentView().findViewById(R.id.SliderDots)).getChildCount());
        // The popup shows one dot per image (8) and opens on the tapped image, index 2.
        assertEquals(2, ((ViewPager2) images.getContentView().findViewById(R.id.viewPager)).getCurrentItem());
        images.getContentView().findViewById(R.id.close).performClick();
        assertFalse(images.isShowing());

        FullscreenImageFragment fullscreen = openFullscreen(menu, page);
        // The total count and the counter both read 8 on the first image.
        assertEquals("8", ((TextView) fullscreen.getView().findViewById(R.id.image_count_tv)).getText().toString());
        assertEquals("8", counter(fullscreen));
        // Opening fullscreen forces landscape and hides the bottom menu; back restores portrait
        // and shows the menu again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.getRequestedOrientation());
        assertFalse(menu.findViewById(R.id.relativeLayout_menu).isShown());
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) == detail);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu.getRequestedOrientation());
        assertTrue(menu.findViewById(R.id.relativeLayout_menu).isShown());

        // The exit icon must return to the same detail fragment, just as back does.
        openFullscreen(menu, page).getView().findViewById(R.id.exit_fullscreen_img).performClick();
        Host.runUntil(() -> Host.shown(menu) == detail);
    }

    @Test
    public void fullscreenCounterFollowsTheSwipedImage() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = ProductDetailFragmentTest.loaded(Host.openFromList(menu, ProductDetailFragmentTest.PRODUCT_1));
        FullscreenImageFragment fullscreen = openFullscreen(menu, page);
        ViewPager2 pager = fullscreen.getView().findViewById(R.id.viewPager);
        // With 8 images the counter shows 8 minus the position: position 3 gives 5, and position 7
        // gives 1.
        pager.setCurrentItem(3);
        Host.runFor(500);
        assertEquals("5", counter(fullscreen)); // it counts down: 8 on the first image, 1 on the last
        pager.setCurrentItem(7);
        Host.runFor(500);
        assertEquals("1", counter(fullscreen));
    }

    @Test
    public void aProductWithoutPicturesOpensAnEmptyFullscreen() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        // Removes product 3's images; the copy opened below is expected to show that product, so
        // the fullscreen counter reads 0.
        Backend.execute("DELETE FROM product_images WHERE product_id = ?", 3);
        try {
            FullscreenImageFragment fullscreen = openFullscreen(menu, ProductDetailFragmentTest.loaded(Host.openCopy(menu, "103", "1")));
            assertEquals("0", counter(fullscreen));
        } finally {
            // Puts back the two deleted rows whether or not the assertion passed.
            Backend.execute("INSERT INTO product_images (product_id, file, sort_no) VALUES (3, 'p03-1.png', 1), (3, 'p03-2.png', 2)");
        }
    }
}
