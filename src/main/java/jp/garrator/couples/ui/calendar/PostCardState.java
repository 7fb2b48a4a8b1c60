/*
 * Tracks four readiness flags for a card view and calls the listener when all of them are true.
 * The photo, frame and font setters only record their flag; a check runs only when the listener or
 * the layout flag is set. After one call, no further call happens until resetListenerCalled clears
 * the called flag.
 */
package jp.garrator.couples.ui.calendar;

import jp.garrator.couples.listener.OnPostCardReadyListener;

public class PostCardState {
	OnPostCardReadyListener mListener;
	private boolean photoReady;
	private boolean frameReady;
	private boolean fontReady;
	private boolean layoutReady;
	private boolean listenerCalled = false;

	public void setOnPostCardReadyListener(final OnPostCardReadyListener listener){
		mListener = listener;
		checkState();
	}

	public void setPhotoReady(final boolean photoReady){
		this.photoReady = photoReady;
	}

	public void setFrameReady(final boolean frameReady){
		this.frameReady = frameReady;
	}

	public void setFontReady(final boolean fontReady){
		this.fontReady = fontReady;
	}

	public void setLayoutReady(final boolean layoutReady){
		this.layoutReady = layoutReady;
		checkState();
	}

	public void resetListenerCalled(){
		listenerCalled = false;
	}

	private void checkState(){
		if (mListener != null && photoReady && frameReady && fontReady && layoutReady && !listenerCalled) {
			mListener.onPostCardReady();
			listenerCalled = true;
		}
	}
}
