/*
 * Runs the user sign-up, verification, login and PIN requests against ApiService and reports each
 * outcome through a UserCallback. Each request method first checks the mobile number, builds a
 * JSON body, creates a new default service and sends the call asynchronously. A success goes to
 * the callback method for that request. A failure goes through handleFailure, which uses the
 * ErrorConverter codes to choose between onNoInternet and onError. storeLoginSession sends no
 * request: it copies a Login result into preferences under fixed keys.
 */
package com.fenritec.user.auth;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserRepository extends ErrorConverter {

    /**
     * A successful request reaches exactly one of these methods. The input checks report
     * onInvalidInput or onMissingName before any request is sent.
     */
    public interface UserCallback extends ErrorListener {
        void onInvalidInput();
        void onUserCreated(BaseVo baseVo);
        void onUserVerified(BaseVo<Login> registrationResponseBaseVo);
        void onLoginVerified(BaseVo<Login> loginBaseVo);
        void onLoginSuccess(BaseVo<Login> vo);
        void onMissingName();
        void onPinRetrieved(BaseVo baseVo);
        void onPinRequested(BaseVo baseVo, boolean newPin);
        void onPinLogin(BaseVo<Login> loginBaseVo);
    }

    /**
     * A null callback drops the failure. Code -1 goes to onNoInternet, and every other code, 0
     * included, goes to onError. For example, an HTTP 401 with no parseable body becomes
     * onError(reason, 401).
     */
    private void handleFailure(RetrofitError error, UserCallback callback) {
        if (callback == null) return;

        ErrorResponse errorResponse = ErrorConverter.fromRetrofitError(error);
        if (errorResponse != null) {
            if (errorResponse.getCode() == -1) { // -1 is error code for no internet connection
                callback.onNoInternet();
            } else {
                callback.onError(errorResponse.getMessage(), errorResponse.getCode());
            }
        }
    }

    public void loginWithMobile(final String mobile, final UserCallback callback) {

        // Length is counted after trimming, so "  123456789 " trims to 9 characters and is
        // rejected, while spaces inside the number still count. The untrimmed string is what gets
        // sent.
        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) { // mobile number needs at least 10 characters
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        // Sent on every mobile login. loginWithPin calls the same endpoint and sends pin in place
        // of this field.
        params.addProperty("newVersion", 1);
        ApiFactory.createDefaultService().loginUserV2(params, new Callback<BaseVo<Login>>() {

            @Override
            public void success(BaseVo<Login> baseVo, Response response) {
                if (callback != null) {
                    callback.onLoginSuccess(baseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    public void createUser(String mobile, String name, final UserCallback callback) {

        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        // The name is checked after the mobile number, so when both are bad only onInvalidInput
        // fires.
        if (TextUtils.isEmpty(name)) {
            callback.onMissingName();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("userName", name);
        params.addProperty("userMobile", mobile);
        // addProperty receives String values, so these go out as JSON strings, for example
        // "userCityId":"1", not as numbers.
        params.addProperty("isBusinessOwner", "0");
        params.addProperty("userVerified", "0");
        params.addProperty("userCityId", "1");

        ApiFactory.createDefaultService().createFetchUser(params, new Callback<BaseVo>() {

            @Override
            public void success(BaseVo baseVo, Response response) {
                if (callback != null) {
                    callback.onUserCreated(baseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });

    }

    public void verifyUser(String mobile, String password, final UserCallback callback) {

        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        params.addProperty("password", password);

        // Sends the same body as verifyUserLogin but to a different endpoint, and reports success
        // through onUserVerified instead of onLoginVerified.
        ApiFactory.createDefaultService().verifyUser(params, new Callback<BaseVo<Login>>() {

            @Override
            public void success(BaseVo<Login> registrationResponseBaseVo, Response response) {
                if (callback != null) {
                    callback.onUserVerified(registrationResponseBaseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    public void verifyUserLogin(String mobile, String password, final UserCallback callback) {

        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        params.addProperty("password", password);

        ApiFactory.createDefaultService().verifyUserLogin(params, new Callback<BaseVo<Login>>() {

            @Override
            public void success(BaseVo<Login> loginBaseVo, Response response) {
                if (callback != null) {
                    callback.onLoginVerified(loginBaseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    public void loginWithPin(String mobile, String pin, final UserCallback callback) {

        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        params.addProperty("pin", pin);

        // Same endpoint as loginWithMobile, but success is reported through onPinLogin instead of
        // onLoginSuccess.
        ApiFactory.createDefaultService().loginUserV2(params, new Callback<BaseVo<Login>>() {

            @Override
            public void success(BaseVo<Login> loginBaseVo, Response response) {
                if (callback != null) {
                    callback.onPinLogin(loginBaseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    /**
     * newPin is not sent to the server and is only passed back to onPinRequested.
     */
    public void requestPin(String mobile, String pin, final UserCallback callback, final boolean newPin) {

        // The same mobile check as the other requests. The pin is sent as given, with no check of
        // its own.
        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);
        params.addProperty("pin", pin);

        ApiFactory.createDefaultService().generatePin(params, new Callback<BaseVo>() {

            @Override
            public void success(BaseVo baseVo, Response response) {
                if (callback != null) {
                    callback.onPinRequested(baseVo, newPin);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    public void retrievePin(String mobile, final UserCallback callback) {

        if (TextUtils.isEmpty(mobile) || mobile.trim().length() < 10) {
            callback.onInvalidInput();
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("mobile", mobile);

        // Only the mobile number goes in the body. The result comes back through onPinRetrieved.
        ApiFactory.createDefaultService().retrievePin(params, new Callback<BaseVo>() {

            @Override
            public void success(BaseVo baseVo, Response response) {
                if (callback != null) {
                    callback.onPinRetrieved(baseVo);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        });
    }

    /**
     * Returns without writing anything if either argument is null. The user fields, the tier and
     * the cancellation count are checked separately, so any of them can be written without the
     * others.
     */
    public void storeLoginSession(Login loginData, PreferenceHelper preferenceHelper) {

        if (preferenceHelper == null || loginData == null) {
            return;
        }

        User user = loginData.getUser();

        if (user != null) {
            // put the user credentials in shared preferences
            preferenceHelper
                    .putString("com.fenritec.user.data.user.verified_otp", "VERIFIED");
            preferenceHelper.putInt("com.fenritec.user.data.user.user_id", user.getUserId().intValue());
            preferenceHelper.putString("com.fenritec.user.data.user.username", user.getUserName());
            preferenceHelper.putString("com.fenritec.user.data.user.mobile", user.getUserMobile());
            // The email and the force_update_email marker are written only when the email is
            // non-empty. Otherwise neither key is written.
            if (!TextUtils.isEmpty(user.getUserEmail())) {
                preferenceHelper.putString("com.fenritec.user.data.user.email", user.getUserEmail());

                preferenceHelper.putString("com.fenritec.user.data.force_update_email", "DONE");
            }
            // The city id is written only when it is present, so a missing city leaves that key
            // unwritten.
            if (user.getUserCityId() != null) {
                preferenceHelper.putInt("com.fenritec.user.data.user.city_id", user.getUserCityId());
            }
        }

        if (loginData.getUserTier() != null) {
            // The tier is stored as Gson JSON, so reading it back requires Gson.fromJson with the
            // same type.
            String userTier = new Gson().toJson(loginData.getUserTier());
            preferenceHelper.putString("com.fenritec.user.data.user_tier", userTier);
        }

        if (loginData.getUserPreferences() != null) {
            // From the user preferences, only the current cancellation count is stored.
            preferenceHelper.putInt("com.fenritec.user.data.user_cancellation_count",
                    loginData.getUserPreferences().getCurrentCancellations());
        }
    }
}
