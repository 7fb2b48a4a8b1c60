/*
 * A settings row that picks a chat font size with a seek bar and previews it on two sample message
 * views. Binding reads the stored size, moves the seek bar to match and sizes the samples; each
 * later progress change stores the new size and resizes the samples.
 */
package jp.garrator.couples.view.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.garrator.couples.R;

public class FontSizePreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Seek bar progress is an offset from this value, so progress 0 means size 13 and progress 3
     * means the default 16.
     */
    private static final int MIN_FONT_SIZE = 13;
    public static final int DEFAULT_FONT_SIZE = 16;

    private int mFontSize;
    private SeekBar mSeekBar;
    TextView mSampleTextViewMe;
    TextView mSampleTextViewPartner;

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        mFontSize = super.getPersistedInt(DEFAULT_FONT_SIZE);
        int seekBarValue = mFontSize - MIN_FONT_SIZE;

        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The listener is attached before setProgress, so the initial position also passes through
        // onProgressChanged and is written back unchanged.
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(seekBarValue);

        mSampleTextViewMe = (TextView) view.findViewById(R.id.chat_me_message);
        mSampleTextViewMe.setTextSize(mFontSize);

        mSampleTextViewPartner = (TextView) view.findViewById(R.id.chat_partner_message);
        mSampleTextViewPartner.setTextSize(mFontSize);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mFontSize = MIN_FONT_SIZE + progress;
        super.persistInt(mFontSize);

        if (mSampleTextViewMe == null || mSampleTextViewPartner == null) {
            // setProgress() in onBindView() calls this before the sample views are bound
            return;
        }
        mSampleTextViewMe.setTextSize(mFontSize);
        mSampleTextViewPartner.setTextSize(mFontSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
