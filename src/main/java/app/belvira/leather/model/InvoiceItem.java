/*
 * Holds one invoice line as strings: product id, title, image, price, quantity, total and
 * explanation, all fixed after construction. Nothing here computes total from price and quantity;
 * total is stored exactly as passed.
 */
package app.belvira.leather.model;

/**
 * One product row of an invoice. price and total are numeric strings.
 */
public class InvoiceItem {
    private String productId = "";
    private String title = "";
    private String imageUrl = "";
    private String price = "";
    private String quantity = "";
    private String total = "";
    private String explanation = "";

    public InvoiceItem() {
    }

    /**
     * rowId and invoiceId are accepted but not stored.
     */
    public InvoiceItem(String rowId, String invoiceId, String productId, String title, String imageUrl,
                       String price, String quantity, String total, String explanation) {
        // Every kept field is assigned as given, so a null argument overrides its "" default.
        this.productId = productId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.price = price;
        this.quantity = quantity;
        this.total = total;
        this.explanation = explanation;
    }

    /**
     * Returns the product id, not its title: the invoice screen opens the product by this value.
     */
    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returned as the raw string; any formatting for display, such as digit grouping, is up to the
     * caller.
     */
    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getTotal() {
        return total;
    }

    public String getExplanation() {
        return explanation;
    }
}
