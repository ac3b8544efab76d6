/*
 * Drives a one-shot location and reverse-geocode flow on Google Play Services. requestLocation
 * builds the GoogleApiClient and LocationRequest and connects. onConnected then checks location
 * settings, and on success it calls onSettingsReady and starts a five-second timer. Updates start
 * only when startLocationUpdates is called: the first fix goes to onLocationFound and stops
 * updates, and fetchAddress hands a location to FetchAddressIntentService, whose reply reaches the
 * callback on the UI thread according to the stored requestType. The timer reports onTimeout
 * unless an address arrived first, and disconnect tears down both the client and the timer.
 */
package com.fenritec.user.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fenritec.user.services.FetchAddressIntentService;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Receives every result, so it must be non-null: the timer and the settings check both call it
     * without a null check.
     */
    private LocationCallback callback;

    private Context context;
    private Activity activity;
    private boolean enabled = true;

    /**
     * Set by requestLocation and read when an address arrives: 1 reports the address and city, 2
     * adds the area, and any other value reports nothing.
     */
    private int requestType;
    // Checked when the timer finishes.
    private boolean addressDelivered = false;

    /**
     * Runs for five seconds and ticks each second only to log; the same timer object is restarted
     * on each settings success.
     */
    public CountDownTimer locationTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long timeMills) {
            Logger.logDebug("timer millis: " + timeMills);
        }

        @Override
        public void onFinish() {
            Logger.logDebug("timer onfinish");
            if (!addressDelivered) {
                callback.onTimeout();
            }
        }
    };

    public LocationHelper(Context context, Activity activity, LocationCallback callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
    }

    public void requestLocation(int requestType) {
        // Without Play Services nothing happens and no callback fires, not even onTimeout.
        if (AppUtils.checkPlayServices(activity)) {
            buildApiClient();

            createLocationRequest();

            connect();

            this.requestType = requestType;
        }
    }

    private synchronized void buildApiClient() {
        // Built once and reused by later requests, with this object acting as both the connection
        // listener and the failure listener.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        }
        Logger.logDebug("GoogleApiClient created");
    }

    private void createLocationRequest() {
        // Replaced on every requestLocation call: updates come every 2000 ms, no faster than 500
        // ms, and only after 10 m of movement.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(104);
        locationRequest.setSmallestDisplacement(10.0F);

        Logger.logDebug("LocationRequest created");
    }

    private void checkLocationSettings() {
        Logger.logDebug("in checkCurrentLocationSettings");
        LocationSettingsRequest.Builder settingsRequestBuilder =
            new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        settingsRequestBuilder.setAlwaysShow(true);

        // The result arrives asynchronously; only SUCCESS lets the flow continue, because the
        // other branches never call back.
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequestBuilder.build())
            .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Logger.logDebug("in onresult");

                    final Status status = locationSettingsResult.getStatus();

                    final LocationSettingsStates lss = locationSettingsResult.getLocationSettingsStates();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Logger.logDebug("Location Settings Success");

                            callback.onSettingsReady();

                            if (locationTimer != null) {
                                Logger.logDebug("timer start");
                                locationTimer.start();
                            }
                            // Cleared so that an address from an earlier round does not suppress
                            // this round's timeout.
                            addressDelivered = false;

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Logger.logDebug("Location Settings Resolution Required");
                            // Shows the system dialog for turning location on; its outcome comes
                            // back to the activity's onActivityResult under request code 5971, and
                            // a failure to send it is ignored.
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult(activity, 5971);
                            } catch (IntentSender.SendIntentException e) {
                            }

                            break;
                        // Settings cannot be fixed from here, so the flow stops silently, with no
                        // callback and no timer.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Logger.logDebug("Location Settings, Change Unavailable");

                            break;
                    }
                }
            });
    }

    public void connect() {
        Logger.logDebug("connect()");
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    public void disconnect() {
        Logger.logDebug("disconnect()");
        if (apiClient != null) {
            apiClient.disconnect();
            // Cancelling the timer here keeps onTimeout from firing once the client is gone.
            if (locationTimer != null) { //Stop timer
                Logger.logDebug("timer cancel");
                locationTimer.cancel();
            }
        }
    }

    public boolean isConnected() {
        if (apiClient != null) {
            return apiClient.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logDebug("Connection suspended");
        // Reconnects at once; a successful reconnect runs onConnected again and so repeats the
        // settings check.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs: the callback is not told, and the timer never starts.
        Logger.logDebug("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebug("onConnected");
        checkLocationSettings();
    }

    public void fetchAddress(Location location) {
        // With a null handler, ResultReceiver delivers the result on the sender's thread, which is
        // why onReceiveResult switches to the UI thread.
        AddressResultReceiver resultReceiver = new AddressResultReceiver(null);
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra("com.fenritec.user.RECEIVER", resultReceiver);
        intent.putExtra("com.fenritec.user.LOCATION_DATA_EXTRA", location);
        activity.startService(intent);
    }

    public void startLocationUpdates() {
        // Needs fine location permission to be granted already; this method never asks for it and
        // just returns.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug("Location permission not granted by user.");
            return;
        }

        // Also needs the connection and the locationRequest that requestLocation sets up.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            Logger.logDebug("start location updates");
        } else {
            Logger.logDebug("could not start location updates");
        }
    }

    public void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            Logger.logDebug("stop location updates");
        } else {
            Logger.logDebug("could not stop location updates");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug("onLocationChanged: " + location.getLatitude() + ", " + location.getLongitude());
        callback.onLocationFound(location);
        // Updates are removed right after the first fix is reported, so each start acts as a
        // one-shot request.
        stopLocationUpdates();
    }

    private class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String addressOutput = resultData.getString("com.fenritec.user.RESULT_DATA_KEY");
                    String city = resultData.getString("com.fenritec.user.location_city_name");
                    String area = resultData.getString("com.fenritec.user.location_city_area");

                    switch (requestType) {
                        case 1:
                            // Result code 0 passes the strings on; any other code passes nulls to
                            // the same callback, so callers must handle null.
                            if (resultCode == 0) {
                                callback.onAddressFound(addressOutput, city);
                            } else {
                                callback.onAddressFound(null, null);
                            }
                            break;
                        case 2:
                            if (resultCode == 0) {
                                callback.onAddressDetailsFound(addressOutput, city, area);
                            } else {
                                callback.onAddressDetailsFound(null, null, null);
                            }
                            break;
                        default:
                            break;
                    }

                    if (locationTimer != null) { //Stop timer
                        Logger.logDebug("timer cancel");
                        locationTimer.cancel();
                    }
                    // Marks the round as done; together with the cancel above, this means
                    // onTimeout cannot follow a delivered reply.
                    addressDelivered = true;
                }
            });
        }
    }

    public interface LocationCallback {

        void onSettingsReady();

        void onLocationFound(Location location);

        void onAddressFound(String fullAddress, String cityName);

        void onAddressDetailsFound(String fullAddress, String cityName, String area);

        void onTimeout();
    }
}
