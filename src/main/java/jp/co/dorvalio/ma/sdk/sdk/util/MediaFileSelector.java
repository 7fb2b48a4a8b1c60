/*
 * Picks one playable media file for the current connection: the network type gives a target
 * bitrate, and the files are searched in up to three passes. Only non-null files with a URL and
 * type "video/mp4" count as valid. The first pass takes the first valid file whose bitrate equals
 * the target, the second takes the closest one, and the last takes the first valid file.
 */
package jp.co.dorvalio.ma.sdk.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import jp.co.dorvalio.ma.sdk.model.vast.MediaFile;
import jp.co.dorvalio.ma.sdk.sdk.Logger;

public final class MediaFileSelector {
	private static final String TAG = MediaFileSelector.class.getSimpleName();

	private MediaFileSelector() {}

	public static MediaFile getBestMediaFile(Context context, List<MediaFile> mediaFiles) {
		MediaFile bestMediaFile = null;
		if (mediaFiles != null && !mediaFiles.isEmpty()) {
			NetworkStatus status = NetworkStatus.getConnectedState(context);

			int bitrate = status.getBitrate();
			bestMediaFile = getBestMediaFile(bitrate, mediaFiles);
		} else {
			Logger.d(TAG, "mediaFiles is null");
		}
		return bestMediaFile;
	}

	static MediaFile getBestMediaFile(int bitrate, List<MediaFile> mediaFiles) {
		MediaFile bestMediaFile = null;
		if (mediaFiles == null || mediaFiles.isEmpty()) {
			return bestMediaFile;
		}

		label:
		for (MediaFile mediaFile : mediaFiles) {
			if (validMediaFile(mediaFile) && mediaFile.getBitrate() == bitrate) {
				bestMediaFile = mediaFile;
				break label;
			}
		}
		if (bestMediaFile == null) {
			bestMediaFile = selectClosestBitrate(bitrate, mediaFiles);
		}
		if (bestMediaFile == null) {
			for (MediaFile mediaFile : mediaFiles) {
				if (validMediaFile(mediaFile)) {
					bestMediaFile = mediaFile;
					break;
				}
			}
		}
		return bestMediaFile;
	}

    private static MediaFile selectClosestBitrate(int bitrate, List<MediaFile> mediaFiles) {
		MediaFile bestMediaFile = null;
		for (MediaFile mediaFile : mediaFiles) {
			if (validMediaFile(mediaFile)) {
				if (bestMediaFile == null) {
					bestMediaFile = mediaFile;
				} else if (mediaFile.getBitrate() <= bitrate && (bestMediaFile.getBitrate() > bitrate || bestMediaFile.getBitrate() <= mediaFile.getBitrate())) {
					bestMediaFile = mediaFile;
				}
			}
		}
		return bestMediaFile;
	}

	private static boolean validMediaFile(MediaFile mediaFile) {
		return mediaFile != null && !TextUtils.isEmpty(mediaFile.getUrl()) && !TextUtils.isEmpty(mediaFile.getType()) && "video/mp4".equals(mediaFile.getType());
	}
}
