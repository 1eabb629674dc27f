/*
 * Holds one order's id, name, description, date, status and code as public strings. The
 * constructor fills them and getters read them.
 */
package app.belvira.leather.model;

public class Order {
    public String id;
    public String name;
    public String description;
    public String date;
    public String code;
    public String status;

    /**
     * Arguments run id, name, description, date, status, isSelect, code, so code comes last, after
     * the Boolean.
     */
    public Order(String id, String name, String description, String date, String status, Boolean isSelect, String code) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.date = date;
        this.status = status;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

}
