/*
 * Holds one native ad parsed from a bid's JSON extension: the constructor walks the native assets,
 * mapping each asset id to an image URL or title text, then copies impression trackers, the click
 * link and placement settings from the bid. The object is Serializable and carries a display
 * deadline thirty minutes after parsing. Tap and impression calls hand the stored URLs to
 * PFXNativeManager, and an instance sends its impression at most once.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXAd implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Values of each asset's "id" field; id 6 and any other unlisted id fall through the
     * constructor's switch and are ignored.
     */
    interface PFXNativeResponseAsset {
        int PFXNativeResponseAssetIconImageUrl = 1;
        int PFXNativeResponseAssetMainImageUrl = 2;
        int PFXNativeResponseAssetServiceName  = 3;
        int PFXNativeResponseAssetTitleLong    = 4;
        int PFXNativeResponseAssetTitleShort   = 5;
        int PFXNativeResponseAssetIMartImageUrl = 7;
    }

    /**
     * 1000 × 60 × 30 = 1,800,000 ms, added to the current clock when the ad is parsed.
     */
    static final private long LIMIT_MILLI_SECOND = 1000L * 60L * 30L; //表示期限は30分

    private String mTagId;
    private String mIconImageUrl;
    private String mMainImageUrl;
    private String mTitleShort;
    private String mTitleLong;
    private String mServiceName;
    private String mIMarkImageUrl;
    private String mIMarkLinkUrl;
    private String mLinkUrl;
    private String mBundle;
    private String mBidderName;
    
    /**
     * URLs from the native object's imptracker array; stays null when that key is absent.
     */
    private ArrayList<String> mImpTracker;
    boolean mSentImp;
    /**
     * Holds epoch milliseconds: parse time plus LIMIT_MILLI_SECOND, and stays 0 when the bid has
     * no native object.
     */
    private long mExpireTimeSeconds;
    public PFXAd(JSONObject bidExt, String adId) throws JSONException {
        // TagID
        mTagId = adId;

        // By default, assume we haven't sent a impression for this ad.
        mSentImp = false;

        // Without a native object only the tag id and the impression flag are set; every other
        // field keeps its default of null or 0.
        JSONObject admNative = PFXAdResponse.getAdmNative(bidExt);
        if(admNative != null) {
            mExpireTimeSeconds = System.currentTimeMillis() + LIMIT_MILLI_SECOND;

            try {
                JSONArray assets = PFXAdResponse.getAssets(admNative);
                if(assets != null) {
                    int nAssetSize = assets.length();
                    for(int i=0;i<nAssetSize;i++) {
                        // The (int) cast unboxes the raw value, so the id must be held as an
                        // Integer inside the JSONObject.
                        JSONObject asset = (JSONObject)assets.get(i);

                        switch((int)asset.get("id")) {
                            case PFXNativeResponseAsset.PFXNativeResponseAssetIconImageUrl:
                                mIconImageUrl = asset.getJSONObject("img").getString("url");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetMainImageUrl:
                                mMainImageUrl = asset.getJSONObject("img").getString("url");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetServiceName:
                                // optString yields an empty string when text is missing, and an
                                // empty name falls back to the SDK's default sponsored-by message.
                                mServiceName = asset.getJSONObject("title").optString("text");
                                if (TextUtils.isEmpty(mServiceName)) {
                                    mServiceName = ProFitXSDK.SDK_DEFAULT_SPONSORED_BY_MESSAGE;
                                }
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetTitleLong:
                                mTitleLong = asset.getJSONObject("title").getString("text");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetTitleShort:
                                mTitleShort = asset.getJSONObject("title").getString("text");
                                break;
                            // The IMark asset supplies both its image and its own link URL, which
                            // onTapIMark opens.
                            case PFXNativeResponseAsset.PFXNativeResponseAssetIMartImageUrl:
                                mIMarkImageUrl = asset.getJSONObject("img").getString("url");
                                mIMarkLinkUrl = asset.getJSONObject("link").getString("url");
                                break;
                        }
                    }

                    // Trackers, link and placement values are read only when the assets array
                    // exists, so a native object without assets leaves them unset.
                    if(admNative.has("imptracker")) {
                        mImpTracker = PFXJSONUtil.toList(admNative.getJSONArray("imptracker"));
                    }
                    if(admNative.has("link")) {
                        mLinkUrl = admNative.getJSONObject("link").getString("url");
                    }

                    // Placement count, positions and interval come from the outer bid extension,
                    // not the native object; PFXAdRequest reports the first ad's values for the
                    // whole response.
                    mPlcmtcnt = PFXAdResponse.getPlcmtcnt(bidExt);
                    mAdPositions = PFXAdResponse.getAdPositions(bidExt);
                    mInterval = PFXAdResponse.getInterval(bidExt);

                    int refreshInterval = PFXAdResponse.getRefreshInterval(bidExt);
                    // A zero or negative refresh interval is ignored, leaving the field at 0.
                    if (refreshInterval > 0) {
                        mRefreshInterval = refreshInterval;
                    }

                    // BidderName(optional)
                    String bidderName = PFXAdResponse.getBidderName(bidExt);
                    if (!TextUtils.isEmpty(bidderName)) {
                        mBidderName = bidderName;
                    }
                }
            } catch(JSONException e) {
                Logger.error(">>>>>>>>>>>>>>>>>>>> "+e.getLocalizedMessage());
            }
        }
    }

    public void onTap(Context context) {
        PFXNativeManager.onTap(context, mLinkUrl, mBundle);
    }

    public void onTapIMark(Context context) {
        PFXNativeManager.onTap(context, mIMarkLinkUrl, null);
    }

    /**
     * After the first send the flag stays true, so later calls on this instance do nothing.
     */
    public void sendImpression(Context context) {
        if(!mSentImp) {
            PFXNativeManager.sendImpression(context, mImpTracker);
            mSentImp = true;
        }
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public String getMainImageUrl() {
        return mMainImageUrl;
    }

    public String getTitleShort() {
        return mTitleShort;
    }

    public String getTitleLong() {
        return mTitleLong;
    }

    public String getServiceName() {
        return mServiceName;
    }


    public String getIMarkImageUrl() {
        return mIMarkImageUrl;
    }

    /**
     * Set only through the setter; the constructor uses ProFitXSDK's default message for an empty
     * service name instead of this field.
     */
    String mDefaultSponsoredByMessage;

    private int mPlcmtcnt;
    private ArrayList mAdPositions;
    private int mInterval;
    private int mRefreshInterval;

    public int getPlcmtcnt() {
        return mPlcmtcnt;
    }

    public ArrayList getAdPositions() {
        return mAdPositions;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    public String getTagid()  {
        return mTagId;
    }

    public long getExpireTimeSeconds() {
        return this.mExpireTimeSeconds;
    }
    public void setDefaultSponsoredByMessage(String message) {
        mDefaultSponsoredByMessage = message;
    }

    public String getDefaultSponsoredByMessage() {
        return mDefaultSponsoredByMessage;
    }

    public String toLogString() {
        // Six semicolon-terminated fields, for example "short;long;svc;icon;main;null;" when no
        // bidder name was given, since String.format prints null as "null".
        return String.format("%s;%s;%s;%s;%s;%s;", mTitleShort, mTitleLong, mServiceName, mIconImageUrl, mMainImageUrl, mBidderName);
    }
}
