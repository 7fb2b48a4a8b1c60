/*
 * Holds the ViewGroup a companion ad is placed into. The container stays null until setContainer
 * is called, and isFilled reports true either way.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.view.ViewGroup;

import jp.co.dorvalio.ma.sdk.api.DACMASDKCompanionAdSlot;

public class CompanionAdSlotImpl implements DACMASDKCompanionAdSlot {

	private ViewGroup viewGroup;

	public CompanionAdSlotImpl() {
	}

	@Override
	public void setContainer(ViewGroup container) {
		viewGroup = container;
	}

	@Override
	public boolean isFilled() {
		return true;
	}

	@Override
	public ViewGroup getContainer() {
		return viewGroup;
	}
}
