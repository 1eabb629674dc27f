/*
 * Holds one entry of the order list reduced to id, date, status and item count; the store and
 * customer details passed to the constructor are not kept.
 */
package app.belvira.leather.model;

/**
 * One order in the user's order list.
 */
public class OrderItem2 {
    private String id = "";
    private String date = "";
    private String status = "";
    private String count = "";

    public OrderItem2() {
    }

    /**
     * Only id, date, status and count are kept. storeId, storeName, sellerId and customerName are
     * dropped.
     */
    public OrderItem2(String id, String date, String status, String count, String storeId,
                      String storeName, String sellerId, String customerName) {
        this.id = id;
        this.date = date;
        // status is not interpreted here; getStatus returns it as received.
        this.status = status;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getCount() {
        return count;
    }
}
