/*
 * Stores the sound preference as a tri-state and converts it to and from line-based key:value
 * text, the format that toString writes and parse reads back.
 */
package com.elvovia.oemad;

import android.support.annotation.NonNull;

final class SoundSettings {
    Ad.TriState soundEnabled = Ad.TriState.UNSPECIFIED;

    @Override
    public final String toString() {
        String s = "";
        s += "soundEnabled" + ":" + this.soundEnabled.toString() + "\n";
        return s;
    }

    @NonNull
    static SoundSettings parse(String s) {
        SoundSettings config = new SoundSettings();
        String[] lines = s.split("\n");
        for (String line : lines) {
            String[] pair = line.split(":");
            // Only lines that split into exactly two parts count. For example,
            // soundEnabled:ENABLED sets ENABLED, while an unknown value name leaves UNSPECIFIED.
            if (pair.length != 2) {
                // ignore
                continue;
            }
            String key = pair[0];
            String value = pair[1];
            if (key.equals("soundEnabled")) {
                try {
                    config.soundEnabled = Ad.TriState.valueOf(value);
                } catch (Throwable e) {
                    // ignore
                }
            }
            // ignore unknown keys
        }
        return config;
    }
}
