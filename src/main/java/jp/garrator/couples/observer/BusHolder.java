/*
 * Keeps one Otto Bus, created when the class loads and returned by every getInstance call.
 */
package jp.garrator.couples.observer;

import com.squareup.otto.Bus;

public class BusHolder {
    private static Bus sBus = new Bus();

    public static Bus getInstance() {
        return sBus;
    }
}
