/*
 * Promotes the plus membership and opens the plus menu screen when the monthly fee area is tapped,
 * closing itself afterwards. Views are bound in onCreateView and switched in onActivityCreated,
 * which the framework runs after it. If the app reports the partner as already a plus member, the
 * partner's user record is loaded on a background thread and a personalised message replaces the
 * logo and the generic note. Otherwise the logo and the generic note are shown instead. The
 * Fragment overload sets a target fragment with request code 0, which nothing in this class reads.
 */
package jp.garrator.couples.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseDialogFragment;
import jp.garrator.couples.ui.plus.PlusMenuActivity;

/**
 * プラスメンバープロモーションダイアログ
 */
public class PlusMemberPromotionDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * The four views below are toggled as two pairs: title with partner text, logo with generic
     * note.
     */
    private View mTitle;
    private ImageView mTitleImagel;
    private View mAnnotation;
    private TextView mAnnotationPartner;

    /**
     * ダイアログを生成します(Activityから呼び出す場合)
     *
     * @return ダイアログ
     */
    public static PlusMemberPromotionDialog newInstance() {
        return new PlusMemberPromotionDialog();
    }

    /**
     * ダイアログを生成します(Fragmentから呼び出す場合)
     *
     * @param fragment ターゲットのフラグメント
     * @return ダイアログ
     */
    public static PlusMemberPromotionDialog newInstance(Fragment fragment) {
        PlusMemberPromotionDialog dialog = new PlusMemberPromotionDialog();
        // The target fragment is recorded with request code 0; this class never uses it itself.
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are cached in fields because onActivityCreated, which runs later, switches their
        // visibility.
        View root = inflater.inflate(R.layout.dialog_fragment_plus_member_promotion, container, false);

        mTitle = root.findViewById(R.id.dialog_plus_member_promotion_title);
        mTitleImagel = (ImageView) root.findViewById(R.id.dialog_plus_member_promotion_title_logo);
        mAnnotation = root.findViewById(R.id.dialog_plus_member_promotion_annotation);
        mAnnotationPartner = (TextView) root.findViewById(R.id.dialog_plus_member_promotion_partner_name);

        root.findViewById(R.id.dialog_plus_member_promotion_monthly_fee).setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App app = App.find();
        if (app.isPartnerPlusMember()) {
            // The Myself and User lookups run off the main thread; the thread pool executor lets
            // this task run alongside other AsyncTasks instead of waiting in the default serial
            // queue.
            new AsyncTask<Void, Void, User>() {
                @Override
                protected User doInBackground(Void... params) {
                    Myself myself = Myself.find();
                    User partner = User.findByIdentity(myself.getPartnerId());

                    return partner;
                }

                @Override
                protected void onPostExecute(User user) {
                    super.onPostExecute(user);
                    // The lookup can finish after the fragment has left its activity, and
                    // getString and view updates need it attached, so late results are dropped.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    // パートナーの名前表示
                    mTitle.setVisibility(View.VISIBLE);
                    mTitleImagel.setVisibility(View.GONE);
                    mAnnotation.setVisibility(View.GONE);
                    mAnnotationPartner.setVisibility(View.VISIBLE);
                    String partnerName;
                    // With an empty nickname the default-name string is used; otherwise the
                    // nickname is followed by the honorific string. Either way the enjoy-plus
                    // string is appended, so a nickname N yields N + honorific + enjoy-plus text.
                    if(TextUtils.isEmpty(user.getNickname())) {
                        partnerName = getString(R.string.dialog_welcome_invite_default_name);
                    } else {
                        partnerName = user.getNickname() + getString(R.string.ms_mr_name);
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(partnerName).append(getString(R.string.enjoy_couples_plus));
                    mAnnotationPartner.setText(stringBuffer.toString());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A partner who is not a plus member gets the logo and the generic note, and the
            // partner text stays hidden.
            mTitle.setVisibility(View.GONE);
            mTitleImagel.setVisibility(View.VISIBLE);
            mAnnotation.setVisibility(View.VISIBLE);
            mAnnotationPartner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_plus_member_promotion_monthly_fee:
                // プラスメニュー画面へ遷移
                startActivity(PlusMenuActivity.createIntent(getActivity()));
                dismiss();
                break;

        }
    }
}
