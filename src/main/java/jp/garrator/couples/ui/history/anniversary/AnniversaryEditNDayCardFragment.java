/*
 * An edit screen for today's N-day card, where the user picks a decoration theme from a horizontal
 * list, changes the photo and saves. A child PostCardFragment shows the card, and each theme or
 * photo choice is forwarded to it for preview. Themes first load from the local store, then
 * refreshDecorationTheme requests them and reloads the local list into the adapter. Saving sends a
 * theme-select action only when a current theme exists and the chosen id differs. The card is then
 * saved and the activity finishes with RESULT_OK.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.DecorationThemeAdapter;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.NDayCard;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.calendar.PostCardFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HorizontalListView;

public class AnniversaryEditNDayCardFragment extends BaseFragment {
	/**
	 * Backing list for the adapter; item positions index into it, and a refresh replaces it.
	 */
	private List<DecorationTheme> mDecorationThemes;
	private HorizontalListView mFrameListView;
	private DecorationThemeAdapter mDecorationThemeAdapter;
	private PostCardFragment mPostCardFragment;
	/**
	 * Theme of today's card when the screen opened; null when there is no card.
	 */
	private DecorationTheme mCurrentTheme;
	/**
	 * Id of the chosen theme; it starts as the current theme's id, or 0 when there is no card.
	 */
	private long mNewThemeId;

	private View mChangePhoto;
	private View mDelete;

	private static final int REQUEST_PHOTO_SELECT = 1024;
	public static AnniversaryEditNDayCardFragment newInstance() {
		return new AnniversaryEditNDayCardFragment();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setTitle(R.string.anniversary_event_edit);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_edit_anniversary, null);

		mFrameListView = (HorizontalListView) root.findViewById(R.id.fragment_edit_anniversary_frame_list);
		mChangePhoto = getV(root, R.id.fragment_edit_anniversary_change_photo);
		mDelete = getV(root, R.id.fragment_edit_anniversary_delete_button);
		// The delete button and the edit container are hidden; only theme and photo can be changed
		// here.
		mDelete.setVisibility(View.GONE);

		mChangePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Ignores a rapid second tap so the picker does not open twice.
				if (Utils.isDoubleClickEvent()) return;

				Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
				// from_id tells the image picker which screen is asking.
				intent.putExtra("from_id", MediaImageListActivity.FROM.ANNIVERSARY.getId());
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
			}
		});

		RelativeLayout editContainer = (RelativeLayout)root.findViewById(R.id.fragment_edit_anniversary_include_edit_layout);
		editContainer.setVisibility(View.GONE);

		NDayCard card = NDayCard.getTodayCard();
		if (card != null) {
			mCurrentTheme = card.getDecorationTheme();
			mNewThemeId = mCurrentTheme.getIdentity();
		}
		// Called even when the card is null, and the null is passed on to PostCardFragment.
		initPostCardFragment(card);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so mCurrentTheme is already set; indexOf returns -1 when it is
		// null or not in the list.
		mDecorationThemes = new ArrayList<>();
		mDecorationThemes.addAll(DecorationTheme.findAll());
		mDecorationThemeAdapter = new DecorationThemeAdapter(
				getFragmentActivity(),
				mDecorationThemes,
				mDecorationThemes.indexOf(mCurrentTheme)
		);
		mFrameListView.setAdapter(mDecorationThemeAdapter);
		mFrameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int position, long id) {
				// setCurrentitem updates the preview and mNewThemeId, and the adapter then moves
				// its highlight.
				setCurrentitem(position);
				mDecorationThemeAdapter.setSelectedPosition(position);
			}
		});

		// ThemeList
		refreshDecorationTheme();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick changes nothing.
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
			case REQUEST_PHOTO_SELECT:

				// check from album
				String path = data.getStringExtra("jp.garrator.couples.LOCAL_PATH");
				// An empty local path means the photo came from the album and is looked up by id
				// (0 if the extra is absent); otherwise the local file path is used.
				if (TextUtils.isEmpty(path)) {
					long photoId = data.getLongExtra("jp.garrator.couples.PHOTO_ID", 0);
					Photo currentPhoto = Photo.findByIdentity(photoId);
					mPostCardFragment.setPhoto(currentPhoto);
				} else {
					// for local
					mPostCardFragment.setPhoto(path);
				}
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.save_bar, menu);
		MenuItem badge = menu.findItem(R.id.badge);
		View target = badge.getActionView();
		TextView doneText = (TextView) target.findViewById(R.id.item_save);
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a card, mCurrentTheme is null, so no theme action is sent even if
				// another theme was picked.
				if (mCurrentTheme != null && mCurrentTheme.getIdentity() != mNewThemeId) {
					ActionRequest.generalActions(ActionRequest.Type.MEMORIAL_THEMES, ActionRequest.Action.SELECT, mNewThemeId);
				}
				mPostCardFragment.savePostCardAll();
				getFragmentActivity().setResult(Activity.RESULT_OK);
				getFragmentActivity().finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getFragmentActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setCurrentitem(int position) {
		// The position is looked up in the current mDecorationThemes, which after a refresh is the
		// same list the adapter was given.
		DecorationTheme theme = mDecorationThemes.get(position);
		mPostCardFragment.setDecorationTheme(theme);
		mNewThemeId = theme.getIdentity();
	}
	
	private void refreshDecorationTheme() {
		// On success the response is ignored and the themes are re-read from the local store; a
		// failure leaves the first list in place.
		DecorationTheme.get(getFragmentActivity(),new RequestListener.SuccessListener<List<DecorationTheme>>() {
			@Override
			public void onResponse(List<DecorationTheme> decorationThemes) {
				mDecorationThemes = new ArrayList<>();
				mDecorationThemes.addAll(DecorationTheme.findAll());
				mDecorationThemeAdapter.setThemes(mDecorationThemes);
			}
		}, new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(CouplesError response) {
			}
		});
	}
	
	private void initPostCardFragment(NDayCard nDayCard) {
		mPostCardFragment = PostCardFragment.getInstance(nDayCard, true, true);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_edit_anniversary_include_decoration_layout, mPostCardFragment);
		// Allowing state loss keeps the commit from throwing if the fragment's state was already
		// saved.
		ft.commitAllowingStateLoss();
	}

    @Override
    protected String getGAScreenName() {
        return "記念日編集";
    }

}
