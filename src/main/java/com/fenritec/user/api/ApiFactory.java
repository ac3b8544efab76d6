/*
 * Builds Retrofit ApiService proxies on an OkHttp client. Every request they send carries Basic
 * auth, a JSON Accept header, a Content-Type chosen by the caller, and fixed app and OS headers.
 * buildService applies one timeout value to read, connect and write, and adds an OkHttp
 * interceptor that logs at debug level. Retrofit's own logging runs at FULL only when Logger is
 * enabled. Both public factories take the endpoint from a system property with a built-in
 * fallback, and they build a new client on every call, so nothing is cached between services.
 */
package com.fenritec.user.api;

import android.os.Build;
import android.util.Base64;

import com.fenritec.user.util.Logger;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ApiFactory {

    /**
     * A null requestTimeout means 15 seconds. One value in seconds sets all three timeouts, so
     * passing 30 gives a 30s read, a 30s connect and a 30s write timeout.
     */
    private static ApiService buildService(String endpoint, final String username, final String password, final String userAgent, final String contentType, Integer requestTimeout) {

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(requestTimeout != null ? requestTimeout : 15, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(requestTimeout != null ? requestTimeout : 15, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(requestTimeout != null ? requestTimeout : 15, TimeUnit.SECONDS);

        // Wraps every call so the request headers are logged before it goes out, and the response
        // headers and elapsed time are logged after it returns.
        okHttpClient.interceptors().add(new LoggingInterceptor());

        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {

                        // The header is rebuilt on each request from the captured username and
                        // password. The "user:pass" bytes are Base64-encoded with NO_WRAP so that
                        // no line break ends up inside the header value.
                        final String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                                Base64.NO_WRAP);

                        requestFacade.addHeader("Authorization", basicAuth);
                        requestFacade.addHeader("Accept", "application/json");

                        // A null contentType sends application/json. For multipart/form-data no
                        // Content-Type is added, so the multipart body's own type, which includes
                        // its boundary, is used instead. Any other value is sent as given.
                        if (contentType == null) {
                            requestFacade.addHeader("Content-Type", "application/json");
                        } else if (contentType.equals("multipart/form-data")) {
                            // do nothing
                        } else {
                            requestFacade.addHeader("Content-Type", contentType);
                        }

                        requestFacade.addHeader("X-Vertical-Type", "clinic");

                        requestFacade.addHeader("x-app-type", "0");
                        requestFacade.addHeader("x-app-version", "3.4");
                        // The Android release string of the device running the app.
                        requestFacade.addHeader("x-os-version", Build.VERSION.RELEASE);

                    }

                })
                .setLogLevel(Logger.isEnabled()
                        ? RestAdapter.LogLevel.FULL
                        : RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(okHttpClient))
                .build()
                .create(ApiService.class);
    }

    /**
     * The endpoint is the written URL unless the setting fenritec.api.endpoint (a system property)
     * names another, as runs and tests on this machine do.
     *
     * Same endpoint and credentials as the default service, but the caller picks the content type
     * and timeout (null for either means the default).
     */
    public static ApiService createService(String contentType, Integer requestTimeout) {
        // System.getProperty returns the second argument when fenritec.api.endpoint is unset.
        return buildService(System.getProperty("fenritec.api.endpoint", "https://api.queue-service.example/v1/"), "YOUR_API_USER", "YOUR_API_PASSWORD", null,
               contentType, requestTimeout);
    }

    /**
     * Behaves the same as createService(null, null): JSON Content-Type and 15-second timeouts.
     */
    public static ApiService createDefaultService() {
        return buildService(System.getProperty("fenritec.api.endpoint", "https://api.queue-service.example/v1/"), "YOUR_API_USER", "YOUR_API_PASSWORD", null,
                null, null);
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The elapsed time is divided by 1e6 to get milliseconds. For example, 2,500,000 ns is
            // logged as 2.5ms.
            long t1 = System.nanoTime();
            Logger.logDebug(String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));


            // If proceed throws an IOException, it propagates and the response line is never
            // logged.
            com.squareup.okhttp.Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Logger.logDebug(String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }
}
