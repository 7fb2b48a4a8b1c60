package jp.garrator.couples.ui.talk;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The phone's geocoder: every Geocoder the app makes answers with the addresses a test sets. */
@Implements(Geocoder.class)
public class TalkGeocoderShadow {

    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses);
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
