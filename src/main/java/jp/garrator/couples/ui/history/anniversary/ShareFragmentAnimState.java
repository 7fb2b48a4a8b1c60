/*
 * Holds the panel's two close-animation end flags and calls the listener once both are true, in
 * either order. Every setter checks again, so setting the listener after both flags still fires.
 * listenerCalled then blocks any further calls.
 */
package jp.garrator.couples.ui.history.anniversary;

import jp.garrator.couples.listener.OnShareCloseAnimEndListener;

/**
 * シェア画面を閉じるアニメーションの状態を管理するクラス.
 * すべてのアニメーションが終了すると、リスナに通知する(OnShareCloseAnimEndListener)
 */
public class ShareFragmentAnimState {
	
	OnShareCloseAnimEndListener mListener;
	private boolean fadeOutAnimEnd;
	private boolean hideToDownAnimEnd;
	private boolean listenerCalled = false;
	
	public void setOnShareCloseAnimEndListener(OnShareCloseAnimEndListener listener){
		this.mListener = listener;
		checkState();
	}
	
	public void setFadeOutAnimEnd(boolean flag){
		this.fadeOutAnimEnd = flag;
		checkState();
	}
	
	public void setHideToDownAnimEnd(boolean flag){
		this.hideToDownAnimEnd = flag;
		checkState();
	}
	
	private void checkState(){
		if(fadeOutAnimEnd && hideToDownAnimEnd && !listenerCalled){
			mListener.OnShareFragmentCloseAnimEnd();
			listenerCalled = true;
		}
		
	}
}
