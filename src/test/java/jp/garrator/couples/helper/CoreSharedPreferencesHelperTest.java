/*
 * Checks SharedPreferencesHelper's defaults, its double round trip, the preference file it uses,
 * and its refresh, remove and clear. Each test runs on Robolectric's application context, whose
 * preferences start empty for every test.
 */
package jp.garrator.couples.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreSharedPreferencesHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsOfMissingKeys() {
        // The key k is never written, so each getter returns its default: false, then true for the
        // InitTrue variant, 0, the passed 5, 0L, the empty string and 0.0.
        assertFalse(SharedPreferencesHelper.getBoolean(context, "k"));
        assertTrue(SharedPreferencesHelper.getBooleanInitTrue(context, "k"));
        assertEquals(0, SharedPreferencesHelper.getInteger(context, "k"));
        assertEquals(5, SharedPreferencesHelper.getInteger(context, "k", 5));
        assertEquals(0L, SharedPreferencesHelper.getLong(context, "k"));
        assertEquals("", SharedPreferencesHelper.getString(context, "k"));
        assertEquals(0.0, SharedPreferencesHelper.getDouble(context, "k"), 0.0);
    }

    @Test
    public void doubleReadsBackExactly() {
        // This value has sixteen significant digits and a float keeps about seven, so the exact
        // compare with delta 0.0 shows that the full double is stored.
        double respondedAt = 1493612345.123456;
        SharedPreferencesHelper.save(context, "KEY_SHARED_PREFERENCE_RESPONDED_AT", respondedAt);
        assertEquals(respondedAt, SharedPreferencesHelper.getDouble(context, "KEY_SHARED_PREFERENCE_RESPONDED_AT"), 0.0);
    }

    @Test
    public void valuesLiveInTheDefaultPreferencesTheSettingsScreensUse() {
        // The value is written directly through PreferenceManager, so the helper must read the
        // default preference file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setting_weather", true).commit();
        assertTrue(SharedPreferencesHelper.getBoolean(context, "setting_weather"));
        SharedPreferencesHelper.save(context, "sound_selected_position", 3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("sound_selected_position", 0));
    }

    @Test
    public void refreshForgetsSyncTimesOnly() {
        SharedPreferencesHelper.save(context, "STREAM_LIST_RESPONDED_AT", 100L);
        SharedPreferencesHelper.save(context, "note_last_updated_at", 100L);
        SharedPreferencesHelper.save(context, "setting_weather", true);
        // refresh removes the two sync-time keys and leaves setting_weather in place.
        SharedPreferencesHelper.refresh(context);
        assertFalse(SharedPreferencesHelper.isKeyExist(context, "STREAM_LIST_RESPONDED_AT"));
        assertFalse(SharedPreferencesHelper.isKeyExist(context, "note_last_updated_at"));
        assertTrue(SharedPreferencesHelper.getBoolean(context, "setting_weather"));
    }

    @Test
    public void clearAllAndRemove() {
        SharedPreferencesHelper.save(context, "a", "x");
        SharedPreferencesHelper.save(context, "b", "y");
        // remove drops only a; clearAll then drops b along with everything else.
        SharedPreferencesHelper.remove(context, "a");
        assertFalse(SharedPreferencesHelper.isKeyExist(context, "a"));
        SharedPreferencesHelper.clearAll(context);
        assertFalse(SharedPreferencesHelper.isKeyExist(context, "b"));
    }
}
