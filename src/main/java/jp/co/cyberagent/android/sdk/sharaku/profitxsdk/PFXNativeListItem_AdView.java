/*
 * Binds one PFXAd to a template view by finding child views through string tags. Icon and main
 * images load through a shared Volley ImageLoader, and the titles and service-name line are set as
 * text. Taps on the link view and on the mark image are routed to the ad. A tag with no matching
 * view, or a view of the wrong widget type, is skipped without error. The two helpers return the
 * view they found, so loadInfo can attach a listener to the mark image.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

public class PFXNativeListItem_AdView {
    public static void loadInfo(final Context context, final PFXAd info, View templateView) {
        ImageLoader imageLoader = PFXNetworking.getInstance().getImageLoader(context);

        pfx_ImageLoader(templateView, "PFXNativeTagImageViewIcon", info.getIconImageUrl(), imageLoader);
        pfx_ImageLoader(templateView, "PFXNativeTagImageViewMain", info.getMainImageUrl(), imageLoader);

        pfx_setText(templateView, "PFXNativeTagTextViewTitleShort", info.getTitleShort());
        pfx_setText(templateView, "PFXNativeTagTextViewTitleShortLong", info.getTitleLong());

        // An empty or null service name falls back to the ad's default sponsored-by message, and
        // then to an empty string, so a matching TextView always gets a non-null value.
        View serviceNameView = templateView.findViewWithTag("PFXNativeTagTextViewServiceName");
        String serviceNameTxt = info.getServiceName();
        if (TextUtils.isEmpty(serviceNameTxt)) {
            if (TextUtils.isEmpty(info.getDefaultSponsoredByMessage())) {
                serviceNameTxt = "";
            } else {
                serviceNameTxt = info.getDefaultSponsoredByMessage();
            }
        }
        if (serviceNameView instanceof TextView) {
            TextView txtView = (TextView) serviceNameView;
            txtView.setText(serviceNameTxt);
        }

        // With no view tagged for the link, the whole template view takes the tap.
        View linkView = templateView.findViewWithTag("PFXNativeTagViewLink");
        if (linkView == null) {
            linkView = templateView;
        }
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.onTap(context);
            }
        });

        // The helper returns null when the mark URL is empty, so a tap listener is attached only
        // when there is a mark URL and a view carries the tag, whatever its widget type.
        View iconMarkView = pfx_ImageLoader(templateView, "PFXNativeTagImageViewIMark", info.getIMarkImageUrl(), imageLoader);
        if (iconMarkView != null) {
            iconMarkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    info.onTapIMark(context);
                }
            });
        }
    }

    /**
     * Returns null without any lookup when the URL is empty; otherwise returns the tagged view,
     * but starts a request only if that view is an ImageView.
     */
    public static View pfx_ImageLoader(View templateView, String tag, String url, ImageLoader imageLoader) {
        View view = null;
        if (TextUtils.isEmpty(url) == false) {
            view = templateView.findViewWithTag(tag);
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // Resource IDs of 0 mean no placeholder or error image is set while loading or on
                // failure.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, 0, 0);
                imageLoader.get(url, listener);
            }
        }
        return view;
    }

    /**
     * Unlike the image helper, this looks up the view even when the text is empty or null, and
     * passes that text to setText as given.
     */
    public static View pfx_setText(View templateView, String tag, String text) {
        View view = templateView.findViewWithTag(tag);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
        return view;
    }
}
