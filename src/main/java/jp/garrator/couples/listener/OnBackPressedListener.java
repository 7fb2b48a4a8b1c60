/*
 * Single callback that hands a back press to its implementer.
 */
package jp.garrator.couples.listener;

public interface OnBackPressedListener {
    void onBackPressed();
}
