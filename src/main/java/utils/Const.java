/*
 * Shared constants: numeric ids for four direction buttons, keys for first-run flags, a
 * preferences file name and a vibration duration.
 */
package utils;

public class Const {
    public static final int ID_DOWN_BUTTON = 4;
    public static final int ID_LEFT_BUTTON = 1;
    public static final int ID_RIGHT_BUTTON = 3;
    public static final int ID_UP_BUTTON = 2;

    private static final String PREFERENCES_NAME_CONNECTIONS_LIST_INFO = "ArrayListInfo";

    public static final String SHARED_PREFERENCES_IF_FIRST_RUN_PULT = "first_run_pult";
    public static final String SHARED_PREFERENCES_IF_FIRST_RUN_TOUCHPAD = "first_run_touchpad";
    public static final String SHARED_PREFERENCES_IF_FIRST_TOUCH_ON_PRISTAVKA = "first_touch_on_pristavka";

    public static final String SHARED_PREFERENCES_NAME = "SHARED_PREFERENCES";

    public static final long VIBRATION_DURATION = 100L;

    /**
     * Returns the private connections-list name, which SharedPrefenceForList uses both as the
     * preferences file name and as the key inside it.
     */
    public static String getPreferencesNameConnectionsListInfo() {
        return PREFERENCES_NAME_CONNECTIONS_LIST_INFO;
    }
}
