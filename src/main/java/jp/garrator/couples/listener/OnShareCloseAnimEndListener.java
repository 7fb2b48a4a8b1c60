/*
 * Single callback signalling that a share fragment's closing animation has ended.
 */
package jp.garrator.couples.listener;

public interface OnShareCloseAnimEndListener {
    void OnShareFragmentCloseAnimEnd();
}
