/*
 * Carries a catalog's id and title as strings, empty when built with the no-argument constructor.
 */
package app.belvira.leather.model;

public class CatalogItem {
    private String catalogId = "";
    private String title = "";

    public CatalogItem() {
    }

    /**
     * Only catalogId and title are kept. storeId is dropped.
     */
    public CatalogItem(String catalogId, String title, String storeId) {
        // Stored as given; a null argument is returned by the getter as null.
        this.catalogId = catalogId;
        this.title = title;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getTitle() {
        return title;
    }
}
