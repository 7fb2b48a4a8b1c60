/*
 * Turns a JSON array of notes into Note records, reusing the stored Note whose identity matches
 * note_id or creating one, then copying each known field and saving it. Each note is saved right
 * away inside parse(JSONObject), one at a time and with no surrounding transaction. An exception
 * partway through therefore leaves the notes saved before it in storage.
 */
package jp.garrator.couples.parser;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteParser {
	/**
	 * ノートのパラメータキー
	 */
	private enum NoteParamKeys {
		// ノートを識別するためのID
		NOTE_ID("note_id"),
		// ノートタイトル
		NOTE_TITLE("note_title"),
		// 更新日
		UPDATED_AT("updated_at"),
		// 自分発信かそうでないか
		IS_FROM_ME("is_from_me"),
		// 削除された場合のフラグ
		IS_DELETED("is_deleted"),
		// ノートの投稿数
		POSTS_COUNT("posts_count");

		private String mKey;
		NoteParamKeys(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * Private, so only the array overload calls it; because the save happens here,
	 * parse(JSONArray) needs no save loop of its own.
	 */
	private static Note parse(JSONObject obj) {
		Note note = null;
		try {
			final long identity = obj.getLong(NoteParamKeys.NOTE_ID.getKey());
			note = Note.findByIdentity(identity);
		} catch (JSONException e) {
			// ignored
		}
		if (note == null) {
			note = new Note();
		}

		for (NoteParamKeys keys : NoteParamKeys.values()) {
			try {
				setParam(note, obj, keys);
			} catch (JSONException e) {
				// ignore
			}
		}
		note.save();
		return note;
	}

	public static List<Note> parse(JSONArray response) {
		List<Note> notes = new ArrayList<>();
		// Elements that are not JSON objects are skipped and never saved.
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				notes.add(parse(obj));
			} catch (JSONException e) {
				// ignore
			}
		}
		return notes;
	}

	private static boolean intToBoolean(int num) {
		return num == 1;
	}

	private static void setParam(Note note, JSONObject obj, NoteParamKeys key) throws JSONException {
		switch (key) {
			case NOTE_ID:
				note.setIdentity(obj.getLong(key.getKey()));
				break;
			case NOTE_TITLE:
				note.setTitle(obj.getString(key.getKey()));
				break;
			case UPDATED_AT:
				note.setUpdatedAt(Base.dateFromUnixTime(obj.getLong(key.getKey())));
				break;
			case IS_FROM_ME:
				note.setFromMe(intToBoolean(obj.getInt(key.getKey())));
				break;
			case IS_DELETED:
				note.setIsDeleted(intToBoolean(obj.getInt(key.getKey())));
				break;
			case POSTS_COUNT:
				// posts_count is stored through setCount.
				note.setCount(obj.getInt(key.getKey()));
				break;
			default:
				break;
		}
	}
}
