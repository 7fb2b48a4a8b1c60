/*
 * Shows the chat menu as a grid of the MenuType constants and forwards taps to a ChatMenuListener.
 * A tapped grid position is mapped back to a MenuType through its menuId, so the ids must follow
 * the order in which createGridMenus adds the constants. Creating the fragment also fires a
 * feature request, and once the activity is created a search tutorial dialog may be shown.
 * setListener must be called before the view is built, because onCreateView calls onShowMenu.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.TalkMenuGridAdapter;
import jp.garrator.couples.dialog.TalkSearchTutorialDialog;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;

public class TalkMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public enum MenuType {

		/**
		 * Ids run 0 to 7 in declaration order, matching grid positions, since createGridMenus adds
		 * values() in that order.
		 */
		FAVORITE(0, R.string.chat_menu_favorite, R.drawable.icon_chat_favorite),
		PHOTOS(1, R.string.chat_menu_photo, R.drawable.icon_chat_edit_photos),
		KEYWORD_SEARCH(2, R.string.chat_menu_keyword_search, R.drawable.icon_chat_comment_search),
		DATE_SEARCH(3, R.string.chat_menu_date_search, R.drawable.icon_chat_calender_search),
		STAMP_SHOP(4, R.string.chat_menu_stamp_shop, R.drawable.icon_chat_shop),
		EDIT(5, R.string.chat_menu_edit, R.drawable.icon_chat_edit),
		TALK_SETTING(6, R.string.chat_menu_talk_setting, R.drawable.icon_chat_setting),
		/**
		 * Placeholder with no title or image resource; it is still added to the grid, but
		 * onItemClick has no branch for it, so a tap on it does nothing.
		 */
		DUMMY(7, 0, 0);

		public final int menuId;
		public final int menuTitleId;
		public final int menuImageId;
		/**
		 * Mutable and shared through the enum constant by every user; createGridMenus rewrites it
		 * each time the grid is built.
		 */
		public boolean hasNewBadge;

		MenuType(int id, int title, int image) {
			this.menuId = id;
			this.menuTitleId = title;
			this.menuImageId = image;
		}

		/**
		 * Linear scan over all constants; returns null when no constant has the given id.
		 */
		public static MenuType valueOfMenuId(int menuId) {
			for (MenuType menuType : MenuType.values()) {
				if (menuType.menuId == menuId) {
					return menuType;
				}
			}
			return null;
		}
	}

	public static TalkMenuFragment newInstance() {
		return new TalkMenuFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkExpiredTrialChatDateSearch(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_menu, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.fragment_talk_menu_grid_view);
		gridView.setOnItemClickListener(this);
		TalkMenuGridAdapter talkMenuGridAdapter = new TalkMenuGridAdapter(getContext(), createGridMenus());
		gridView.setAdapter(talkMenuGridAdapter);
		ThemeColorItem theme = ThemeColorHelper.getTheme(getContext());
		gridView.setBackgroundResource(theme.getColorResId());
		mListener.onShowMenu();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog is non-cancelable and committed allowing state loss, so the tutorial can be
		// added even if the activity state was already saved.
		if (TutorialHelper.showTalkSearchTutorial(getContext())) {
			TalkSearchTutorialDialog dialog = TalkSearchTutorialDialog.newInstance();
			dialog.setCancelable(false);
			getFragmentActivity().getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
		}
	}

	private List<MenuType> createGridMenus() {
		List<MenuType> gridMenuList = new ArrayList<>();
		for (MenuType menuType : MenuType.values()) {
			// Only the stamp shop entry can show the new badge, with the value taken from App;
			// every other entry is reset to false.
			if (menuType.menuId == MenuType.STAMP_SHOP.menuId) {
				menuType.hasNewBadge = App.hasStampNewBadge();
			} else {
				menuType.hasNewBadge = false;
			}
			gridMenuList.add(menuType);
		}
		return gridMenuList;
	}

	/**
	 * Requests the feature list; the responses are ignored here.
	 */
	public static void checkExpiredTrialChatDateSearch(Context context) {
		FeatureRequest.getInstance(context).getFeatures(new RequestListener.SuccessListener() {
			@Override
			public void onResponse(Object response) {
			}
		}, new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(CouplesError error) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is used directly as a menuId.
		MenuType menuType = MenuType.valueOfMenuId(position);
		switch (menuType) {
			case FAVORITE:
				mListener.onFavorite();
				break;
			case PHOTOS:
				mListener.onPhoto();
				break;
			case KEYWORD_SEARCH:
				mListener.onKeywordSearch();
				break;
			case DATE_SEARCH:
				mListener.onDateSearch();
				break;
			case STAMP_SHOP:
				mListener.onStampShop();
				break;
			case EDIT:
				mListener.onEdit();
				break;
			case TALK_SETTING:
				mListener.onChatSetting();
				break;
		}
	}

	/**
	 * Set through setListener; every grid tap and each onCreateView call into it.
	 */
	private ChatMenuListener mListener;

	public interface ChatMenuListener {
		void onFavorite();

		void onPhoto();

		void onKeywordSearch();

		void onDateSearch();

		void onStampShop();

		void onEdit();

		void onChatSetting();

		void onShowMenu();
	}

	public void setListener(ChatMenuListener listener) {
		mListener = listener;
	}

}
