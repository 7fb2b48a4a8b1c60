/*
 * Maps each settings row to its list index, which depends on two conditions: whether
 * I18nHelper.isDateEnabled holds (the code comments call this the Japan case) and whether the user
 * is a plus member. Each constant holds four indexes, one per combination, and -1 marks a row
 * absent in that combination. getPosition picks the index at call time, and valueOf(context, id)
 * looks up the other way.
 */
package jp.garrator.couples.ui.settings;

import android.content.Context;

import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.model.App;

public enum Settings {
	ACCOUNT(1, 1, 1, 1, 0),// アカウント設定
	PASS_CODE(3, 3, 3, 3, 0),// パスコード設定
	THEME_COLOR(5, 5, 5, 5, 0),// テーマーカラー設定
	PUSH(7, 7, 7, 7, 0),// プッシュ通知設定
	/**
	 * ARTICLE has -1 in both non-Japan columns, so no list row matches it there.
	 */
	ARTICLE(9, 9, -1, -1, 0),// 記事設定
	WEATHER_AREA(11, 11, 9, 9, 0),// 天気地域設定
	WEATHER(13, 13, 11, 11, 0),// 天気予報%気象警報
	GOOGLE_POST(15, 15, 13, 13, 0),
	LINE_POST(16, 16, 14, 14, 0),
	TWITTER_POST(17, 17, 15, 15, 0),
	FACEBOOK_POST(18, 18, 16, 16, 0),
	MAIL_SEND(19, 19, 17, 17, 0),// 好きな人にメール送信
	SMS_SEND(20, 20, 18, 18, 0),// 好きな人にSMS送信
	PARTNER(22, 22, 20, 20, 0),// あの人設定
	/**
	 * CANCELLATION is -1 in both non-plus columns, so the row exists only for plus members.
	 */
	CANCELLATION(-1, 24, -1, 22, 0),// 退会
	COUPLES(24, 26, 22, 24, 0);// カップルズとは
	
	private int mJapanPosition;
	private int mJapanPlusMemberPosition;
	
	private int mTaiwanPosition;
	private int mTaiwanPlusMemberPosition;
	
	/**
	 * Every constant passes 0 here.
	 */
	private int mFontStyle;


	private Settings(int japanPosition, int japanPlusMemberPosition, int taiwanPosition, int taiwanPlusMemberPosition, int fontStyle){
		mJapanPosition = japanPosition;
		mJapanPlusMemberPosition = japanPlusMemberPosition;
		mTaiwanPosition = taiwanPosition;
		mTaiwanPlusMemberPosition = taiwanPlusMemberPosition;
		mFontStyle = fontStyle;
	}
	
	/**
	 * Example: a plus member with date enabled gets PARTNER at 22, while a non-plus user without
	 * it gets 20.
	 */
	public int getPosition(Context context) {
		App app = App.find();
		if (I18nHelper.isDateEnabled(context)) { //日本の場合
			if (app.isPlusMember()) {
				return mJapanPlusMemberPosition;
			} else {
				return mJapanPosition;
			}
		} else { //それ以外の場合
			if (app.isPlusMember()) {
				return mTaiwanPlusMemberPosition;
			} else {
				return mTaiwanPosition;
			}
		}
	}

	public int getFontStyle() {
		return mFontStyle;
	}
	
	/**
	 * Returns the first constant whose current position equals id, or null if none does; because
	 * absent rows store -1, an id of -1 returns ARTICLE for a non-plus user without date enabled.
	 */
	public static Settings valueOf(Context context, int id){
		for(Settings settings : Settings.values()){
			if(settings.getPosition(context) == id){
				return settings;
			}
		}
		return null;
	}
	
	
	

}
