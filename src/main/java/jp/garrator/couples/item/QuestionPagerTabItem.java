/*
 * Describes the two question pager tabs, BOTH and ALL, each with its position and the ids of its
 * indicator and title views. valueOf(int) converts a pager position back to a tab.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum QuestionPagerTabItem {

	BOTH(0, R.id.actionbar_question_pager_both_indicator, R.id.actionbar_question_pager_both_title),
	ALL(1, R.id.actionbar_question_pager_all_indicator, R.id.actionbar_question_pager_all_title);

	private final int mPosition;
	private final int mIndicatorViewId;
	private final int mTitleViewId;

	private QuestionPagerTabItem(int position, int indicatorViewId, int titleViewId){
		mPosition = position;
		mIndicatorViewId = indicatorViewId;
		mTitleViewId = titleViewId;
	}

	public int getId(){
		return mPosition;
	}
	public int getIndicatorViewId(){
		return mIndicatorViewId;
	}
	public int getTitleViewId(){
		return mTitleViewId;
	}

	/**
	 * Unknown positions fall back to BOTH; for example, valueOf(2) returns BOTH and never null.
	 */
	public static QuestionPagerTabItem valueOf(int id){
		for(QuestionPagerTabItem item : QuestionPagerTabItem.values()){
			if(item.getId() == id) return item;
		}
		return QuestionPagerTabItem.BOTH;
	}
}
