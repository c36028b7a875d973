package dalretor.easynavigation;

/**
 * A home-screen widget's link to a place, with the navigation mode string chosen for it.
 */
public class Widget {
    private final int placeId;
    private final String mode;

    public Widget(int placeId, String mode) {
        this.placeId = placeId;
        this.mode = mode;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getMode() {
        return mode;
    }
}
