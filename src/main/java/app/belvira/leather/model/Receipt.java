/*
 * Holds a receipt's id and code, taken from the second and third constructor arguments.
 */
package app.belvira.leather.model;

public class Receipt {
    private String code;
    private String id;

    public Receipt() {
    }

    public Receipt(String name, String id, String code, String address) {
        this.id = id;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }
}
