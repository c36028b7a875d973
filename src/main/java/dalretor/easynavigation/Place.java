/*
 * Holds one place's fields as text and derives the forms used for lists, geocoding and navigation.
 * Coordinates stay as entered text. getDestination prefers the stored coordinates, then the
 * calculated pair, then the address, and getAddressForNavigationURL wraps that result in a maps
 * URL. The derived methods trim the fields and compare them with "", so setters must not receive
 * null.
 */
package dalretor.easynavigation;

/**
 * One stored place. Empty fields are "" and never null.
 */
public class Place {
    /**
     * 0 until set from a database row or a contact.
     */
    private int id;
    private String name = "";
    private String address = "";
    private String latitude = "";
    private String longitude = "";
    /**
     * Calculated coordinates, used by getDestination when either stored coordinate is blank.
     */
    private String latitudeCalc = "";
    private String longitudeCalc = "";
    private String notes = "";
    private String phoneNumber = "";
    private String email = "";
    private String web = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitudeCalc() {
        return latitudeCalc;
    }

    public void setLatitudeCalc(String latitudeCalc) {
        this.latitudeCalc = latitudeCalc;
    }

    public String getLongitudeCalc() {
        return longitudeCalc;
    }

    public void setLongitudeCalc(String longitudeCalc) {
        this.longitudeCalc = longitudeCalc;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    /**
     * The address on one line, e.g. "Main St 1\nTown" gives "Main St 1, Town"; without an address
     * "latitude, longitude".
     */
    public String getAddressForListInfo() {
        if (address.trim().equals("")) {
            // Coordinates are joined untrimmed; with both empty this yields ", ".
            return latitude + ", " + longitude;
        }
        return address.trim().replace("\n", ", ");
    }

    /**
     * The address as a geocoder or maps query: new lines and spaces become "+".
     */
    public String getAddressForGoogleMaps() {
        // E.g. "Main St 1\nTown" gives "Main+St+1+Town".
        return address.trim().replace("\n", " ").replace(" ", "+");
    }

    /**
     * "lat,lon" of the stored coordinates, else of the calculated ones, else the address as
     * getAddressForGoogleMaps gives it.
     */
    public String getDestination() {
        // Both values of a pair must be non-blank, e.g. latitude "48.1" with longitude "" and the
        // calculated pair "48.2", "11.6" gives "48.2,11.6".
        if (!latitude.trim().equals("") && !longitude.trim().equals("")) {
            return latitude.trim() + "," + longitude.trim();
        }
        if (!latitudeCalc.trim().equals("") && !longitudeCalc.trim().equals("")) {
            return latitudeCalc.trim() + "," + longitudeCalc.trim();
        }
        return getAddressForGoogleMaps();
    }

    public String getAddressForNavigationURL() {
        return "http://maps.google.com/maps?daddr=" + getDestination();
    }
}
