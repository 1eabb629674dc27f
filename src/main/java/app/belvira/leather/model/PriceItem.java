/*
 * Holds one price-list line reduced to its title, price and unit; the no-argument form leaves all
 * three empty.
 */
package app.belvira.leather.model;

/**
 * One line of a product's price list. price is a numeric string.
 */
public class PriceItem {
    private String title = "";
    private String price = "";
    private String unit = "";

    public PriceItem() {
    }

    /**
     * Only title (m_detail), price and unit are kept. The other arguments are dropped.
     */
    public PriceItem(String id, String storeId, String title, String price, String unit, String date,
                     String productId, String productName, String extra1, String extra2) {
        // title takes the third argument; id and storeId come before it and are dropped, as are
        // date, productId, productName and the two trailing extras.
        this.title = title;
        this.price = price;
        this.unit = unit;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
    }
}
