package jp.garrator.couples.ui.settings;

import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.WelcomeWalkThroughPagerAdapter;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.view.HackedViewPager;
import jp.garrator.couples.view.ViewIndicator;

/**
 * 設定の「はじめてガイド」: ウェルカム画面の説明ページ (最後の開始ページを除く) を見せる。
 */
public class SettingWelcomeWalkThroughActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_welcome_walk_through);
        HackedViewPager pager = (HackedViewPager) findViewById(R.id.setting_walk_through_pager);
        pager.setAdapter(new WelcomeWalkThroughPagerAdapter(this, true));
        ViewIndicator indicator = (ViewIndicator) findViewById(R.id.setting_walk_through_indicator);
        indicator.setViewPager(pager);
    }
}
