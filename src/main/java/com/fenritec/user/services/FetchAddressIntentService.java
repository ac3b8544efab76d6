package com.fenritec.user.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.fenritec.user.R;
import com.fenritec.user.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the given location and replies through the given ResultReceiver with result
 * code 0 and the address, city and area, or with 1 and a message when no address is found.
 */
public class FetchAddressIntentService extends IntentService {

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.fenritec.user.RECEIVER");
        Location location = intent.getParcelableExtra("com.fenritec.user.LOCATION_DATA_EXTRA");

        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            // Geocoder unavailable or invalid coordinates; handled as no address below.
            Logger.logDebug("Geocoder failed: " + e.getMessage());
        }

        if (addresses == null || addresses.isEmpty()) {
            Logger.logDebug("No address found");
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.no_address_found), null, null);
            return;
        }

        Address address = addresses.get(0);
        // The full address is the address lines joined with ", ".
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        Logger.logDebug("Address found");
        deliverResult(receiver, SUCCESS_RESULT, TextUtils.join(", ", lines), address.getLocality(),
            address.getSubLocality());
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message, String city, String area) {
        Bundle bundle = new Bundle();
        bundle.putString("com.fenritec.user.RESULT_DATA_KEY", message);
        bundle.putString("com.fenritec.user.location_city_name", city);
        bundle.putString("com.fenritec.user.location_city_area", area);
        receiver.send(resultCode, bundle);
    }
}
