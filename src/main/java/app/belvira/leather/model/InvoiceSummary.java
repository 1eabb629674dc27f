/*
 * Holds an invoice's subtotal, discount and final amount, fixed at construction; finalAmount is
 * stored as given, not computed from the other two.
 */
package app.belvira.leather.model;

/**
 * The totals of an invoice, all numeric strings.
 */
public class InvoiceSummary {
    /**
     * With no "" default and no no-argument constructor, these fields are only ever what the
     * constructor received.
     */
    private String subtotal;
    private String discount;
    private String finalAmount;

    /**
     * invoiceId is accepted but not stored.
     */
    public InvoiceSummary(String invoiceId, String subtotal, String discount, String finalAmount) {
        this.subtotal = subtotal;
        this.discount = discount;
        this.finalAmount = finalAmount;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public String getDiscount() {
        return discount;
    }

    public String getFinalAmount() {
        return finalAmount;
    }
}
