package com.fenritec.user.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.fragment.NotificationLanguageFragment;
import com.fenritec.user.view.fragment.PaymentTransactionsFragment;
import com.fenritec.user.view.fragment.ProfileEditFragment;
import com.fenritec.user.view.fragment.VerifyOtpFragment;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.User;

/**
 * Hosts one fragment under the toolbar. Callers name the fragment class with setFragmentClassName,
 * and hand over its argument with setFragmentArgument, before starting this activity. The hosted
 * fragment sets the result the caller reads and finishes the activity itself.
 */
public class FragmentLauncherActivity extends BaseActivity {

    public static final int REQUEST_CODE_PAYMENTS = FenritecApplication.nextRequestCode();
    public static final int REQUEST_CODE_PROFILE = FenritecApplication.nextRequestCode();
    public static final int launchRequestCode = FenritecApplication.nextRequestCode();

    private static String fragmentClassName;
    private static Object fragmentArgument;

    public static void setFragmentClassName(String className) {
        fragmentClassName = className;
    }

    public static void setFragmentArgument(Object argument) {
        fragmentArgument = argument;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_fragment_launcher, true);
        setTitle(getTitleFor(fragmentClassName));

        // After a recreation a new fragment replaces the one the fragment manager restores, which
        // would lack the argument its setters hand over.
        if (fragmentClassName != null) {
            Fragment fragment = createFragment(fragmentClassName, fragmentArgument);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * The transactions screen reads the user id from its arguments; the profile and OTP screens
     * take the user (or the group member) through their setters.
     */
    private Fragment createFragment(String className, Object argument) {
        Logger.logDebug("Launching fragment: " + className);
        if (PaymentTransactionsFragment.class.getName().equals(className)) {
            return PaymentTransactionsFragment.newInstance(prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        }

        Fragment fragment = Fragment.instantiate(this, className);
        if (fragment instanceof ProfileEditFragment && argument instanceof User) {
            ((ProfileEditFragment) fragment).setUser((User) argument);
        } else if (fragment instanceof VerifyOtpFragment) {
            if (argument instanceof User) {
                ((VerifyOtpFragment) fragment).setUser((User) argument);
            } else if (argument instanceof ProfileMember) {
                ((VerifyOtpFragment) fragment).setProfileMember((ProfileMember) argument);
            }
        }
        return fragment;
    }

    private String getTitleFor(String className) {
        if (ProfileEditFragment.class.getName().equals(className)) {
            return getString(R.string.account_title_profile);
        } else if (PaymentTransactionsFragment.class.getName().equals(className)) {
            return getString(R.string.account_title_payments);
        } else if (NotificationLanguageFragment.class.getName().equals(className)) {
            return getString(R.string.account_title_notification_language);
        } else if (VerifyOtpFragment.class.getName().equals(className)) {
            return getString(R.string.account_title_verify_otp);
        }
        return getString(R.string.account_title_default);
    }
}
