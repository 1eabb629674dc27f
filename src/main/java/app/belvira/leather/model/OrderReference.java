/*
 * Holds one reference string, taken from the third of the seven constructor arguments and read by
 * getReference.
 */
package app.belvira.leather.model;

public class OrderReference {
    private String reference;

    public OrderReference() {
    }

    public OrderReference(String comment, String customer, String reference, String payment_method, String payment_date, String warehouse, String type) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
