/*
 * Holds one styled span of talk message text: a character style, begin and end indices and flags,
 * all public fields set by the constructor.
 */
package jp.garrator.couples.model;

import android.text.style.CharacterStyle;

public class TalkMessageToken {

    public CharacterStyle characterStyle;

    public int beginIndex;

    public int endIndex;

    public int flags;

    public TalkMessageToken(CharacterStyle characterStyle, int beginIndex, int endIndex, int flags) {
        this.characterStyle = characterStyle;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        this.flags = flags;
    }

}
