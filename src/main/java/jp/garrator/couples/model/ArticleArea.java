/*
 * Stores article areas as rows of the ArticleAreas table, mapped by the Table and Column
 * annotations. setResponse fills the id and title from JSON only when Base reports an update,
 * while orderIndex is set separately and drives the ascending order of findAll. Static methods
 * request areas through ArticleRequest and look up or delete the stored rows.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.List;

import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.request.ArticleRequest;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

/**
 * 記事エリアクラス
 */
@Table(name = "ArticleAreas")
public class ArticleArea extends Base {
	@Column(name = "ArticleAreaTitle")
	private String articleAreaTitle;

	/**
	 * Not read from JSON; set through setOrderIndex and used by findAll to sort.
	 */
	@Column(name = "OrderIndex")
	private int orderIndex;

	public String getArticleAreaTitle() {
		return articleAreaTitle;
	}

	@Override
	public boolean setResponse(JSONObject obj) {
		// The fields change only when Base.setResponse returns true; otherwise earlier values stay
		// and false goes back to the caller.
		boolean isUpdate = super.setResponse(obj);
		if (isUpdate) {
			// The server's article_area_id becomes the identity used by findByIdentity and equals.
			identity =  JsonUtil.getLong(obj, ParamKeys.ARTICLE_AREA_ID);
			articleAreaTitle = JsonUtil.getString(obj, ParamKeys.ARTICLE_AREA_TITLE);
		}

		return isUpdate;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * 外部ID群
	 */
	public static class ParamKeys {
		public static final String ARTICLE_AREA_ID = "article_area_id";
		public static final String ARTICLE_AREA_TITLE = "article_area_title";
	}

	/**
	 * オーバーライド
	 */

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ArticleArea) {
			ArticleArea articleArea = (ArticleArea) obj;
			// Two areas with the same identity are equal even when their titles differ; otherwise
			// Base's equality decides.
			if (identity == articleArea.getIdentity()) {
				return true;
			}
		}
		return super.equals(obj);
	}

	/**
	 * APIリクエスト
	 */

	/**
	 * 記事エリア取得リクエスト
	 * @param result リクエスト結果
	 */
	public static void getArticleAreas(RequestResult<List<ArticleArea>> result) {
		ArticleRequest.getArticleAreas(result);
	}

	/*
	 * CRUD
	 */

	/**
	 * 主キーにより一件取得
	 * @param identity 主キー値
	 * @return 記事エリアクラス
	 */
	public static ArticleArea findByIdentity(long identity) {
		// Returns the single row whose Identity column matches.
		return new Select().from(ArticleArea.class).where("Identity = ?", identity).executeSingle();
	}

	public static List<ArticleArea> findAll() {
		// Ascending by OrderIndex; rows saved without a setOrderIndex call keep the int default of
		// 0 and sort first.
		return new Select().from(ArticleArea.class).orderBy("OrderIndex ASC").execute();
	}

	public static void deleteAll() {
		// Removes every ArticleArea row from the table.
		new Delete().from(ArticleArea.class).execute();
	}
}
