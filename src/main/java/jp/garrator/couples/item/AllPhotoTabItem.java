/*
 * Describes the two tabs of the photo view switcher. Each constant holds its position, the id of
 * the action bar ImageView that shows it, and the active and inactive drawables for that view;
 * valueOf(int) turns a position back into a tab.
 */
package jp.garrator.couples.item;

import jp.garrator.couples.R;

public enum AllPhotoTabItem {

	HISTORY(0, R.id.actionbar_photo_history_image,
		R.drawable.icon_switch_history_active, R.drawable.icon_switch_history),
	LIST(1, R.id.actionbar_photo_list_image,
		R.drawable.icon_switch_grid_active, R.drawable.icon_switch_grid);

	private final int mPosition;
	private final int mImageViewId;
	private final int mSelectedViewId;
	private final int mUnselectedViewId;

	private AllPhotoTabItem(int position, int imageViewId, int selectedViewId, int unselectedViewId){
		mPosition = position;
		mImageViewId = imageViewId;
		mSelectedViewId = selectedViewId;
		mUnselectedViewId = unselectedViewId;
	}

	public int getId(){
		return mPosition;
	}
	public int getImageViewId(){
		return mImageViewId;
	}
	public int getSelectedViewId(){
		return mSelectedViewId;
	}
	public int getUnselectedViewId(){
		return mUnselectedViewId;
	}

	/**
	 * Any unmatched position, such as 2, yields HISTORY, so callers never receive null.
	 */
	public static AllPhotoTabItem valueOf(int id){
		for(AllPhotoTabItem item : AllPhotoTabItem.values()){
			if(item.getId() == id) return item;
		}
		return AllPhotoTabItem.HISTORY;
	}
}
