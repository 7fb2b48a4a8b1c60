package com.garrator.activeandroid.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Tokenizer is used to iterate through the characters of a stream one by one.
 */
public class Tokenizer {
    private final InputStream mStream;
    private boolean mIsNext;
    private int mCurrent;

    public Tokenizer(final InputStream stream) {
        mStream = stream;
    }

    /**
     * Reads one character ahead and caches it, so repeated calls do not consume more input.
     * Returns false at end of stream.
     */
    public boolean hasNext() throws IOException {
        if (!mIsNext) {
            mIsNext = true;
            mCurrent = mStream.read();
        }
        return (mCurrent != -1);
    }

    /**
     * Returns the cached look-ahead character if there is one, otherwise reads a new one. Returns
     * -1 at end of stream.
     */
    public int next() throws IOException {
        if (!mIsNext) {
            mCurrent = mStream.read();
        }
        mIsNext = false;
        return mCurrent;
    }

    /**
     * Skips a given string.
     *
     * @param string The string to skip.
     * @throws IOException If an IO error occurs.
     * @return True if the string was skipped, else false.
     */
    public boolean skip(String string) throws IOException {
        // The first character is matched against the character already read, not read again from
        // the stream.
        if ((string == null) || string.length() == 0 || (string.charAt(0) != mCurrent))
            return false;
        int stringLenth = string.length();
        // The stream must support mark and reset. The read limit only has to cover the remaining
        // length - 1 characters.
        mStream.mark(stringLenth - 1);
        for (int i = 1; i < stringLenth; ++i) {
            int c = mStream.read();
            if (c != string.charAt(i)) {
                mStream.reset();
                return false;
            }
        }
        // On success the stream sits just past the string, but mCurrent still holds its first
        // character.
        return true;
    }
}
