/*
 * Checks how ErrorConverter turns Retrofit errors into ErrorResponse codes and messages, and how
 * ErrorResponse.getErrorMessage picks the text for the user. The httpError helper builds a real
 * HTTP error whose JSON body Retrofit's GsonConverter reads as an ErrorResponse, so the converter
 * gets the same shape as a server reply.
 */
package com.fenritec.user.auth;

import static org.junit.Assert.assertEquals;

import com.fenritec.user.api.ErrorResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class ErrorConverterTest {

    /**
     * Wraps body as an application/json response at a fixed local URL; status and reason are what
     * the converter falls back to when the body lacks a message.
     */
    private static RetrofitError httpError(int status, String reason, String body) {
        Response response = new Response("http://127.0.0.1/v1/x", status, reason, Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), ErrorResponse.class);
    }

    @Test
    public void errorsMapToCodesAndMessages() {
        // A null error gives an ErrorResponse with code 0, not null.
        ErrorResponse none = ErrorConverter.fromRetrofitError(null);
        assertEquals(0, none.getCode());

        // An unknown host and a refused connection are both network errors, and both map to code
        // -1.
        assertEquals(-1, ErrorConverter.fromRetrofitError(
                RetrofitError.networkError("http://x", new UnknownHostException())).getCode());
        assertEquals(-1, ErrorConverter.fromRetrofitError(
                RetrofitError.networkError("http://x", new ConnectException())).getCode());

        // A body with its own code and message wins over the HTTP status, so 342 and "Wrong OTP"
        // come through despite the 400.
        ErrorResponse server = ErrorConverter.fromRetrofitError(
                httpError(400, "Bad Request", "{\"code\":342,\"message\":\"Wrong OTP\"}"));
        assertEquals(342, server.getCode());
        assertEquals("Wrong OTP", server.getMessage());

        // a body with no message falls back to the HTTP status and reason
        ErrorResponse http = ErrorConverter.fromRetrofitError(httpError(500, "Internal Server Error", "{\"code\":5}"));
        assertEquals(500, http.getCode());
        assertEquals("Internal Server Error", http.getMessage());
    }

    @Test
    public void errorMessagePrefersTheServerTextOverTheGenericOne() {
        ErrorResponse error = new ErrorResponse();
        error.setCode(341);
        error.setMessage("User not found");
        assertEquals("User not found", ErrorResponse.getErrorMessage(error, RuntimeEnvironment.getApplication()));

        // An empty server message counts as absent, so the generic text is returned even though
        // code 341 is still set.
        error.setMessage("");
        assertEquals("Something went wrong, error code not found.",
                ErrorResponse.getErrorMessage(error, RuntimeEnvironment.getApplication()));
    }
}
