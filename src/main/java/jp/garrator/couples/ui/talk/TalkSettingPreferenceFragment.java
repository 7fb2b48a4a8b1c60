/*
 * Shows the chat settings screen from a preference XML resource and attaches click handlers to
 * five of its entries, found by key. Two entries open other screens directly, and one is handed to
 * an OnStartActivityListener. The other two send their change to the server through SettingRequest
 * and undo the local toggle if the request fails. The listener comes either from setListener or
 * from the host activity in onAttach, and the handlers are attached in onActivityCreated, once the
 * preference list view exists.
 */
package jp.garrator.couples.ui.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * Talk Setting PreferenceFragment
 */
public class TalkSettingPreferenceFragment extends PreferenceFragment {
    /**
     * Used only by the background entry. onAttach replaces a value given through setListener when
     * the activity implements the interface, so a listener set before attach is overwritten.
     */
    private OnStartActivityListener mListener;

    /**
     * Create TalkSettingPreferenceFragment
     *
     * @return TalkSettingPreferenceFragment
     */
    public static TalkSettingPreferenceFragment newInstance() {
        return new TalkSettingPreferenceFragment();
    }

    /**
     * Set listener
     *
     * @param listener OnStartActivityListener
     */
    public void setListener(OnStartActivityListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entries are looked up later by key strings from resources, so each key used in
        // onActivityCreated has to match one in this XML.
        addPreferencesFromResource(R.xml.fragment_talk_setting_preference);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves mListener unchanged, so setListener
        // is then the only source.
        if (activity instanceof OnStartActivityListener) {
            mListener = (OnStartActivityListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // android.R.id.list is the ListView that PreferenceFragment creates for its entries, and
        // by this callback the view exists, so getView() returns it.
        ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setDivider(null);
        list.setPadding(0, 0, 0, 0);

        // change background
        Preference openChangeBackground = findPreference(getResources().getString(R.string.change_background));
        openChangeBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.onStartBackgroundChangeActivity();
                // Returning false lets Preference continue its default click handling after this
                // listener.
                return false;
            }
        });

        // talk import
        Preference openTalkImport = findPreference(getResources().getString(R.string.talk_import));
        openTalkImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the shared WebActivity on its IMPORT address with a title string, not a
                // dedicated screen.
                Intent intent = WebActivity.createIntent(getActivity(), R.string.line_import_title, WebActivity.Urls.IMPORT);
                startActivity(intent);
                return false;
            }
        });

        // sticker setting
        Preference openStickerSetting = findPreference(getResources().getString(R.string.sticker_setting));
        openStickerSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), TalkStickerSettingActivity.class);
                startActivity(i);
                return false;
            }
        });

        // chat tell partner chat read
        Preference tellPartnerChatRead = findPreference(getResources().getString(R.string.key_shared_preference_tell_partner_chat_read));
        tellPartnerChatRead.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // No value is passed, so SettingRequest has to work out the new setting itself.
                // The success callback is empty; a failed request sets the local preference
                // back to its previous value.
                final boolean checked = preference instanceof TwoStatePreference
                        && ((TwoStatePreference) preference).isChecked();
                // The framework toggles a TwoStatePreference before calling this listener, so
                // checked holds the new state. For example, switching off to on gives checked
                // true, and a failure then sets it back to false. A preference of any other type
                // gives false.
                SettingRequest.getInstance(getActivity()).updateTellPartnerChatRead(
                        new RequestListener.SuccessListener<Push>() {
                            @Override
                            public void onResponse(Push response) {

                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                // The type check repeats the guard used for checked, so a
                                // preference that is not a toggle is never cast.
                                if (preference instanceof TwoStatePreference) {
                                    ((TwoStatePreference) preference).setChecked(!checked);
                                }
                            }
                        });
                return false;
            }
        });

        // chat send by enter
        Preference chatSendByEnter = findPreference(getResources().getString(R.string.key_send_by_enter));
        chatSendByEnter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Same pattern as the read-receipt setting: the request carries no value,
                // ignores success and sets the preference back on failure.
                final boolean checked = preference instanceof TwoStatePreference
                        && ((TwoStatePreference) preference).isChecked();
                // checked is final so the anonymous failure listener can read it, and it holds the
                // state the click has just produced.
                SettingRequest.getInstance(getActivity()).updateChatSendByEnter(
                        new RequestListener.SuccessListener<Push>() {
                            @Override
                            public void onResponse(Push response) {

                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                if (preference instanceof TwoStatePreference) {
                                    ((TwoStatePreference) preference).setChecked(!checked);
                                }
                            }
                        });
                return false;
            }
        });
    }

    /**
     * Start activity listener
     */
    public interface OnStartActivityListener {
        /**
         * The only callback, invoked with no arguments when the background entry is tapped.
         */
        void onStartBackgroundChangeActivity();
    }
}
