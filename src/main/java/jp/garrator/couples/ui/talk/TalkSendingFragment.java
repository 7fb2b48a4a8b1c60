/*
 * Shows a panel of attachment buttons for a chat and forwards each tap to a single
 * ChatSendingListener as one no-argument callback per button. The host supplies that listener with
 * setListener, and until then taps do nothing. onCreateView makes the fragment itself the click
 * handler for all seven buttons and keeps the gift container. onResume then sets the container's
 * visibility from I18nHelper.isDateEnabled each time the fragment resumes.
 */
package jp.garrator.couples.ui.talk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.ui.BaseFragment;

/**
 * Chat Sending Layout Fragment
 */
public class TalkSendingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set only through setListener and may stay null, in which case onClick drops every tap.
     */
    private ChatSendingListener mListener;
    private View mGiftContainer;

    public static TalkSendingFragment newInstance() {
        return new TalkSendingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_sending, null);

        getTv(v, R.id.fragment_chat_sending_select_photo).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_take_photo).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_select_movie).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_record_movie).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_voice).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_location_info).setOnClickListener(this);
        getTv(v, R.id.fragment_chat_sending_gift).setOnClickListener(this);
        // Kept as a field because onResume toggles it, and onResume runs after view creation and
        // again on each return to the foreground.
        mGiftContainer = getV(v, R.id.fragment_chat_sending_gift_container);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // GONE rather than INVISIBLE, so the gift entry takes no space in the layout while hidden.
        if (I18nHelper.isDateEnabled(getFragmentActivity())) {
            mGiftContainer.setVisibility(View.VISIBLE);
        } else {
            mGiftContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Dispatch is by view id. An id not listed here falls through with no callback.
            switch (v.getId()) {
                case R.id.fragment_chat_sending_select_photo:
                    mListener.onSelectPhoto();
                    break;
                case R.id.fragment_chat_sending_take_photo:
                    mListener.onTakePhoto();
                    break;
                case R.id.fragment_chat_sending_select_movie:
                    mListener.onSelectMovie();
                    break;
                case R.id.fragment_chat_sending_record_movie:
                    mListener.onRecordMovie();
                    break;
                case R.id.fragment_chat_sending_voice:
                    mListener.onVoice();
                    break;
                case R.id.fragment_chat_sending_location_info:
                    mListener.onLocation();
                    break;
                case R.id.fragment_chat_sending_gift:
                    mListener.onGift();
                    break;
            }
        }
    }

    public void setListener(ChatSendingListener listener) {
        mListener = listener;
    }

    /**
     * Chat sending listener
     */
    public interface ChatSendingListener {

        void onSelectPhoto();

        void onTakePhoto();

        void onSelectMovie();

        void onRecordMovie();

        void onVoice();

        void onLocation();

        void onGift();
    }
}
