/*
 * Carries a catalog page image's url and allCount as strings; the no-argument form leaves both
 * empty.
 */
package app.belvira.leather.model;

public class CatalogImage {
    private String url = "";
    private String allCount = "";

    public CatalogImage() {
    }

    /**
     * Only url and allCount are kept. id and pdfId are dropped.
     */
    public CatalogImage(String id, String url, String allCount, String pdfId) {
        // Stored as given, so a null argument stays null.
        this.url = url;
        this.allCount = allCount;
    }

    public String getUrl() {
        return url;
    }

    public String getAllCount() {
        return allCount;
    }
}
