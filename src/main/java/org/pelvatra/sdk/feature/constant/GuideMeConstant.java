package org.pelvatra.sdk.feature.constant;

@SuppressWarnings("WeakerAccess")
public class GuideMeConstant {
    public static String CONTENT_TYPE = "contentBottomSheet";
    public static String DELETE_TYPE = "deleteBottomSheet";
    public static final String PROGRESS = "progress";
    public static final String NO_INTERNET = "No internet connection please try again.";
    /**
     * Multiplier applied to the display width and height when sizing the guide list and guide
     * detail windows; 1.0 fills the whole display.
     */
    public static final float SCREEN_SIZE = 1.0f;
    public static final String CVAPI_MATCHTEMPLATE_BYID = "https://api-cv.vendor.example/api/matchtemplatebystepid";
    public static final String TOUR_TYPE_MOBILE = "mobile";

}
