/*
 * Supplies fixed values for testing: a constant session ID and a partner identity.
 */
package jp.garrator.couples;

public class Test {

    public static void createDummyUsers() {
    }

    public static String MYSELF_SESSION_ID() {
        return "YOUR_TEST_SESSION_ID";
    }

    public static long PARTNER_IDENTITY() {
        return 1011L;
    }
}
