/*
 * Holds one country row reduced to its id, display name and phone code; with no no-argument
 * constructor, every instance comes from the seven-argument one.
 */
package app.belvira.leather.model;

public class Country {
    /**
     * No "" default as in the other models, so a null argument stays null.
     */
    private String id;
    private String niceName;
    private String phoneCode;

    /**
     * Only id, niceName and phoneCode are kept. iso, name, iso3 and numCode are dropped.
     */
    public Country(String id, String iso, String name, String niceName, String iso3, String numCode, String phoneCode) {
        this.id = id;
        this.niceName = niceName;
        this.phoneCode = phoneCode;
    }

    public String getId() {
        return id;
    }

    public String getNiceName() {
        return niceName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }
}
