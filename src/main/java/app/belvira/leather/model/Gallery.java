/*
 * Carries a gallery's id and title as strings, empty when built with the no-argument constructor.
 */
package app.belvira.leather.model;

public class Gallery {
    private String galleryId = "";
    private String title = "";

    public Gallery() {
    }

    /**
     * Only galleryId and title are kept. shopId is dropped.
     */
    public Gallery(String galleryId, String title, String shopId) {
        // A null argument replaces the "" default and stays null.
        this.galleryId = galleryId;
        this.title = title;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public String getTitle() {
        return title;
    }
}
