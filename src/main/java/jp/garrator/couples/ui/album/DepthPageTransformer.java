package jp.garrator.couples.ui.album;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 全画面の写真ページャーのめくり方。左へ出るページはそのまま滑り、
 * 右から来るページは奥から縮小した状態で浮かび上がる
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // 画面の外
            page.setAlpha(0f);
        } else if (position <= 0) {
            // 左へ出ていくページ
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // 右から来るページ: ページャーの移動を打ち消し、奥から出てくるように見せる
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
