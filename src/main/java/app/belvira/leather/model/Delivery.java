/*
 * Plain holder for delivery contact data: id, name, phone and address. The four-argument
 * constructor sets them once and getters read them; the empty constructor leaves all four null.
 */
package app.belvira.leather.model;

public class Delivery {
    private String address;
    private String id;
    private String name;
    private String phone;

    public Delivery() {
    }

    public Delivery(String id, String name, String phone, String address) {
        this.address = address;
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }
}
