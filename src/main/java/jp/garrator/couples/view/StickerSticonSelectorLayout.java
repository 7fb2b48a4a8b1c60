/*
 * Builds two equal-weight text labels at construction and, on a tap, switches the talk screen
 * between the sticker and sticon tabs. A click finds a TalkFragment in the host activity's
 * fragment manager and compares the tapped label with the tab index kept in shared preferences.
 * When they differ, it passes the new index to the fragment's TalkFragmentHandler, recolors the
 * labels and stores the index. The stored preference is what decides the current tab. The
 * displayed flag is kept apart from the view's real visibility.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.helper.TalkFragmentHandler;

public class StickerSticonSelectorLayout extends LinearLayout implements View.OnClickListener {
	/**
	 * Tab indices shared by the handler call, the label colors and the stored preference; the
	 * sticker tab is also the fallback when nothing is stored.
	 */
	public static final int STICKER_SELECTED = 0;
	public static final int STICON_SELECTED = 1;

	private Context mContext;
	private TextView mStickerSelector;
	private TextView mSticonSelector;

	/**
	 * Set only through setStickerSticonSelectorDisplayed and read by
	 * isStickerSticonSelectorVisible; showStickerSticonSelector does not touch it.
	 */
	private boolean mStickerSticonSelectorDisplayed = false;

	public StickerSticonSelectorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public StickerSticonSelectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public StickerSticonSelectorLayout(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		mContext = context;
		mStickerSelector = new TextView(mContext);
		mStickerSelector.setOnClickListener(this);
		mSticonSelector = new TextView(mContext);
		mSticonSelector.setOnClickListener(this);

		// The ids set here are what onClick switches on, and the sticker label is added first so
		// it comes before the sticon label.
		setAddTextView(mStickerSelector, R.id.sticker_sticon_selector_sticker, getResources().getString(R.string.sticker_sticon_selector_sticker));
		setAddTextView(mSticonSelector, R.id.sticker_sticon_selector_sticon, getResources().getString(R.string.sticker_sticon_selector_sticon));

		((TextView) findViewById(R.id.sticker_sticon_selector_sticon)).setText(getResources().getString(R.string.sticker_sticon_selector_sticon));
	}

	public void onClick(View v) {
		TalkFragment fragment = null;
		List<Fragment> fragments = null;

		// The context is expected to be MainActivity or TalkActivity, the only two hosts handled
		// here.
		if(mContext instanceof MainActivity) {
			fragments = ((MainActivity)mContext).getSupportFragmentManager().getFragments();
		} else {
			fragments = ((TalkActivity)mContext).getSupportFragmentManager().getFragments();
		}

		if(fragments != null) {
			// If several TalkFragments are present, the last one in the list is used.
			for(Fragment f : fragments) {
				if(f instanceof TalkFragment) {
					fragment = (TalkFragment)f;
				}
			}
		}

		// With no TalkFragment found, the tap does nothing, not even a recolor.
		if(fragment != null) {
			TalkFragmentHandler talkFragmentHandler = fragment.getTalkFragmentHandler();
			int ssPosition = getStickerSticonSelectorPosition();

			switch(v.getId()) {
			case R.id.sticker_sticon_selector_sticker:
				// Tapping the tab that is already stored is ignored, so the handler only runs on a
				// real change.
				if(ssPosition != STICKER_SELECTED) {
					talkFragmentHandler.showStickerSticon(STICKER_SELECTED);
					setStickerSticonSelectorPosition(STICKER_SELECTED);
					saveStickerSticonSelectorPosition(STICKER_SELECTED);
				}

				break;

			case R.id.sticker_sticon_selector_sticon:
				if(ssPosition != STICON_SELECTED) {
					talkFragmentHandler.showStickerSticon(STICON_SELECTED);
					setStickerSticonSelectorPosition(STICON_SELECTED);
					saveStickerSticonSelectorPosition(STICON_SELECTED);
				}

				break;
			}
		}
	}

	public void showStickerSticonSelector(boolean isDisplayed) {
		if(isDisplayed)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}

	public void setStickerSticonSelectorDisplayed(boolean displayed) {
		mStickerSticonSelectorDisplayed = displayed;
	}

	public boolean isStickerSticonSelectorVisible() {
		return mStickerSticonSelectorDisplayed;
	}

	public void setStickerSticonSelectorBackgroundResource(int resid) {
		setBackgroundResource(resid);
	}

	public void setStickerSticonSelectorPosition(int position) {
		// Both labels start as trans_white from setAddTextView until this runs. Any position other
		// than STICKER_SELECTED marks the sticon label as selected.
		int selectedCorler = getResources().getColor(R.color.trans_white);
		int unselectedColor = getResources().getColor(R.color.trans_white_more_pale);

		if(position == STICKER_SELECTED) {
			mStickerSelector.setTextColor(selectedCorler);
			mSticonSelector.setTextColor(unselectedColor);
		} else {
			mStickerSelector.setTextColor(unselectedColor);
			mSticonSelector.setTextColor(selectedCorler);
		}
	}

	private void saveStickerSticonSelectorPosition(int position) {
		// The same key is read back by getStickerSticonSelectorPosition, so both must change
		// together.
		SharedPreferencesHelper.save(mContext, "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICKER_STICON_TAB_INDEX", position);
	}

	public int getStickerSticonSelectorPosition() {
		// STICKER_SELECTED is passed as the default when nothing has been saved yet.
		return SharedPreferencesHelper.getInteger(mContext, "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICKER_STICON_TAB_INDEX", STICKER_SELECTED);
	}

	private void setAddTextView(TextView textView, int id, String text) {
		textView.setId(id);
		textView.setGravity(Gravity.CENTER);
		textView.setText(text);
		textView.setTextSize(16);
		textView.setTextColor(getResources().getColor(R.color.trans_white));
		// Weight 0.5 on each label splits the leftover space equally between the two along the
		// layout's orientation.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.weight = 0.5f;
		params.gravity = Gravity.CENTER_VERTICAL;
		this.addView(textView, params);
	}
}
