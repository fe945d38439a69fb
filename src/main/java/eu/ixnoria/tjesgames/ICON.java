/*
 * Integer identifiers for icons, kept as literal values and grouped by use.
 */
package eu.ixnoria.tjesgames;

public class ICON {

    public final static int ADD = 2130837560;
    public final static int ATTENTION = 2130837563;
    public final static int CLOCK = 2130837562;

    public final static int HINT = 2130837553;
    public final static int CHAT = 2130837554;

    public final static int CUT = 2130837556;
    public final static int EDIT = 2130837557;

    public final static int FRIENDS = 2130837559;
    public final static int USERS = 2130837558;
    public final static int PROFILE = 2130837561;
    /**
     * Same value as PROFILE, so the two cannot be told apart by value.
     */
    public final static int USER = 2130837561;

    public final static int ROTATE = 2130837570;
    public final static int BOARD = 2130837571;

    public final static int ONLINE = 2130837572;

    public final static int ENGINE = 2130837545;

    /**
     * Values in this group do not follow the order of declaration, so one cannot be derived from
     * another by arithmetic.
     */
    public final static int FORWARD = 2130837870;
    public final static int BACKWARD = 2130837871;
    public final static int CLEAR = 2130837874;
    public final static int FORWARD_ALL = 2130837873;
    public final static int BACKWARD_ALL = 2130837872;
    public final static int HOME = 2130837876;

}
