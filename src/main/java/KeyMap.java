/**
 * Turns device key codes into the game's action numbers.
 */
public final class KeyMap {

    /**
     * Up 2, down 8, left 4, right 6, fire 5, left soft key 10, right soft key 3. The digit keys
     * keep their codes 48..57, and any other key gives -1.
     */
    public static int toAction(int keyCode) {
        // The actions copy the keypad layout, 2 above 5, 4 and 6 beside it, 8 below, so arrows and
        // fire read like the digit keys.
        switch (keyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 3;
            default:
                // Digit keys return their character codes, so key 2 gives 50 and never collides
                // with the actions 2..10.
                if (keyCode >= 48 && keyCode <= 57) {
                    return keyCode;
                }
                return -1;
        }
    }
}
