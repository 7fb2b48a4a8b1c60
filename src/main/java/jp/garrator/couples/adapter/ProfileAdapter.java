/*
 * Shows profile fields as list rows, one row per Items constant, with a title and two values side
 * by side: one for myself and one for the partner. getView reuses inflated rows through a
 * ViewHolder tag. It clears each row's old text and color, fills both values from the matching
 * User getters, then puts placeholder text in a separate color into any value left empty. setUsers
 * swaps both users and redraws. Both users must be non-null whenever getView runs, because every
 * case dereferences them.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.DateUtils;

public class ProfileAdapter extends BaseAdapter{
	private Context mContext;
	private Resources mResources;
	private LayoutInflater mInflater;
	
	private User mMyself;
	private User mPartner;
	
	public ProfileAdapter(Context context, User myself, User partner) {
		super();
		
		mContext = context;
		mResources = mContext.getResources();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mMyself = myself;
		mPartner = partner;
	}
	
	/**
	 * notifyDataSetChanged makes the list call getView again for visible rows; without it they
	 * would keep showing the previous users' values.
	 */
	public void setUsers(User myself, User partner) {
		mMyself = myself;
		mPartner = partner;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Declaration order fixes row order and count: position 0 is NICKNAME and position 15 is
	 * TEL_NUMBER. A new constant adds a row, but without a matching switch case its values fall
	 * through to the placeholders.
	 */
	private enum Items {
		NICKNAME(R.string.nick_name),
		BIRTHDAY(R.string.profile_birthday),
		AGE(R.string.profile_age),
		CONSTELLATION(R.string.profile_constellation),
		BLOOD_TYPE(R.string.profile_blood_type),
		HOMETOWN(R.string.profile_hometown),
		RESIDENCE(R.string.profile_residence),
		OCCUPATION(R.string.profile_occupation),
		HOLIDAY(R.string.profile_holiday),
		HOBBY(R.string.profile_hobby),
		MY_FAD(R.string.profile_my_fad),
		LIKE_COLOR(R.string.profile_like_color),
		RING_SIZE(R.string.profile_ring_size),
		SHOES_SIZE(R.string.profile_shoes_size),
		CLOTHING_SIZE(R.string.profile_clothing_size),
		TEL_NUMBER(R.string.profile_tel_number);
		
		private int titleResId;
		
		Items(int titleResId) {
			this.titleResId = titleResId;
		}
		
		public int getTitleResId() {
			return titleResId;
		}
	}
	
	/**
	 * Holds the row's views so findViewById runs only at inflation. It also keeps each value's
	 * original colors so a recycled row can be restored after showing the placeholder color.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView myselfValue;
		public TextView partnerValue;
		public ColorStateList myselfDefaultColors;
		public ColorStateList partnerDefaultColors;
	}
	
	@Override
	public Items getItem(int position) {
		// position must lie in 0..getCount()-1 or the array access throws
		// ArrayIndexOutOfBoundsException.
		return Items.values()[position];
	}

	@Override
	public int getCount() {
		return Items.values().length;
	}

	@Override
	public long getItemId(int i) {
		// The id is the position itself, which stays stable because the enum order is fixed.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		
		if (view == null) {
			view = mInflater.inflate(R.layout.item_profile, parent, false);
			
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.item_profile_title);
			holder.myselfValue = (TextView) view.findViewById(R.id.item_profile_myself_value);
			holder.partnerValue = (TextView) view.findViewById(R.id.item_profile_partner_value);
			// These are captured right after inflation, before any placeholder color is applied,
			// so they are the layout's own colors.
			holder.myselfDefaultColors = holder.myselfValue.getTextColors();
			holder.partnerDefaultColors = holder.partnerValue.getTextColors();
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
		// A recycled row must not keep the text or color of the row it showed before
		holder.myselfValue.setText("");
		holder.partnerValue.setText("");
		holder.myselfValue.setTextColor(holder.myselfDefaultColors);
		holder.partnerValue.setTextColor(holder.partnerDefaultColors);
		
		// The position-to-item mapping is the same one getCount uses, so every valid position has
		// an item.
		Items item = getItem(position);
		holder.title.setText(mResources.getString(item.getTitleResId()));
		
		switch (item) {
		case NICKNAME:
			holder.myselfValue.setText(mMyself.getNickname());
			holder.partnerValue.setText(mPartner.getNickname());
			break;
			
		case BIRTHDAY:
			// A null birthday leaves the text empty, so the placeholder step below fills it.
			if (mMyself.getBirthday() != null) {
				holder.myselfValue.setText(DateUtils.getYearMonthDay(mMyself.getBirthday().getTime()));
			}
			
			if (mPartner.getBirthday() != null) {
				holder.partnerValue.setText(DateUtils.getYearMonthDay(mPartner.getBirthday().getTime()));
			}
			break;
			
		case AGE:
			if (mMyself.getBirthday() != null) {
				// Age is shown only when a birthday exists; the int is concatenated with the
				// label, e.g. an age of 25 becomes "25" followed by the years-old label text.
				holder.myselfValue.setText(mMyself.getAge() + mContext.getString(R.string.years_old_label));
			}
			
			if (mPartner.getBirthday() != null) {
				holder.partnerValue.setText(mPartner.getAge() + mContext.getString(R.string.years_old_label));
			}
			break;
			
		case CONSTELLATION:
			holder.myselfValue.setText(mMyself.getConstellation());
			holder.partnerValue.setText(mPartner.getConstellation());
			break;
			
		case BLOOD_TYPE:
			holder.myselfValue.setText(mMyself.getBloodType(mContext));
			holder.partnerValue.setText(mPartner.getBloodType(mContext));
			break;
			
		case HOMETOWN:
			holder.myselfValue.setText(mMyself.getHometown());
			holder.partnerValue.setText(mPartner.getHometown());
			break;
			
		case RESIDENCE:
			holder.myselfValue.setText(mMyself.getResidence());
			holder.partnerValue.setText(mPartner.getResidence());
			break;
			
		case OCCUPATION:
			holder.myselfValue.setText(mMyself.getOccupation());
			holder.partnerValue.setText(mPartner.getOccupation());
			break;
			
		case HOLIDAY:
			holder.myselfValue.setText(mMyself.getHoliday());
			holder.partnerValue.setText(mPartner.getHoliday());
			break;
			
		case HOBBY:
			holder.myselfValue.setText(mMyself.getHobby());
			holder.partnerValue.setText(mPartner.getHobby());
			break;
			
		case MY_FAD:
			holder.myselfValue.setText(mMyself.getMyFad());
			holder.partnerValue.setText(mPartner.getMyFad());
			break;
			
		case LIKE_COLOR:
			holder.myselfValue.setText(mMyself.getLikeColor());
			holder.partnerValue.setText(mPartner.getLikeColor());
			break;
			
		case RING_SIZE:
			holder.myselfValue.setText(mMyself.getRingSize());
			holder.partnerValue.setText(mPartner.getRingSize());
			break;
			
		case SHOES_SIZE:
			holder.myselfValue.setText(mMyself.getShoesSize());
			holder.partnerValue.setText(mPartner.getShoesSize());
			break;
			
		case CLOTHING_SIZE:
			holder.myselfValue.setText(mMyself.getClothingSize());
			holder.partnerValue.setText(mPartner.getClothingSize());
			break;
			
		case TEL_NUMBER:
			holder.myselfValue.setText(mMyself.getTelNumber());
			holder.partnerValue.setText(mPartner.getTelNumber());
			break;

		default:
			break;
		}
		
		// Any value still empty after the switch gets the undefined text and the alternate color.
		// This includes values skipped by the null checks and getters that returned an empty
		// string.
		if (holder.myselfValue.getText().toString().equals("")) {
			holder.myselfValue.setText(mContext.getString(R.string.undefined));
			holder.myselfValue.setTextColor(mResources.getColor(R.color.couples_number004));
		}
		if (holder.partnerValue.getText().toString().equals("")) {
			String unset = "";
			// The partner's placeholder depends on getIdentity: above 0 it uses the same undefined
			// text as myself, otherwise (0 or negative) the unset text.
			if(mPartner.getIdentity() > 0) {
				unset = mContext.getString(R.string.undefined);
			} else {
				unset = mResources.getString(R.string.unset);
			}
			holder.partnerValue.setText(unset);
			holder.partnerValue.setTextColor(mResources.getColor(R.color.couples_number004));
		}
		
		return view;
	}
}
