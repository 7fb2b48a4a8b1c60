/*
 * Shows a promotion dialog and has no content of its own. onCreate adds the dialog fragment and
 * registers this activity as both its action listener and its dismiss listener, and the activity
 * finishes when the dialog reports dismissal. The invite action opens the talk screen with
 * prefilled invite text, but only when a partner is linked.
 */
package jp.garrator.couples.ui.plus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.dialog.PartnerPlusMemberPromotionDialog;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.ui.talk.TalkActivity;

/**
 * プラス会員促進ダイアログを表示するActivity.
 */
public class PlusRecommendedActivity extends BaseActivity implements PartnerPlusMemberPromotionDialog.PartnerPlusMemberPromotionDialogListener, BaseDialogFragment.OnDismissListener {

    private PartnerPlusMemberPromotionDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialog = PartnerPlusMemberPromotionDialog.newInstance();
        mDialog.setListener(this);
        mDialog.setDissmissListener(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(mDialog, null);
        // commitAllowingStateLoss lets the add go through even after state has been saved, so the
        // dialog may not be restored if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onInvite() {
        // A partner id of zero or below skips the talk screen, but the dialog is still dismissed
        // below.
        if (Myself.find().getPartnerId() > 0){
            String text = ShareText.getInvitePlusMemberText(this);
            Intent intent = new Intent(this, TalkActivity.class);
            intent.putExtra("jp.garrator.couples.KEY_BUNDLE_INITIAL_FROM", text);
            startActivity(intent);
        }

        // Runs in both branches, so the dismiss listener set in onCreate fires and the activity
        // finishes either way.
        mDialog.dismiss();
    }

    @Override
    public void onDismiss() {
        finish();
    }

    @Override
    protected String getGAScreenName() {
        return "課金促進ダイアログ表示";
    }

}
