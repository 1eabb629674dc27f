/*
 * Holds one cart row as strings taken from a database cursor; only count and explain can change
 * after construction, through their setters, and every other field keeps its constructed value.
 */
package app.belvira.leather.model;

/**
 * One row of the local SHOPPINGCART table, built from cursor columns 0 to 7. The no-argument
 * constructor leaves every field "" (the trailing row that holds the OK button).
 */
public class CartItem {
    private String cartId = "";
    private String productId = "";
    private String title = "";
    private String imageUrl = "";
    private String count = "";
    private String explain = "";
    private String sellerId = "";

    public CartItem() {
    }

    /**
     * Arguments in column order: _id, productId, productTitle, productImage, cartCount,
     * cartExplain, sellerId, sellerName. sellerName is accepted but not stored.
     */
    public CartItem(String cartId, String productId, String title, String imageUrl, String count,
                    String explain, String sellerId, String sellerName) {
        // Values are stored as given, so a null argument replaces the "" default and its getter
        // then returns null.
        this.cartId = cartId;
        this.productId = productId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.count = count;
        this.explain = explain;
        this.sellerId = sellerId;
    }

    public String getCartId() {
        return cartId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCount() {
        return count;
    }

    /**
     * Changes only this object; nothing in this class writes the new count back to the table.
     */
    public void setCount(String count) {
        this.count = count;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getSellerId() {
        return sellerId;
    }
}
