package jp.garrator.couples.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import jp.garrator.couples.R;

import static jp.garrator.couples.util.LogUtils.LOGD;

/**
 * ImageView that draws a filled circle behind its image, plus a stroked ring that animates outward
 * while pressed.
 */
public class ShareImageView extends ImageView {

	private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;

	/**
	 * Constants for animation
	 */
	private static final int PRESSED_COLOR_LIGHTUP = 51;

	/**
	 * Default values defined in XML
	 */
	private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;
	private static final int PRESSED_RING_ALPHA = 255;

	private int defaultColor = 0xFF000000;
	private int pressedColor;

	/**
	 * Paints for drawing
	 */
	private Paint circlePaint;
	private Paint focusPaint;

	/**
	 * ObjectAnimators for the Focus/Pressed ring
	 */
	private ObjectAnimator pressedAnimator;

	/**
	 * Width of the animated ring drawn around the view
	 */
	private int pressedRingWidth;

	/**
	 * Center coordinates for the view
	 */
	private int centerX;
	private int centerY;

	private int outerRadius;

	/**
	 * Radius of animated ring
	 */
	private int pressedRingRadius;

	/**
	 * Progress of animation
	 */
	private float animationProgress;

	public ShareImageView(Context context) {
		super(context);
		init(context, null);
	}

	public ShareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ShareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		LOGD("ShareImageView", "setPressed");

		// circlePaint is only set once init has run, so a call before that skips the recolor.
		if(circlePaint != null) {
			circlePaint.setColor(pressed ? pressedColor : defaultColor);
		}

		if (pressed) {
			showPressedRing();
		} else {
			hidePressedRing();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		LOGD("ShareImageView", "onDraw");

		// The ring is drawn at pressedRingRadius plus animationProgress, so it grows outward by up
		// to one ring width as progress goes from 0 to pressedRingWidth.
		canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
		canvas.drawCircle(centerX, centerY, outerRadius - pressedRingWidth, circlePaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		LOGD("ShareImageView", "==>>> onSizeChanged");

		super.onSizeChanged(w, h, oldw, oldh);

		centerX = w / 2;
		centerY = h / 2;
		outerRadius = Math.min(w, h) / 2;
		// Example: 100x80 px with an 8 px ring gives outerRadius 40, fill radius 32 and
		// pressedRingRadius 40 - 8 - 4 = 28. At full progress the ring is centred at 36, so its 8
		// px stroke covers 32 to 40.
		pressedRingRadius = outerRadius  - pressedRingWidth - pressedRingWidth / 2;

		LOGD("ShareImageView", "==>>> outerRadius[" + outerRadius + "]");
		LOGD("ShareImageView", "==>>> pressedRingRadius[" + pressedRingRadius + "]");
	}

	public float getAnimationProgress() {
		LOGD("ShareImageView", "getAnimationProgress");

		return animationProgress;
	}

	/**
	 * ObjectAnimator finds this setter and its getter through the "animationProgress" property
	 * name, so renaming them stops the animation.
	 */
	public void setAnimationProgress(float animationProgress) {
		LOGD("ShareImageView", "setAnimationProgress[" + animationProgress + "]");

		this.animationProgress = animationProgress;
		invalidate();
	}

	public void setColor(int color) {
		LOGD("ShareImageView", "setColor[" + color + "]");

		defaultColor = color;
		// The pressed color lightens every channel by PRESSED_COLOR_LIGHTUP, clamped to 255, at the
		// base color's alpha.
		pressedColor = getHighlightColor(color, PRESSED_COLOR_LIGHTUP);

		circlePaint.setColor(defaultColor);
		focusPaint.setColor(defaultColor);

		invalidate();
	}

	private void hidePressedRing() {
		LOGD("ShareImageView", "hidePressedRing");

		// Starts at the full ring width, then steps through 1, 2, 3, 0 three times within one
		// duration, and ends at 0.
		pressedAnimator.setFloatValues(pressedRingWidth, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0);
		pressedAnimator.start();
	}

	private void showPressedRing() {
		LOGD("ShareImageView", "showPressedRing");

		// Starts from the current progress, so pressing again mid-animation carries on without
		// jumping.
		pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
		pressedAnimator.start();
	}

	/**
	 * Initialize the control
	 *
	 * @param context the app context
	 * @param attrs attribute set from the XML parser
	 */
	private void init(Context context, AttributeSet attrs) {
		LOGD("ShareImageView", "init");

		setFocusable(true);
		setScaleType(ScaleType.CENTER_INSIDE);
		setClickable(true);

		// Initialze and setup the paint
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);

		focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusPaint.setStyle(Paint.Style.STROKE);

		pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP, getResources().getDisplayMetrics());

		int color = 0xFF000000;

		// Retrieve layout attributes
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShareImageView);

			// The default color if none is decided by the program
			color = a.getColor(R.styleable.ShareImageView_shareRingColor, color);

			// The width of the pressed ring
			pressedRingWidth = (int) a.getDimension(R.styleable.ShareImageView_shareRingWidth, pressedRingWidth);
			a.recycle();
		}

		// Resolve colors
		setColor(color);
		// This runs after the attributes are read so that an XML ring width takes effect.
		focusPaint.setStrokeWidth(pressedRingWidth);

		// Initialize and configure animators
		int pressedAnimationTime =
				getResources().getInteger(ANIMATION_TIME_ID);

		// With a single value, the start value comes from getAnimationProgress. The show and hide
		// methods replace the values before every start.
		pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0);
		pressedAnimator.setDuration(pressedAnimationTime);
	}

	/**
	 * Calculates a highlight color for the given input color by adding the given amount to the red,
	 * green and blue channels and clamping the value to 255.
	 *
	 * @param baseColor The base color to highlight
	 * @param amount The amount to add to each channel
	 * @return The highlighted color
	 */
	private int getHighlightColor(int baseColor, int amount) {
		return Color.argb(Math.min(PRESSED_RING_ALPHA,Color.alpha(baseColor)),
						  Math.min(255, Color.red(baseColor) + amount),
						  Math.min(255, Color.green(baseColor) + amount),
						  Math.min(255, Color.blue(baseColor) + amount));
	}
}
