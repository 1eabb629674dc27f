/*
 * Tests a catalog's image screen on a phone-sized screen: the count label on each row, paging,
 * back handling, refresh, the image popup and export to PDF. Glide is torn down before each test,
 * so no image is served from an earlier test's cache. pages() checks a PDF by taking the centre
 * colour of the single picture on each page and finding the stub media file whose centre colour is
 * nearest. Changes to the stub backend are undone in finally.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.pdf.PdfPaths;
import stub.backend.Backend;

// A phone's screen: a catalog's page-sized image row then fits in the list whole.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner.class)
public class CatalogImageFragmentTest {

    /** The seed's catalog 1: 21 pages of its own, then the back page it shares with catalog 2. */
    private static final List<String> CATALOG_1 = new ArrayList<>();
    /**
     * Catalog 2's third file is also catalog 1's last page, so both catalogs load that same image.
     */
    private static final List<String> CATALOG_2 = Arrays.asList("c2-1.png", "c2-2.png", "c2-3.png");

    static {
        // Locale.ROOT keeps the zero-padded numbers as ASCII digits whatever the default locale
        // is, giving c1-01.png to c1-21.png.
        for (int i = 1; i <= 21; i++) CATALOG_1.add(String.format(Locale.ROOT, "c1-%02d.png", i));
        CATALOG_1.add("c2-3.png");
    }

    /**
     * Started on the first call to openCatalog and reused when a test opens a second catalog.
     */
    private MenuActivity menu;

    @Before
    public void freshGlide() {
        // Glide keeps its caches in statics, which outlive a test; a new app process starts empty.
        Glide.tearDown();
    }

    /** Opens the catalog at the position in the catalog tab, and waits for its first page. */
    private View openCatalog(int position) {
        // Only the first call starts the menu and switches tabs; later calls expect the catalog
        // tab to be showing again.
        if (menu == null) {
            menu = Host.startMenu(RuntimeEnvironment.getApplication());
            menu.findViewById(R.id.navigation_catalog).performClick();
            Host.runUntil(() -> Host.shown(menu) instanceof CatalogFragment);
        }
        RecyclerView catalogs = Host.shown(menu).requireView().findViewById(R.id.catalog_list_rv);
        // The wait ends once the catalog row at this position exists, since the list fills after
        // the tab appears.
        Host.runUntil(() -> catalogs.getChildCount() > position);
        catalogs.getChildAt(position).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogImageFragment);
        View screen = Host.shown(menu).requireView();
        RecyclerView rows = screen.findViewById(R.id.picture_list_rv);
        Host.runUntil(() -> rows.getChildCount() > 0);
        return screen;
    }

    /** Asks for a PDF of the catalog shown and waits for its file. */
    private File createPdf(View screen, String title) {
        // The file is expected at the PDF directory path joined with the title and ".pdf", and its
        // appearance is the only sign the export has finished.
        File pdf = new File(PdfPaths.getPdfDirectory(menu) + title + ".pdf");
        askForPdf(screen, title);
        Host.runUntil(pdf::exists);
        return pdf;
    }

    /** Asks for a PDF of the catalog shown under the title, granting the permission it asks for. */
    private void askForPdf(View screen, String title) {
        View create = screen.findViewById(R.id.create_pdf_btn);
        Dialog before = ShadowDialog.getLatestDialog();
        create.performClick();
        // If no new dialog appeared, the tap asked for the storage permission, so the permission
        // is granted and the tap repeated.
        if (ShadowDialog.getLatestDialog() == before) {
            // the first time the app asks for the permission instead
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            create.performClick();
        }
        // The latest dialog is taken to be the title dialog, whether it came from the first tap or
        // the second.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.pdf_title_et)).setText(title);
        dialog.findViewById(R.id.pdf_title_ok_btn).performClick();
    }

    /**
     * Which of the catalog's files each page of the PDF shows, in page order: the one whose colour
     * at the centre is nearest to the page's only picture's.
     */
    private static List<String> pages(File pdf, List<String> catalog) throws Exception {
        List<String> pages = new ArrayList<>();
        PdfReader reader = new PdfReader(pdf.getPath());
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Each page's XObject resources must hold exactly one picture, otherwise no single
            // file can be matched to the page.
            PdfDictionary pictures = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            assertEquals("pictures on page " + page, 1, pictures.size());
            // The one key is used to resolve the picture, through an indirect reference if there
            // is one, into its stream.
            PRStream picture = (PRStream) PdfReader.getPdfObject(pictures.get(pictures.getKeys().iterator().next()));
            // The raw stream bytes go to ImageIO undecoded, so this works only when the picture is
            // stored in a format ImageIO reads directly.
            int colour = centre(ImageIO.read(new ByteArrayInputStream(PdfReader.getStreamBytesRaw(picture))));
            String nearest = null;
            int distance = Integer.MAX_VALUE;
            for (String file : catalog) {
                // Each candidate is read from stubs/backend/media, relative to the working
                // directory the tests run in.
                int other = centre(ImageIO.read(new File("stubs/backend/media", file)));
                // The distance is the sum of the channel differences. For example 0x102030 against
                // 0x112233 gives 1 + 2 + 3 = 6; the red shift is exact because centre drops the
                // alpha bits.
                int d = Math.abs((colour >> 16) - (other >> 16)) + Math.abs((colour >> 8 & 255) - (other >> 8 & 255))
                        + Math.abs((colour & 255) - (other & 255));
                // Strict less-than means that on a tie the file listed first in the catalog wins.
                if (d < distance) {
                    nearest = file;
                    distance = d;
                }
            }
            pages.add(nearest);
        }
        reader.close();
        return pages;
    }

    private static int centre(BufferedImage image) {
        // The & 0xffffff drops the alpha byte, leaving 24-bit RGB.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void theImagesShowWithTheirCountPageByPageAndAnImageOpensInTheImageDialog() {
        View screen = openCatalog(0);
        assertEquals("کاتالوگ کیف ۱۴۰۳", ((TextView) screen.findViewById(R.id.name_bar)).getText().toString());
        RecyclerView rows = screen.findViewById(R.id.picture_list_rv);
        // The count label reads 22 on the first row even though the first page holds only 20
        // images.
        assertEquals(Arrays.asList("1", " / ", "22"), Host.texts(rows.getChildAt(0)));
        // 20 images plus a loading row make 21 items, and the second page then brings the total to
        // 20 + 2 = 22.
        assertEquals(21, rows.getAdapter().getItemCount());

        Host.scroll(rows, 100000);
        Host.runUntil(() -> rows.getAdapter().getItemCount() == 22);
        // A second scroll brings the newly appended last row into view.
        Host.scroll(rows, 100000);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(Arrays.asList("22", " / ", "22"), Host.texts(last));

        last.findViewById(R.id.image_phv_row).performClick();
        PopupWindow popup = shadowOf(menu.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.img));
    }

    @Test
    public void backScrollsToTheTopFirstThenCloses() {
        View screen = openCatalog(0);
        RecyclerView rows = screen.findViewById(R.id.picture_list_rv);
        // A scroll of 300 pixels moves the first row out of complete view, so a back press has
        // something to undo.
        Host.scroll(rows, 300);

        menu.onBackPressed();
        // Two seconds let the scroll back to the top finish before the first row is checked.
        Host.runFor(2000);
        assertTrue(Host.shown(menu) instanceof CatalogImageFragment);
        // The first back press only scrolls to the top and leaves the image screen showing; the
        // second press closes it.
        assertEquals(0, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogFragment);
    }

    @Test
    public void aRefreshAfterTheLastPageLoadsAgainFromTheFirst() {
        View screen = openCatalog(0);
        RecyclerView rows = screen.findViewById(R.id.picture_list_rv);
        Host.scroll(rows, 100000);
        Host.runUntil(() -> rows.getAdapter().getItemCount() == 22);

        Host.scroll(rows, -100000);
        CatalogImageFragment images = (CatalogImageFragment) Host.shown(menu);
        // The list is at the top again before the refresh, after all 22 images have loaded.
        Host.pullToRefresh(screen.findViewById(R.id.swipeRefresh), images);
        Host.runUntil(() -> rows.getAdapter().getItemCount() == 21);
        assertEquals(Arrays.asList("1", " / ", "22"), Host.texts(rows.getChildAt(0)));
    }

    @Test
    public void aCatalogBecomesAPdfOfOnePagePerImageInOrderAndShowOpensIt() throws Exception {
        View screen = openCatalog(0);
        File pdf = createPdf(screen, "bags");
        assertEquals(menu.getString(R.string.pdf_success), ShadowToast.getTextOfLatestToast());
        // Every image becomes one page, in catalog order, including the shared back page at the
        // end.
        assertEquals(CATALOG_1, pages(pdf, CATALOG_1));

        screen.findViewById(R.id.show_pdf_btn).performClick();
        Intent shown = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("application/pdf", shown.getType());
        // Show opens the file just written, by its title, as an application/pdf view intent.
        assertTrue(shown.getData().getPath().endsWith("/bags.pdf"));
    }

    @Test
    public void aPdfHoldsEveryImageInOrderEvenWhenTheLastImageIsInFirst() throws Exception {
        // Catalog 2's PDF leaves its back page, the last of catalog 1 too, in Glide's memory cache:
        // in catalog 1's PDF that load ends at once, before all the others.
        View belts = openCatalog(1);
        // Exporting catalog 2 first leaves c2-3.png in Glide's memory cache for catalog 1's export
        // that follows.
        assertEquals(CATALOG_2, pages(createPdf(belts, "belts"), CATALOG_2));
        // Going back to the catalog tab lets openCatalog(0) reuse the running menu.
        belts.findViewById(R.id.actionbar_back_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogFragment);

        View bags = openCatalog(0);
        assertEquals(CATALOG_1, pages(createPdf(bags, "bags"), CATALOG_1));
    }

    @Test
    public void aPictureThatCannotBeLoadedIsToldAndNoPdfIsWritten() throws Exception {
        // Image 22 is pointed at a file that does not exist, so one picture of the catalog cannot
        // load.
        Backend.execute("UPDATE catalog_images SET file = 'missing.png' WHERE id = ?", 22);
        try {
            View screen = openCatalog(0);
            askForPdf(screen, "broken");
            Host.runUntil(() -> menu.getString(R.string.server_response_error).equals(ShadowToast.getTextOfLatestToast()));
            // An extra second of waiting gives a late write the chance to appear before the file
            // is checked.
            Host.runFor(1000);
            assertFalse(new File(PdfPaths.getPdfDirectory(menu) + "broken.pdf").exists());
        } finally {
            // Image 22 is pointed back at its seed file, c2-3.png.
            Backend.execute("UPDATE catalog_images SET file = 'c2-3.png' WHERE id = ?", 22);
        }
    }
}
