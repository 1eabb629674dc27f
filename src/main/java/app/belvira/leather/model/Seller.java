/*
 * Holds a seller's id and name in public fields, set from the first two constructor arguments.
 */
package app.belvira.leather.model;

public class Seller {
    public String id;
    public String name;

    public Seller() {

    }

    public Seller(String id, String name, String address, String lat, String lon) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
