/*
 * Lists the supported ad sizes, maps the numeric size ids read from JSON to them, and reads width
 * and height out of each constant's name.
 */
package com.elvovia.oemad;

import org.json.JSONException;

enum AdSize {
    W320_H180, W640_H360, W300_H250, W600_H500, W180_H320, W360_H640, W250_H300, W500_H600;

    static AdSize fromId(final int id) throws JSONException {
        // MUST BE UNIQUE
        // DO NOT MODIFY THESE ID
        switch(id) {
            case 1: return W320_H180;
            case 2: return W640_H360;
            case 3: return W300_H250;
            case 4: return W600_H500;
            case 5: return W180_H320;
            case 6: return W360_H640;
            case 7: return W250_H300;
            case 8: return W500_H600;
            // An unknown id raises JSONException, so a bad size fails the same way malformed JSON
            // does.
            default: throw new JSONException("Unsupported size: " + id);
        }
    }

    final int getWidth() {
        try {
            // Parses the name: W640_H360 splits into W640, which loses its W and gives 640;
            // renaming a constant changes what this returns.
            return Integer.parseInt(this.toString().split("_")[0].substring(1));
        } catch (Throwable t) {
            return -1;
        }
    }

    final int getHeight() {
        try {
            return Integer.parseInt(this.toString().split("_")[1].substring(1));
        } catch (Throwable t) {
            return -1;
        }
    }

    final boolean isPortrait() {
        // Portrait here means height greater than width, which holds for each constant listed
        // below.
        switch (this) {
            case W180_H320:
            case W360_H640:
            case W250_H300:
            case W500_H600:
                return true;
            default:
                return false;
        }
    }

    final boolean isLandscape() {
        return !isPortrait();
    }
}
