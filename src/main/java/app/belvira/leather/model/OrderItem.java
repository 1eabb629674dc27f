/*
 * Holds one ordered product as strings, including the seller's reply code about its availability;
 * all fields are fixed once constructed.
 */
package app.belvira.leather.model;

/**
 * One product row of an order.
 */
public class OrderItem {
    private String productId = "";
    private String productName = "";
    private String imageUrl = "";
    private String count = "";
    private String explain = "";
    /**
     * Filled from the ninth argument, parentId, not from storeId, which is dropped.
     */
    private String parentId = "";
    private String availability = "";

    public OrderItem() {
    }

    /**
     * Kept: productId, productName, imageUrl, count, explain, parentId (the seller's store id) and
     * parentReply (the availability code: "0" not answered, "1" available, "2" unavailable). The
     * other arguments are accepted and dropped.
     */
    public OrderItem(String rowId, String productId, String productName, String imageUrl, String count,
                     String explain, String orderId, String storeId, String parentId, String extra1,
                     String extra2, String parentReply, String extra3, String extra4, String extra5,
                     String extra6) {
        // The arguments are positional and all strings, so swapping two of them still compiles;
        // keep the column order given in the comment above.
        this.productId = productId;
        this.productName = productName;
        this.imageUrl = imageUrl;
        this.count = count;
        this.explain = explain;
        this.parentId = parentId;
        // The reply code is stored under the name availability and returned unchanged, so any
        // check for "0", "1" or "2" happens in the caller.
        this.availability = parentReply;
    }

    /**
     * The seller's store id (m_parent_id).
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * The product id (m_product_id).
     */
    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCount() {
        return count;
    }

    public String getExplain() {
        return explain;
    }

    public String getAvailability() {
        return availability;
    }
}
