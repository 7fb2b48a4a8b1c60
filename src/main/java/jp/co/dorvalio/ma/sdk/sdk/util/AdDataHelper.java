/*
 * Wires a view so that tapping it opens the ad's click-through URL in a browser and then reports
 * the click to the player callback.
 */
package jp.co.dorvalio.ma.sdk.sdk.util;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAd;
import jp.co.dorvalio.ma.sdk.api.player.VideoAdPlayer;

public class AdDataHelper {
	private final VideoAdPlayer.VideoAdPlayerCallback callback;

	private final DACMASDKAd adData;

	public AdDataHelper(VideoAdPlayer.VideoAdPlayerCallback callback, DACMASDKAd adData) {
		this.callback = callback;
		this.adData = adData;
	}

	public void setClickThroughClickListener(View view) {

		if (adData != null) {
			final String clickThrough = adData.getClickThrough();
			// No listener is set when the view is null or the click-through URL is empty.
			if (view != null && !TextUtils.isEmpty(clickThrough)) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = IntentUtil.openBrowserIntent(clickThrough);
						// The callback fires only after a browser intent was built and started; a
						// null intent makes the tap do nothing.
						if (intent != null) {
							view.getContext().startActivity(intent);
							if (callback != null) {
								callback.onVideoClicked();
							}
						}
					}
				});
			}
		}
	}

}
