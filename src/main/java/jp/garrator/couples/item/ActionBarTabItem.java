/*
 * Maps each of the four main pager tabs to its integer position and three drawable ids: one for
 * the selected state, one for the unselected state and a second unselected variant named for home.
 * valueOf(int) turns a pager position back into a tab and never returns null.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum ActionBarTabItem {

	/**
	 * HOME passes pager_home for both unselected variants, so it is the only constant whose two
	 * unselected getters return the same id.
	 */
	HOME(0, R.drawable.pager_home_active, R.drawable.pager_home, R.drawable.pager_home),
	TALK(1, R.drawable.pager_talk_active, R.drawable.pager_talk, R.drawable.pager_talk_home),
	NOTICE(2, R.drawable.pager_notice_active, R.drawable.pager_notice, R.drawable.pager_notice_home),
	OTHER(3, R.drawable.pager_more_active, R.drawable.pager_more, R.drawable.pager_more_home);

	private final int mPosition;
	private final int mSelectedViewId;
	private final int mUnselectedViewId;
	private final int mUnselectedHomeViewId;

	private ActionBarTabItem(int position,
							 int selectedViewId,
			  				 int unselectedViewId,
			                 int unselectedHomeViewId){
		mPosition = position;
		mSelectedViewId = selectedViewId;
		mUnselectedViewId = unselectedViewId;
		mUnselectedHomeViewId = unselectedHomeViewId;
	}

	public int getId(){
		return mPosition;
	}
	public int getSelectedViewId(){
		return mSelectedViewId;
	}
	public int getUnselectedViewId(){
		return mUnselectedViewId;
	}
	public int getUnselectedHomeViewId(){
		return mUnselectedHomeViewId;
	}

	/**
	 * Scans values() and compares positions, so a value outside 0 to 3, such as -1 or 4, falls
	 * back to HOME.
	 */
	public static ActionBarTabItem valueOf(int id){
		for(ActionBarTabItem item : ActionBarTabItem.values()){
			if(item.getId() == id) return item;
		}
		return ActionBarTabItem.HOME;
	}
}
