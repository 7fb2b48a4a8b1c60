package jp.co.dorvalio.ma.sdk.model.vast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.dorvalio.ma.sdk.sdk.Logger;

/**
 * The {@code VastUtil} provides convenience methods for {@link jp.co.dorvalio.ma.sdk.model.vast.Vast} class.
 */
public final class VastUtil {

	private VastUtil() {
	}

	/**
	 * The getMediaFiles method returns {@link MediaFile} from a {@link jp.co.dorvalio.ma.sdk.model.vast.Vast} resource. <br>
	 * The returned List may be empty if the resource there is no available MediaFile.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return the list of the MediaFile
	 */
	public static List<MediaFile> getMediaFiles(final List<Vast> vasts) {
		// For every helper here, the Vast entries are searched in list order and the first match
		// wins.
		if (invalidVasts(vasts)) {
			return Collections.emptyList();
		} else {
			for (Vast vast : vasts) {
				for (Ad ad : vast.getAds()) {
					for (Creative creative: getCreatives(ad)) {
						final Linear linear = creative.getLinear();
						if (linear != null && !isEmptyList(linear.getMediaFiles())) {
							// Only the first linear with a non-empty media file list is used.
							// Later creatives are not merged in.
							return linear.getMediaFiles();
						}
					}
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * The getAdTitle method returns AdTitle from a {@link Vast} resource. <br>
	 * If the resource has no available AdTitle, the method returns null.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return AdTitle the ad title
	 */
	public static String getAdTitle(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			for (Vast vast : vasts) {
				for (Ad ad: vast.getAds()) {
					// Wrapper ads carry no title, so they are passed over.
					if (ad.isInLine()) {
						return ad.getInline().getAdTitle();
					}
				}
			}
			return null;
		}
	}

	/**
	 * The getAdId method returns the id of the first ad from a {@link Vast} resource. <br>
	 * If the resource has no ad, the method returns null.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return AdId the ad id
	 */
	public static String getAdId(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			for (Vast vast: vasts) {
				for (Ad ad: vast.getAds()) {
					// Returns the id of the first ad found, inline or wrapper. Vast entries with
					// no ads are skipped.
					return ad.getId();
				}
			}
			return null;
		}
	}

	/**
	 * The unresolvedWrapperAd method returns {@link Wrapper} instance which contains
	 * unresolved wrapper ad in the resources.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return Wrapper the wrapper instance
	 */
	public static Wrapper unresolvedWrapperAd(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			// Only the last entry is inspected, so wrappers in earlier entries are never returned.
			final Vast vast = vasts.get(vasts.size() - 1);
			Wrapper wrapper = null;
			for (Ad ad: vast.getAds()) {
				if (ad.isWrapper()) {
					wrapper = ad.getWrapper();
					break;
				}
			}
			return wrapper;
		}
	}

	/**
	 * The getClickThrough method returns the first ClickThrough URL from the resources.
	 * If the resource has no available ClickThrough url, the method returns null.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return ClickThrough the ClickThrough url
	 */
	public static String getClickThrough(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			for (Vast resource : vasts) {
				for (Ad ad : resource.getAds()) {
					for (Creative creative: getCreatives(ad)) {
						final VideoClicks videoClicks = getVideoClicks(creative);
						if (videoClicks != null) {
							final String clickThrough = videoClicks.getClickThrough();
							if (clickThrough != null) {
								return clickThrough;
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * The getDuration method returns the duration of the video contents.
	 * Returns -1 if the resource lacks parameters.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return the duration of the video content.
	 */
	public static double getDuration(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return -1;
		} else {
			for (Vast resource : vasts) {
				for (Ad ad : resource.getAds()) {
					for (Creative creative: getCreatives(ad)) {
						final Linear linear = creative.getLinear();
						if (linear != null) {
							final double duration = parseDuration(linear.getDuration());
							// A zero or unparsable duration (-1) is skipped, so a later creative
							// can still supply one.
							if (duration > 0) {
								return duration;
							}
						}
					}
				}
			}
			return -1;
		}
	}

	/**
	 * The getImpressions method provides convenient access to all the
	 * impression notification url lists.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return Impression the impression
	 */
	public static List<Impression> getImpressions(final List<Vast> vasts) {
		// Collects impressions from every ad in every entry, wrappers included. Null or empty
		// input gives an empty mutable list.
		final List<Impression> impressions = new ArrayList<Impression>();
		if (!invalidVasts(vasts)) {
			for (Vast resource : vasts) {
				for (Ad ad : resource.getAds()) {
					final List<Impression> impressionList = ad.getImpressions();
					if (impressionList != null) {
						impressions.addAll(impressionList);
					}
				}
			}
		}
		return impressions;
	}

	/**
	 * The getTrackings method provides convenient access to all the
	 * media tracking event notification url lists.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return Tracking the tracking event
	 */
	public static List<Tracking> getTrackings(final List<Vast> vasts) {
		final List<Tracking> trackingList = new ArrayList<Tracking>();
		// There is no null check here: callers must pass a non-null list. An empty list gives an
		// empty result.
		for (Vast resource : vasts) {
			for (Ad ad : resource.getAds()) {
				for (Creative creative: getCreatives(ad)) {
					final List<Tracking> trackings = creative.getTrackings();
					if (trackings != null) {
						trackingList.addAll(trackings);
					}
				}
			}
		}
		return trackingList;
	}

	/**
	 * The getError method returns VAST error url.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return the error url.
	 */
	public static String getError(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			String error = null;
			for (final Vast vast: vasts) {
				for (final Ad ad: vast.getAds()) {
					error = ad.getError();
					if (error != null) {
						return error;
					}
				}
			}
			// Still null here, because no ad had an error URL.
			return error;
		}
	}

	/**
	 * The getLinear method returns the VAST linear instance.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return a Linear instance
	 */
	public static Linear getLinear(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return null;
		} else {
			for (final Vast vast: vasts) {
				for (final Ad ad: vast.getAds()) {
					for (final Creative creative: getCreatives(ad)) {
						final Linear linear = creative.getLinear();
						if (linear != null) {
							return linear;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * The getCompanions method returns Companions Banners instance from VAST.
	 * The List returned may be empty there is no available Companion.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return a list of the Companion
	 */
	public static List<Companion> getCompanions(final List<Vast> vasts) {
		if (invalidVasts(vasts)) {
			return Collections.emptyList();
		} else {
			for (final Vast vast: vasts) {
				for (final Ad ad: vast.getAds()) {
					for (final Creative creative : getCreatives(ad)) {
						final CompanionAds ads = creative.getCompanionAds();
						if (ads != null && !isEmptyList(ads.getCompanions())) {
							return  ads.getCompanions();
						}
					}
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * The getClickTrackingUrls method returns the list of ClickTracking Urls.
	 * @param vasts an ordered list of the {@code Vast} instance
	 * @return the list of click tracking url.
	 */
	public static List<String> getClickTrackingUrls(final List<Vast> vasts) {
		final List<String> urls = new ArrayList<String>();
		if (!invalidVasts(vasts)) {
			for (final Vast vast: vasts) {
				for (final Ad ad: vast.getAds()) {
					for (final Creative creative: getCreatives(ad)) {
						final VideoClicks videoClicks = getVideoClicks(creative);
						if (videoClicks != null) {
							final List<ClickTracking> clickTrackings = videoClicks.getClickTrackings();
							// VideoClicks always initialises this list, so it is iterated without
							// a null check. Each URL is added as returned, even if null.
							for (final ClickTracking clickTracking: clickTrackings) {
								urls.add(clickTracking.getUrl());
							}
						}
					}
				}
			}
		}
		return urls;
	}

	private static VideoClicks getVideoClicks(final Creative creative) {
		VideoClicks videoClicks = null;
		if (creative != null) {
			final Linear linear = creative.getLinear();
			if (linear != null) {
				videoClicks = linear.getVideoClicks();
			}
		}
		return videoClicks;
	}

	/**
	 * A missing child or creative list becomes an empty list so callers can loop without null
	 * checks.
	 */
	private static List<Creative> getCreatives(final Ad ad) {
		List<Creative> creatives;
		final AdChild child = ad.getChild();
		if (child == null) {
			creatives = Collections.emptyList();
		} else {
			creatives = child.getCreatives();
			if (creatives == null) {
				creatives = Collections.emptyList();
			}
		}
		return creatives;
	}

	/**
	 * Returns seconds, not milliseconds. For example, "00:01:30" gives 0*3600 + 1*60 + 30 = 90. It
	 * returns -1 for null or unparsable input.
	 */
	private static double parseDuration(final String offset) {
		double seconds = -1;
		if (offset != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			try {
				// parse reads from the start and may leave trailing text unused, so "00:00:30.500"
				// yields 30.
				final Date date = sdf.parse(offset);
				// The formatter and calendar share the default time zone, so the parsed fields
				// come back unchanged.
				final Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(date);
				final int hourSecond = calendar.get(Calendar.HOUR_OF_DAY) * 3600
						+ calendar.get(Calendar.MINUTE) * 60;
				seconds = hourSecond + calendar.get(Calendar.SECOND);
			} catch (ParseException e) {
				Logger.d("illegal offset", offset);
				Logger.e("illegal offset", e.getMessage());
			}
		}
		return seconds;
	}

	private static boolean isEmptyList(final List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Null and empty are treated alike by every caller.
	 */
	private static boolean invalidVasts(final List<Vast> vasts) {
		return vasts == null || vasts.isEmpty();
	}

}
