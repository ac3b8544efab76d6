/*
 * Checks that UserRepository rejects bad input through its callback before any request is made.
 * Recorder appends one word per callback to a single string, so the final assertEquals checks both
 * which callbacks ran and their order.
 */
package com.fenritec.user.auth;

import static org.junit.Assert.assertEquals;

import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;

import org.junit.Test;

public class UserRepositoryTest {

    /** Records which callback ran; nothing reaches the network when the input check fails. */
    static class Recorder implements UserRepository.UserCallback {
        String last = "";
        public void onInvalidInput() { last += "invalid "; }
        public void onMissingName() { last += "name "; }
        public void onUserCreated(BaseVo baseVo) { last += "created "; }
        public void onUserVerified(BaseVo<Login> vo) { last += "verified "; }
        public void onLoginVerified(BaseVo<Login> vo) { last += "loginVerified "; }
        public void onLoginSuccess(BaseVo<Login> vo) { last += "login "; }
        public void onPinRetrieved(BaseVo baseVo) { last += "pin "; }
        public void onPinRequested(BaseVo baseVo, boolean newPin) { last += "pinRequested "; }
        public void onPinLogin(BaseVo<Login> vo) { last += "pinLogin "; }
        public void onError(String message, int errorCode) { last += "error "; }
        public void onNoInternet() { last += "offline "; }
    }

    @Test
    public void shortOrEmptyMobileAndMissingNameAreRejectedBeforeAnyRequest() {
        Recorder recorder = new Recorder();
        UserRepository repository = new UserRepository();
        // After trimming, the value still holds an inner space and only nine digits, and it is
        // rejected.
        repository.loginWithMobile("98765 432 ".trim(), recorder);
        repository.verifyUserLogin("", "1234", recorder);
        repository.loginWithPin(null, "1234", recorder);
        // Two digits behind leading spaces are rejected as well.
        repository.retrievePin("         12", recorder);
        // A ten-digit mobile with an empty name reports "name", not "invalid".
        repository.createUser("9876543210", "", recorder);
        // the mobile is checked before the name
        repository.createUser("123", "", recorder);
        // Four "invalid", then "name", then one more "invalid", in call order; a callback from a
        // network reply would add a further word.
        assertEquals("invalid invalid invalid invalid name invalid ", recorder.last);
    }
}
