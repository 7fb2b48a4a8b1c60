/*
 * Builds the small views that sit over an ad movie (sound toggle, replay, close, info icon and
 * countdown text), places them in the corners of the movie area, and supplies colours and entry
 * animations. The buttons do no work of their own. Each click listener calls back into the
 * AdPresenter, and replay and close pass the AdView's playback position as read at the moment of
 * the tap. layoutCode sets the icon size, and createLayoutParams uses that size to put each square
 * in a corner, stepping inwards by index when several squares share one corner.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views, colours and layout helpers shared by the ad views. Icons are plain solid placeholders.
 */
final class ViewUtils {
    /** dimmed background behind an interstitial */
    static final int backgroundColor = 0xb3000000;
    /**
     * Both icons are filled once, when the class loads, and every caller shares them.
     */
    static final Bitmap closeIcon = solidIcon(0xff666666);
    static final Bitmap shareIcon = solidIcon(0xff3a7bd5);

    private ViewUtils() {
    }

    private static Bitmap solidIcon(int color) {
        // Makes a 48 x 48 ARGB bitmap filled with one colour; each call makes a new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** "rrggbb" (opaque) or "aarrggbb", with or without a leading '#'. */
    static int colorFromHex(String hex) {
        String s = hex.startsWith("#") ? hex.substring(1) : hex;
        // A null string throws NullPointerException above, and non-hex digits throw
        // NumberFormatException here.
        long value = Long.parseLong(s, 16);
        // Six digits or fewer get full alpha ORed in, so "ff0000" gives 0xffff0000. "80ff0000"
        // keeps its own alpha, and the cast to int yields 0x80ff0000.
        return (int) (s.length() <= 6 ? (0xff000000L | value) : value);
    }

    static int parseColor(String color) {
        return colorFromHex(color);
    }

    /** Shows the sound state in layout; a tap flips it through the presenter. */
    static void bindTouchListener(Context context, final FrameLayout layout, final AdPresenter presenter) {
        // Clearing first lets this run again on the same layout without stacking labels; the label
        // shows the sound state at the time of binding.
        layout.removeAllViews();
        layout.addView(label(context, presenter.soundEnabled.get() ? "ON" : "OFF"),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the flipped state and this layout to the presenter; this listener does
                // not change the label itself.
                presenter.applySound(!presenter.soundEnabled.get(), layout);
            }
        });
    }

    static FrameLayout createSoundButton(Context context, AdPresenter presenter) {
        FrameLayout layout = new FrameLayout(context);
        bindTouchListener(context, layout, presenter);
        return layout;
    }

    static View createReplayButton(Context context, final AdView adView, final AdPresenter presenter) {
        View button = label(context, "\u21bb");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is tapped, not when it is built.
                presenter.onReplay2(adView.getCurrentPosition());
            }
        });
        return button;
    }

    static View createCloseButton(Context context, final AdView adView, final AdPresenter presenter) {
        View button = label(context, "\u00d7");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onClose2(adView.getCurrentPosition());
            }
        });
        return button;
    }

    private static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        return view;
    }

    /** The size of an overlay icon for a movie of w x h px. */
    static int layoutCode(int w, int h) {
        // A 640 x 360 movie gives 360 / 8 = 45 px. A short side under 8 px would give 0, so the
        // result is kept at least 1.
        return Math.max(1, Math.min(w, h) / 8);
    }

    static ImageView createInfoIcon(Context context) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(solidIcon(0xccffffff));
        return view;
    }

    static TextView createCountdownText(Context context, int w, int h) {
        TextView view = label(context, "");
        // The text height in pixels is 70% of the icon size, so 45 px icons give 31.5 px text.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, layoutCode(w, h) * 0.7f);
        return view;
    }

    static FrameLayout.LayoutParams createLayoutParams(Ad.Config2.Position position, int size, int w, int h) {
        // Index 0 puts the square right in the corner.
        return createLayoutParams(position, size, 0, w, h);
    }

    /**
     * A size x size square in the corner of a w x h area; index shifts it inwards by whole squares
     * so that several views share a corner.
     */
    static FrameLayout.LayoutParams createLayoutParams(Ad.Config2.Position position, int size, int index, int w, int h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Placement is by margins from the top-left, so both margins are computed outright from w
        // and h.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Only the horizontal position shifts by index; the vertical one stays on the top or
        // bottom edge.
        int shift = size * index;
        boolean right = position == Ad.Config2.Position.TOP_RIGHT || position == Ad.Config2.Position.BOTTOM_RIGHT;
        boolean bottom = position == Ad.Config2.Position.BOTTOM_LEFT || position == Ad.Config2.Position.BOTTOM_RIGHT;
        // With size 45 and index 1 in 640 x 360 at TOP_RIGHT, leftMargin is 640 - 45 - 45 = 550
        // and topMargin is 0. At BOTTOM_LEFT with index 2, leftMargin is 90 and topMargin is 315.
        params.leftMargin = right ? w - size - shift : shift;
        params.topMargin = bottom ? h - size : 0;
        return params;
    }

    static void removeFromParent(@Nullable View view) {
        // Does nothing for a null view or one without a ViewGroup parent, so it can be called on a
        // view already removed.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * removeView, recycle and detach all just take the view out of its parent.
     */
    static void removeView(@Nullable View view) {
        removeFromParent(view);
    }

    static void recycle(@Nullable View view) {
        removeFromParent(view);
    }

    static void detach(@Nullable View view) {
        removeFromParent(view);
    }

    /** The entry effect of a movie; null when it has none. */
    @Nullable
    static Animation createAnimation(Ad.Config2.PreMovieConfig config) {
        Animation animation;
        // Any effect type other than FADE_IN and SCALE gives no animation.
        if (config.effectType == Ad.Config2.EffectType.FADE_IN) {
            animation = new AlphaAnimation(0f, 1f);
        } else if (config.effectType == Ad.Config2.EffectType.SCALE) {
            // Scales up from zero around the view's centre.
            animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            return null;
        }
        // Both effects last lengthMs milliseconds.
        animation.setDuration(config.lengthMs);
        return animation;
    }

    static Animation createShowAnimation() {
        Animation animation = new AlphaAnimation(0f, 1f);
        // A fixed 300 ms fade-in that no config changes.
        animation.setDuration(300);
        return animation;
    }
}
