package com.valtevo.me.client_modules.android.social_location.ils;

import android.graphics.Color;
import android.os.Build;

/**
 * The for ILS NOT Valtevo provided constants.
 */
public class IlsConstants {

    /** Request code to pick a location. */
    public static final int REQUEST_PICK_LOCATION = 234223;

    /** Request code to pick a contact. */
    public static final int REQUEST_PICK_CONTACT = 234224;

    /** Key in bundle containing location name if chosen location. */
    public static final String KEY_LOCATION_TITLE = "key_location_title";

    /** Key in bundle containing location address if chosen location. */
    public static final String KEY_LOCATION_ADDRESS =
            "key_location_address";

    /**
     * Key in bundle containing location's latitude if chosen location.
     */
    public static final String KEY_LOCATION_LAT = "key_location_lat";

    /**
     * Key in bundle containing location's longitude if chosen location.
     */
    public static final String KEY_LOCATION_LON = "key_location_lon";

    /** Token, that indicates, that the ILS was cancelled. */
    public static final String ILS_CANCELED = "ilsCancel";


    /**
     * Tag that can be used by somebody into whose log the information about the WebInterfaceComponent
     * should be written.
     */
    public static final String LOG_TAG = "Ils";

    /**
     * indicates when the system is running on an android version that supports new Gingerbread
     * features such as the {@link NfcAdapter}
     */
    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;

    /** analog to {@link #SUPPORTS_GINGERBREAD} but for Froyo */
    public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= 8;

    /** analog to {@link #SUPPORTS_GINGERBREAD} but for Eclair */
    public static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= 5;

    /**
     * IlsMainView-color defs
     */
    public static final class Colors {
        /**
         * Standard color used by parts that represent a focused status, such as the grid
         * background on certain pages when they are active and the selected row on list screens.
         */
        public static int selectionColor = Color.rgb(255, 170, 153);

        /** Standard shadow color for light shadows */
        public static int shadowColorLight = Color.argb( 60, 0, 0, 0 );

        // module default background color
        /** Background color of the {@link IlsModules}' {@link IlsModulePage}s. */
        public static int background                     = Color.rgb(255, 255, 255);

        // color for the border of the button while being pressed
        /** Color of the MainView Buttons' border when the button is pressed. */
        public static int maindeck_SelectFrame           = Color.rgb(255, 170, 153);

        // gradient colors for the progress indicator
        /**
         * Gradient colors for the page indicators in {@link com.valtevo.me.client_modules.android.social_location.ils.views.MainView}.
         */
        public static int[] maindeck_PageIndicatorGradient = { Color.rgb(60, 60, 60), 0xFFA4A1A4, 0xFF7B797B };

        // Location Browser Colors
        /** Color for list page headlines. */
        public static int listscreen_Headline            = Color.rgb(0x00, 0x00, 0x00);
        /** Color for list page snippets. */
        public static int listscreen_Snippet             = Color.rgb(0x60, 0x60, 0x60);
        /** Color for the bottom separator line for rows in the list browser pages. */
        public static int listscreen_RowSeparatorBottom  = Color.rgb(0xbe, 0xbe, 0xbe);
        /**
         * Color for the selected row background on list pages.
         */
        public static int listscreen_SelectRowBackground = Color.rgb(0xc8, 0xc8, 0xb9);
        /** Color for rows that are right now pressed on list pages.*/
        public static int listscreen_ClickedRowBackground = Color.rgb(0xff, 0xaa, 0x00);
        /** Color for list page checked row background. */
        public static int listscreen_CheckedRowBackground = 0x78110000;

        // Location Detail Colors
        /** Background color of the detail panel on the location details page. */
        public static int detailpage_ContentPanel = Color.rgb(0xef, 0xef, 0xef);
        /**
         * Border color around the detail content panel; the static block below replaces it.
         */
        public static int detailpage_ContentPanelRim = Color.rgb(0xdd, 0xdd, 0xdd);
        /**
         * Background of a selected element on the details page; the static block also copies it
         * into browser_progressStart.
         */
        public static int detailpage_ContentBackSelected = Color.rgb(0x50, 0x50, 0x50);

        /** color for the InaccuracyDisc on the MapPageMapView */
        public static int map_InaccuracyDisk = Color.rgb( 0, 255, 0 );

        /**
         * Start and end colors of the browser progress gradient; both are reassigned in the static
         * block below.
         */
        public static int browser_progressStart = Color.rgb(193, 39, 45);
        public static int browser_progressEnd   = Color.rgb(247, 147, 30);
        /**
         * The <code>LIST_ELEMENT_BACKGROUND_COLOR</code> color definition for the
         * element in the lists.
         */
        public static final int LIST_ELEMENT_BG_COLOR = Color
                .argb(255, 230, 230, 230);

        // overrides of the default colors above
        static {
            // This block runs once at class initialization, after the field initializers above, so
            // these values replace the defaults before other code can read the fields.
            background = Color.rgb(239, 239, 239);

            // Order matters from here on: the following lines copy already overridden values, so
            // moving this assignment down would leave those copies with the old default.
            selectionColor = Color.rgb(0x50, 0xaa, 0xc9);
            maindeck_SelectFrame = selectionColor;
            listscreen_ClickedRowBackground = maindeck_SelectFrame;
            // Same hue as selectionColor with alpha 0x80 (128 of 255), so the row background is
            // about half transparent.
            listscreen_SelectRowBackground  = Color.argb( 0x80, 0x50, 0xaa, 0xc9 );
            listscreen_RowSeparatorBottom = Color.rgb(0xd6, 0xd7, 0xd6);
            listscreen_CheckedRowBackground = selectionColor;

            // Must be assigned before browser_progressStart copies it on the next line.
            detailpage_ContentBackSelected = Color.rgb(0x30, 0x68, 0x7a);
            browser_progressStart = detailpage_ContentBackSelected;
            // maindeck_SelectFrame already holds the new selectionColor here, so the gradient ends
            // in the selection color.
            browser_progressEnd   = maindeck_SelectFrame;
            detailpage_ContentPanel = Color.rgb(0xe6, 0xe6, 0xe6);
            detailpage_ContentPanelRim = Color.rgb(0xcc, 0xcc, 0xcc);

            // Replaces the default array with a new one instead of overwriting its entries.
            maindeck_PageIndicatorGradient = new int[]{ 0xFF2B2417, 0xFF2D3C4E, 0xFF2B2417 };
        }

        /**
         * Private, so Colors is only used through its static fields.
         */
        private Colors() {
            super();
        }
    }

    /**
     * Layout definitions for the client.
     */
    public static final class Layout {
        /**
         * Public and not final, so other code can assign these at runtime.
         */
        public static int SHADOW_WIDTH_LIGHT             = 18;
        public static int DETAILSCREEN_CONTENT_TEXT_SIZE = 17;

        /** Layout definitions for the client. */
        public Layout() {
            super();
        }
    }

    /**
     * Define string values used throughout the interface.
     */
    public final static class Strings {
        /** prefix for the URL created by the "Get a spot"-button. */
        public static final String URL_GOOGLE_MAPS_SPOT_PREFIX = "http://maps.google.com/maps/?q=";
    }


}
