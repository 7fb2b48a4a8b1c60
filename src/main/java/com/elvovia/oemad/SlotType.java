package com.elvovia.oemad;

/**
 * Screen orientations as DeviceInfo.getOrientation() reports them; 0 means unknown.
 */
final class SlotType {
    static final int PORTRAIT = 1;
    static final int LANDSCAPE = 2;

    private SlotType() {
    }
}
