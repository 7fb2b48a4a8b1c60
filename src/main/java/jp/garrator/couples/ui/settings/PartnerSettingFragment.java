/*
 * Shows the partner's nickname, photo and phone number, and offers three actions: changing the
 * stored number through a dialog, opening the reinvitation web page, and opening the
 * pair-dissolution web page after a confirmation dialog. onCreateView binds the views and routes
 * the three buttons to onClick. onActivityCreated then loads the current Myself and the partner
 * User and fills the views in. The myself field set there is read later by changeCallNumber, so a
 * number change depends on onActivityCreated having run first.
 */
package jp.garrator.couples.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ChangeTelNumberDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.view.RoundedImageView;

/*
 * パートナー設定 画面のFragment
 */
public class PartnerSettingFragment extends BaseFragment implements View.OnClickListener {

    private RoundedImageView mPartnerImage;
    private TextView mPartnerNickName;
    private TextView mPartnerTellNumber;
    /**
     * Assigned in onActivityCreated; changeCallNumber reads the partner id from it.
     */
    private Myself myself;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Needed so onOptionsItemSelected receives the home (up) item.
        setHasOptionsMenu(true);
        setTitle(R.string.setting_partner_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_setting, container, false);
        mPartnerImage = (RoundedImageView) view.findViewById(R.id.partner_setting_partner_image);
        mPartnerNickName = getTv(view, R.id.partner_setting_partner_name);
        mPartnerTellNumber = getTv(view, R.id.partner_setting_partner_call_number);
        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        getBtn(view, R.id.partner_setting_partner_change_call_number).setOnClickListener(this);
        getBtn(view, R.id.partner_setting_partner_reinvitation).setOnClickListener(this);
        getBtn(view, R.id.partner_setting_destory_pair).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        myself = Myself.find();
        // The partner is looked up by the id stored on Myself, and its nickname, image and number
        // fill the views bound in onCreateView.
        User partner = User.findByIdentity(myself.getPartnerId());
        mPartnerNickName.setText(partner.getNickname());
        // Glide shows the placeholder color while loading and the placeholder drawable if the load
        // fails, center-cropping the result into the rounded view.
        Glide.with(getFragmentActivity()).load(partner.getImageUrl()).
                placeholder(R.color.image_placeholder).error(R.drawable.image_placeholder).centerCrop().into(mPartnerImage);
        mPartnerTellNumber.setText(partner.getTelNumber());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.partner_setting_partner_change_call_number:
                changeCallNumber();
                break;
            case R.id.partner_setting_partner_reinvitation:
                Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.partner_reinvitation_title, WebActivity.Urls.REINVITATION);
                startActivity(intent);
                break;
            case R.id.partner_setting_destory_pair:
                sendDestroyPairRequest();
                break;
        }
    }

    private void sendDestroyPairRequest() {
        // The body joins the info text and three further strings, each separated by a blank line.
        TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.setting_partner_destroy_title),
                getString(R.string.setting_partner_destroy_info) + "\n\n" + getString(R.string.setting_partner_destroy_1) + "\n\n" + getString(R.string.setting_partner_destroy_2) + "\n\n" + getString(R.string.setting_partner_destroy_3),
                0, getString(R.string.setting_partner_destroy_positive_button_title), getString(R.string.cancel_button_label));

        textDialog.setListener(new TextAlertDialog.TextDialogListener() {

            @Override
            public void onTextPositiveButtonClicked(int type) {
                // Only the positive button continues, and it just opens the destroy page in
                // WebActivity, so the pair is not dissolved from this fragment itself; cancel does
                // nothing.
                Intent intent = WebActivity.createIntent(getFragmentActivity(), R.string.pair_destory_title, WebActivity.Urls.DESTROY);
                startActivity(intent);
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {

            }
        });
        textDialog.show(getFragmentManager(), "text_alert_dialog");
    }

    private void changeCallNumber() {
        long partner_id = myself.getPartnerId();
        // The dialog gets the partner id; on change, the listener only updates the number shown
        // here and does not reload the User.
        ChangeTelNumberDialog instance = ChangeTelNumberDialog.newInstance(partner_id);
        instance.setOnChangeTelNumberListener(new ChangeTelNumberDialog.OnChangeTelNumberListener() {
            @Override
            public void onChangeTelNumber(String number) {
                mPartnerTellNumber.setText(number);
            }
        });
        instance.show(getFragmentManager(), "change_tel_number_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the whole hosting activity rather than popping this fragment.
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getGAScreenName() {
        return "パートナー設定";
    }
}
