/*
 * Shows a login prompt dialog whose title, message and analytics label depend on a flow type
 * string given to newInstance and read back in onCreate. Pressing the button starts
 * LoginActivityV2 for a result with request code 111. When that screen returns with a
 * login_success extra, onActivityResult enqueues FCM registration and requests the user's group
 * members to save or clear them. About 1500 ms later it tells the host through
 * OnLoginFinishedListener and dismisses itself. The host activity must implement that listener,
 * and both onAttach overloads cast it to it.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.services.FcmRegistrationService;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.ProfileMember;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginPromptDialogFragment extends DialogFragment {

    /**
     * Host activity set in onAttach; only the delayed runnable uses it, after a successful login.
     */
    private OnLoginFinishedListener listener;

    /**
     * Only booking_flow, refer_flow, qr_code_flow, prescription_flow and discounts_flow get a
     * configured prompt; the value is passed back unchanged to onLoginFinished.
     */
    private String flowType;

    private TextView titleText;

    private TextView messageText;

    private Button loginButton;

    public interface OnLoginFinishedListener {
        void onLoginFinished(String flowType);
    }

    /**
     * Stores the flow type under key_type in the arguments so it is restored with the fragment
     * after recreation; creating the fragment without this factory leaves getArguments null and
     * onCreate throws NullPointerException.
     */
    public static LoginPromptDialogFragment newInstance(String flowType) {
        Bundle arguments = new Bundle();
        arguments.putString("key_type", flowType);
        LoginPromptDialogFragment fragment = new LoginPromptDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowType = getArguments().getString("key_type");
    }

    /**
     * Newer platforms call this overload, and the framework's version also calls
     * onAttach(Activity) when the host is an activity, so the listener can be assigned twice to
     * the same object. A host that does not implement the interface fails here with a
     * ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            try {
                listener = (OnLoginFinishedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OnLoginFinishedListener");
            }
        }
    }

    /**
     * Older platforms call only this overload; it repeats the same cast so the listener is set
     * either way.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            try {
                listener = (OnLoginFinishedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnLoginFinishedListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Nulls the framework Fragment's private mChildFragmentManager by reflection after
            // detaching; the field is found by name, so on a platform where it does not exist
            // NoSuchFieldException is rethrown as a RuntimeException and detaching crashes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run before the switch in onCreateView, which writes to all three views.
     */
    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.tv_error_title);
        messageText = (TextView) view.findViewById(R.id.tv_error_message);
        loginButton = (Button) view.findViewById(R.id.btn_log_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_log_in_prompt, container, false);
        bindViews(v);

        // Switching on a null flowType throws NullPointerException, and a value matching no case
        // leaves the layout's own text and no click listener on the button. All five cases start
        // the same login screen and differ only in strings and analytics label. qr_code_flow,
        // prescription_flow and discounts_flow share one title and message.
        switch (flowType) {
            case "booking_flow":
                titleText.setText(getString(R.string.login_msg_booking_title));
                messageText.setText(getString(R.string.login_msg_booking));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started from the fragment, not the activity, so the result comes back to
                        // this fragment's onActivityResult with request code 111; return_flow true
                        // and show_skip false go to the login screen as extras.
                        Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
                        loginIntent.putExtra("return_flow", true);
                        loginIntent.putExtra("show_skip", false);
                        startActivityForResult(loginIntent, 111);
                        FenritecApplication
                                .getInstance()
                                .getAnalyticsTracker()
                                .trackLoginPrompt("Timeslots Screen");
                    }
                });
                break;

            case "refer_flow":
                titleText.setText(getString(R.string.login_msg_refer_title));
                messageText.setText(getString(R.string.login_msg_refer));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
                        loginIntent.putExtra("return_flow", true);
                        loginIntent.putExtra("show_skip", false);
                        startActivityForResult(loginIntent, 111);
                        FenritecApplication
                                .getInstance()
                                .getAnalyticsTracker()
                                .trackLoginPrompt("Suggest Screen");
                    }
                });
                break;

            case "qr_code_flow":
                titleText.setText(getString(R.string.login_msg_refer_title));
                messageText.setText(getString(R.string.login_msg_account));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
                        loginIntent.putExtra("return_flow", true);
                        loginIntent.putExtra("show_skip", false);
                        startActivityForResult(loginIntent, 111);
                        FenritecApplication
                                .getInstance()
                                .getAnalyticsTracker()
                                .trackLoginPrompt("QR code");
                    }
                });
                break;

            case "prescription_flow":
                titleText.setText(getString(R.string.login_msg_refer_title));
                messageText.setText(getString(R.string.login_msg_account));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
                        loginIntent.putExtra("return_flow", true);
                        loginIntent.putExtra("show_skip", false);
                        startActivityForResult(loginIntent, 111);
                        FenritecApplication
                                .getInstance()
                                .getAnalyticsTracker()
                                .trackLoginPrompt("Prescription");
                    }
                });
                break;

            case "discounts_flow":
                titleText.setText(getString(R.string.login_msg_refer_title));
                messageText.setText(getString(R.string.login_msg_account));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
                        loginIntent.putExtra("return_flow", true);
                        loginIntent.putExtra("show_skip", false);
                        startActivityForResult(loginIntent, 111);
                        FenritecApplication
                                .getInstance()
                                .getAnalyticsTracker()
                                .trackLoginPrompt("Discounts");
                    }
                });
                break;
        }

        // requestFeature has to come before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Touches outside the dialog leave it open.
        getDialog().setCanceledOnTouchOutside(false);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The result code is not checked: a login counts as successful only when the returned
        // intent carries a login_success extra, whatever its value, and a result without data
        // leaves the dialog open.
        super.onActivityResult(requestCode, resultCode, data);

        Logger.logDebug("");

        if (requestCode == 111 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("login_success")) {
                Logger.logDebug("success");
                // FCM registration is enqueued only when AppUtils.checkPlayServices passes; the
                // intent handed over carries no extras.
                if (AppUtils.checkPlayServices(getActivity())) {
                    // Register this application with FCM.
                    Intent intent = new Intent();
                    FcmRegistrationService.enqueue(getActivity(), intent);
                }

                // Created from the activity at result time and captured by the callbacks below,
                // which use no other fragment state.
                final PreferenceHelper preferencesHelper = new PreferenceHelper(getActivity());

                // Fetch group members
                HashMap<String, Object> requestMap = new HashMap<>();
                // If no user id is stored, the request is sent with userId 0.
                requestMap.put("userId", preferencesHelper.getInt("com.fenritec.user.data.user.user_id", 0));
                ApiFactory
                        .createDefaultService()
                        .getGroupMembers(requestMap, new Callback<BaseVo<ArrayList<ProfileMember>>>() {

                            @Override
                            public void success(BaseVo<ArrayList<ProfileMember>> getGroupMembersResponse, Response response) {
                                // An unsuccessful body with error code 352 clears the stored
                                // members; any other error code keeps whatever was stored before.
                                if (!getGroupMembersResponse.getSuccess()) {
                                    if(getGroupMembersResponse.getError().getCode() == 352) {
                                        UserStore.clearGroupMembers(preferencesHelper);
                                    }
                                    return;
                                }
                                // The returned member list is saved through
                                // UserStore.saveGroupMembers.
                                UserStore.saveGroupMembers(preferencesHelper, getGroupMembersResponse.getStatus());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Only an HTTP 404 clears the stored members; errors without a
                                // response, such as network failures, and other status codes leave
                                // them as they were.
                                if (error != null && error.getResponse() != null
                                        && error.getResponse().getStatus() == 404) {
                                    UserStore.clearGroupMembers(preferencesHelper);
                                }
                            }
                        });

                // The host is notified and the dialog dismissed after 1500 ms, whether or not the
                // group member call has finished. dismissAllowingStateLoss avoids the
                // IllegalStateException a plain dismiss throws if this runs after the state was
                // saved. A host recreated meanwhile has detached this fragment, so nothing is done.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        listener.onLoginFinished(flowType);
                        dismissAllowingStateLoss();
                    }
                }, 1500);
            }
        }
    }
}
