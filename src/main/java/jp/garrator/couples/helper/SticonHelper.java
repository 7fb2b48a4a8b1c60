/*
 * Registers the sticons of an extracted package in the database from its package.json, and builds
 * the text tag that stands for one sticon in a message. extractSticonJson reads the JSON, creates
 * or updates one Sticon per entry in sticker_ids, and saves them all in one ActiveAndroid
 * transaction. An IOException or JSONException is logged and nothing is saved.
 */
package jp.garrator.couples.helper;

import android.content.Context;

import com.garrator.activeandroid.ActiveAndroid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonPackage;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SticonHelper {
	// スティコンタグ
	public static String STICON_PRE_STRING = "{{sticon(";
	public static String STICON_POST_STRING = ")}}";

	/**
	 * スティコンパッケージを展開した際の拡張処理。 package.jsonから、スティコンを登録する。
	 *
	 * @param context
	 * @param sticonPackage
	 */
	public static void extractSticonJson(Context context, SticonPackage sticonPackage) {
		// packageDataの展開
		File stickerPackageRoot = SticonPackage.getSticonPackageRoot(context);
		final File jsonFile = new File(stickerPackageRoot.getAbsolutePath() + "/" + sticonPackage.getIdentity() + "/"
				+ "package.json");
		try {
			BufferedSource buffer = Okio.buffer(Okio.source(jsonFile));
			StringBuilder sb = new StringBuilder();
			try {
				while (!buffer.exhausted()) {
					// readUtf8Line strips line ends, so lines are joined with nothing between
					// them; this does no harm to JSON, whose strings cannot hold raw newlines.
					sb.append(buffer.readUtf8Line());
				}
			} finally {
				buffer.close();
			}
			JSONObject rootObject = new JSONObject(sb.toString());
			JSONObject stickerIds = rootObject.getJSONObject("sticker_ids");
			JSONObject keywords = rootObject.getJSONObject("keywords");
			// 表示順（リソースID）のJsonArray
			final JSONArray orderArray = rootObject.getJSONArray("order");

			Iterator<String> iterator = stickerIds.keys();
			List<Sticon> sticons = new ArrayList<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Each key must be a decimal id and must also appear in keywords; a missing
				// keyword throws JSONException, which ends the method before anything is saved.
				long sticonIdentity = Long.valueOf(key);
				long stickerId = stickerIds.getLong(key);
				String keyword = keywords.getString(key);

				// A row with this identity is updated in place, so extracting the same package
				// again does not duplicate sticons.
				Sticon sticon = Sticon.findByIdentity(sticonIdentity);
				if (sticon == null) {
					sticon = new Sticon();
				}
				sticon.setIdentity(sticonIdentity);
				sticon.setSticonPackage(sticonPackage);
				sticon.setDisplayString(keyword);
				sticon.setImagePath(stickerPackageRoot.getAbsolutePath() + "/" + sticonPackage.getIdentity() + "/" + key
						+ ".png");
				sticon.setStickerId(stickerId);

				// 表示順をJsonArrayより探す
				int order = Integer.MAX_VALUE;
				// The order is the key's index in the order array, for example key "12" at index 3
				// gets 3; a key not listed keeps Integer.MAX_VALUE.
				int length = orderArray.length();
				for (int i = 0; i < length; i++) {
					String stickerIdString = orderArray.getString(i);
					if (key.equals(stickerIdString)) {
						order = i;
						break;
					}
				}
				sticon.setOrderIndex(order);
				sticons.add(sticon);
			}

			// save
			if (!sticons.isEmpty()) {
				try {
					// If any save throws, setTransactionSuccessful is skipped and endTransaction
					// in the finally block rolls back every save.
					ActiveAndroid.beginTransaction();
					for (Sticon sticon : sticons) {
						sticon.save();
					}
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}

		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * スティコンのテンプレートタグを整形する。
	 * {{sticon(スティコンパッケージID,スティコンID)}}
	 *
	 * @param sticonPackageId
	 * @param stickerId
	 * @return スティコンをあらわすテンプレート文字列
	 */
	public static String getSticonTemplateString(long sticonPackageId, long stickerId) {
		// The char ',' is appended as a character, so (5, 12) gives "{{sticon(5,12)}}".
		return STICON_PRE_STRING + sticonPackageId + ',' + stickerId + STICON_POST_STRING;
	}
}
