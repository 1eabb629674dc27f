/*
 * Tests of VideoFragment, opened from the video icon of a product detail page reached from the
 * product list or from a cart row. openVideo taps the icon and waits for the fragment, and the
 * tests then wait for the player's URI to be set, since the video address is fetched after the
 * fragment opens. They also check the back key's order, from fullscreen to the detail and then to
 * the list, and the empty layout for a product without a video. Detail pages are loaded through
 * helpers of ProductDetailFragmentTest.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    /**
     * The page must be a loaded detail view whose video icon is shown; the helper waits only for
     * the fragment, not for its video.
     */
    private static VideoFragment openVideo(MenuActivity menu, View page) {
        page.findViewById(R.id.product_video_iv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof VideoFragment);
        return (VideoFragment) Host.shown(menu);
    }

    @Test
    public void videoIconPlaysTheVideoAndBackLeavesFullscreenBeforeClosing() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        ProductDetailFragment detail = Host.openFromList(menu, ProductDetailFragmentTest.PRODUCT_1);
        VideoFragment video = openVideo(menu, ProductDetailFragmentTest.loaded(detail));
        VideoView player = video.getView().findViewById(R.id.videoview);
        // The URI is set asynchronously, so the test waits for it before comparing.
        Host.runUntil(() -> shadowOf(player).getVideoURIString() != null);
        assertEquals("https://app.example/media/v1.mp4", shadowOf(player).getVideoURIString());
        assertTrue(Host.texts(video.getView()).contains(ProductDetailFragmentTest.PRODUCT_1));

        video.getView().findViewById(R.id.full_screen_iv).performClick();
        // Fullscreen asks for landscape, and the first back only restores portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.getRequestedOrientation());
        menu.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu.getRequestedOrientation());
        // The wait gives a wrong pop time to happen; the video must still be the shown fragment.
        Host.runFor(200);
        assertEquals(video, Host.shown(menu));
        menu.onBackPressed();
        // The second back returns to the same detail instance, and a third back reaches the list.
        Host.runUntil(() -> Host.shown(menu) == detail);
        menu.onBackPressed(); // the detail has the back key again
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment);
    }

    @Test
    public void aCartRowsDetailPlaysTheProductsVideo() {
        // A cart row for copy 101 under the signed-in customer, so the cart lists it.
        ShoppingCartFragmentTest.putInCart("101", ProductDetailFragmentTest.PRODUCT_1, "1", "", Host.CUSTOMER_ID);
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView cart = ShoppingCartFragmentTest.openCart(menu);
        Host.tap(Host.rowWith(cart, ProductDetailFragmentTest.PRODUCT_1));
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment);

        VideoFragment video = openVideo(menu, ProductDetailFragmentTest.loaded((ProductDetailFragment) Host.shown(menu)));
        VideoView player = video.getView().findViewById(R.id.videoview);
        Host.runUntil(() -> shadowOf(player).getVideoURIString() != null);
        assertEquals("https://app.example/media/v1.mp4", shadowOf(player).getVideoURIString());
    }

    @Test
    public void productWithoutAVideoShowsTheEmptyLayout() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = ProductDetailFragmentTest.loaded(Host.openFromList(menu, "کیف دستی مدل 02"));
        // The video is taken down after the list was loaded, so the detail still shows the icon.
        Backend.execute("UPDATE products SET video = '' WHERE id = ?", 2);
        try {
            VideoFragment video = openVideo(menu, page);
            // With an empty video field the fragment shows its empty layout and never sets a URI
            // on the player.
            Host.runUntil(() -> video.getView().findViewById(R.id.nothing_layout).isShown());
            assertNull(shadowOf((VideoView) video.getView().findViewById(R.id.videoview)).getVideoURIString());
        } finally {
            // Puts back product 2's seeded video file name even if an assertion failed.
            Backend.execute("UPDATE products SET video = ? WHERE id = ?", "v2.mp4", 2);
        }
    }
}
