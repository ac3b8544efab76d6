/*
 * Shows one of four booking dialogs chosen by the type argument: before or after a cancellation,
 * or before or after a reschedule, each comparing the used count with a limit read from UserStore.
 * newInstance stores the type, used count and queue id as arguments, onCreate reads them back, and
 * onCreateView binds every view, picks the panels and texts for the type and wires each click
 * handler. onAttach requires the host to implement OnFinishedListener, and some footer buttons
 * report the type back to it before closing. All buttons close the dialog with
 * dismissAllowingStateLoss.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.WebViewActivity;

import java.lang.reflect.Field;

/**
 * The host activity must implement OnFinishedListener, or attaching throws ClassCastException.
 */
public class CancellationDialogFragment extends DialogFragment {

    /**
     * Per the case labels in onCreateView, type is 1 before cancelling, 2 after cancelling, 3
     * before rescheduling and 4 after rescheduling; queueId ends up in the policy URL. Keeping
     * these in the argument bundle lets a recreated fragment rebuild the same dialog.
     */
    public static CancellationDialogFragment newInstance(int type, int currentCancellations, int queueId) {
        Bundle args = new Bundle();
        args.putInt("key_type", type);
        args.putInt("currentCancellations", currentCancellations);
        args.putInt("queueId", queueId);
        CancellationDialogFragment instance = new CancellationDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Views of the pre-action header and body, shown only for types 1 and 3.
     */
    private RelativeLayout headerPreCancel;
    private ImageView closeButton;
    private TextView titleText1;
    private LinearLayout titleLayout2;
    private TextView titleText3;
    private TextView currentCount;
    private TextView maxCount;
    private RelativeLayout bodyPreCancel;
    private TextView popupMessage;
    private TextView policyLink;


    /**
     * Views of the post-action header, shown only for types 2 and 4.
     */
    private RelativeLayout headerPostCancel;
    private ImageView closeButton2;
    private TextView postTitle1;
    private LinearLayout postTitleLayout2;
    private TextView postTitle3;
    private TextView postCurrent;
    private TextView postMax;
    private TextView postTitle4;

    /**
     * Footer shared by all four types; each case sets its label and its click handler.
     */
    private RelativeLayout footer;
    private TextView footerButton;

    private int type;
    /**
     * Set from getActivity() in onCreateView and used later to build the policy-link intent.
     */
    private Context context;
    private PreferenceHelper session;
    /**
     * Assigned from the host in onAttach; footer handlers call it directly when the user confirms.
     */
    private OnFinishedListener listener;
    private int currentCancellations;
    /**
     * Read from UserStore each time the view is created, not passed in the arguments.
     */
    private int maxCancellations;
    private int queueId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those written by newInstance; a missing key reads as 0, and type 0
        // matches no case in onCreateView.
        type = getArguments().getInt("key_type");
        currentCancellations = getArguments().getInt("currentCancellations");
        queueId = getArguments().getInt("queueId");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The platform may call either onAttach overload, depending on its version; both apply the
        // same cast, so the listener ends up as the host either way.
        if (context != null) {
            try {
                listener = (OnFinishedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnFinishedListener");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity != null) {
            try {
                listener = (OnFinishedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFinishedListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to set the framework Fragment's private mChildFragmentManager field on
        // this instance to null. If the field is missing or cannot be written, the exception is
        // rethrown unchecked, so detach fails instead of continuing.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_booking_cancel_popup, container, false);

        // Must run before the switch below, which dereferences every bound view field.
        bindViews(view);

        context = getActivity();
        session = new PreferenceHelper(context);

        // The remaining count decides every branch below; for example, a limit of 3 with 1 used
        // gives remaining = 2.
        maxCancellations = UserStore.getCancellationLimit2(session);
        int remaining = maxCancellations - currentCancellations;

        // Any other type value leaves the layout's default visibility and wires no click handlers.
        switch (type) {
            case 1: // before cancelling
                headerPreCancel.setVisibility(View.VISIBLE);
                bodyPreCancel.setVisibility(View.VISIBLE);
                headerPostCancel.setVisibility(View.GONE);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });

                // With no cancellations left, the counter header is hidden and a limit message
                // replaces it, but the footer below still reports confirmation to the listener.
                if (remaining <= 0) {
                    headerPreCancel.setVisibility(View.GONE);
                    popupMessage.setText(getString(R.string.pre_cancel_popup_limit_exceeded));
                } else {
                    // The counter shows the number this cancellation would be, not the number
                    // already used; with 1 of 3 used it reads 2 and 3.
                    currentCount.setText(String.valueOf(currentCancellations + 1));
                    maxCount.setText(String.valueOf(maxCancellations));

                    // Because remaining > 0 here means used < limit, used + 1 is at most the
                    // limit, so exactly one of these two branches applies: with a limit of 3, 1
                    // used gives the first message and 2 used gives the second.
                    if (currentCancellations + 1 < maxCancellations) {
                        popupMessage.setText(getString(R.string.pre_cancel_popup_msg, currentCancellations + 1, maxCancellations));
                    } else if (currentCancellations + 1 == maxCancellations) {
                        popupMessage.setText(getString(R.string.pre_cancel_popup_msg_2, currentCancellations + 1, maxCancellations));
                    }
                }

                policyLink.setText(getString(R.string.view_cancellation_policy));
                policyLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        // The queue id is appended as an extra query parameter, so the string
                        // resource has to end in a form that accepts "&" next.
                        String url = getString(R.string.cancel_refund_url) + "&queueId=" + queueId;
                        Logger.logDebug("URL: " + url);
                        intent.putExtra("url_to_be_loaded_in_web_view", url);
                        intent.putExtra("title", getString(R.string.cancellation_policy));
                        startActivity(intent);
                    }
                });
                footerButton.setText(getString(R.string.confirm_token_cancellation));
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is told first, then the dialog closes, so the host acts on
                        // the type while the dialog is still attached.
                        listener.onActionConfirmed(type);
                        dismissAllowingStateLoss();
                    }
                });
                break;
            case 2: // after cancelling
                headerPreCancel.setVisibility(View.GONE);
                bodyPreCancel.setVisibility(View.GONE);
                headerPostCancel.setVisibility(View.VISIBLE);

                closeButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });

                // Here the test is a strict < 0, unlike the <= 0 in the pre-action cases. When the
                // limit has just been reached (for example 3 used of 3, remaining 0), the code
                // takes the else branch and ends up in the used-equals-limit case.
                if (remaining < 0) {
                    postTitle1.setVisibility(View.GONE);
                    postTitleLayout2.setVisibility(View.GONE);
                    postTitle3.setText(getString(R.string.limit_exceeded));
                    postTitle4.setText(getString(R.string.pre_cancel_popup_limit_exceeded));
                    footerButton.setText(getString(R.string.ok_got_it));
                    footer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAllowingStateLoss();
                        }
                    });
                } else {
                    // After the action the counter shows the used count itself, with no + 1.
                    postCurrent.setText(String.valueOf(currentCancellations));
                    postMax.setText(String.valueOf(maxCancellations));
                    if (currentCancellations < maxCancellations) {
                        // The plural form is picked by the used count, while the count left is the
                        // format argument; for example, with 1 used of 3 the quantity is 1 and the
                        // argument is 2.
                        postTitle4.setText(getResources().getQuantityString(R.plurals.post_cancel_popup_msg, currentCancellations, maxCancellations - currentCancellations));
                        footerButton.setText(getString(R.string.ok_got_it));
                        footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAllowingStateLoss();
                            }
                        });
                    } else {
                        // Reached only when used equals the limit, since remaining at 0 or above
                        // rules out more. Here the footer reports back to the listener instead of
                        // just closing.
                        postTitle4.setText(getString(R.string.post_cancel_popup_msg_2));
                        footerButton.setText(getString(R.string.upgrade_now));
                        footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onActionConfirmed(type);
                                dismissAllowingStateLoss();
                            }
                        });
                    }
                }
                break;
            case 3: // before rescheduling
                headerPreCancel.setVisibility(View.VISIBLE);
                bodyPreCancel.setVisibility(View.VISIBLE);
                headerPostCancel.setVisibility(View.GONE);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });

                // Same logic and thresholds as type 1, with reschedule strings; the footer again
                // reports to the listener even when the limit message is shown.
                if (remaining <= 0) {
                    headerPreCancel.setVisibility(View.GONE);
                    popupMessage.setText(getString(R.string.pre_cancel_popup_limit_exceeded));
                } else {
                    currentCount.setText(String.valueOf(currentCancellations + 1));
                    maxCount.setText(String.valueOf(maxCancellations));

                    if (currentCancellations + 1 < maxCancellations) {
                        popupMessage.setText(getString(R.string.pre_reschedule_popup_msg, currentCancellations + 1, maxCancellations));
                    } else if (currentCancellations + 1 == maxCancellations) {
                        popupMessage.setText(getString(R.string.pre_reschedule_popup_msg_2, currentCancellations + 1, maxCancellations));
                    }
                }

                policyLink.setText(getString(R.string.view_rescheduling_policy));
                policyLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        // Uses the same URL resource and queue parameter as the cancellation
                        // policy; only the title extra differs.
                        String url = getString(R.string.cancel_refund_url) + "&queueId=" + queueId;
                        Logger.logDebug("URL: " + url);
                        intent.putExtra("url_to_be_loaded_in_web_view", url);
                        intent.putExtra("title", getString(R.string.rescheduling_policy));
                        startActivity(intent);
                    }
                });
                footerButton.setText(getString(R.string.confirm_token_reschedule));
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onActionConfirmed(type);
                        dismissAllowingStateLoss();
                    }
                });
                break;
            case 4: // after rescheduling
                headerPreCancel.setVisibility(View.GONE);
                bodyPreCancel.setVisibility(View.GONE);
                headerPostCancel.setVisibility(View.VISIBLE);

                closeButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                    }
                });


                // Same structure as type 2 with reschedule strings; the strict < 0 again sends the
                // case where the limit has just been reached to the else branch.
                if (remaining < 0) {
                    postTitle1.setVisibility(View.GONE);
                    postTitleLayout2.setVisibility(View.GONE);
                    postTitle3.setText(getString(R.string.limit_exceeded));
                    postTitle4.setText(getString(R.string.pre_cancel_popup_limit_exceeded));
                    footerButton.setText(getString(R.string.ok_got_it));
                    footer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAllowingStateLoss();
                        }
                    });
                } else {
                    postCurrent.setText(String.valueOf(currentCancellations));
                    postMax.setText(String.valueOf(maxCancellations));
                    if (currentCancellations < maxCancellations) {
                        // Plural quantity is the used count, and the format argument is what
                        // remains.
                        postTitle4.setText(getResources().getQuantityString(R.plurals.post_reschedule_popup_msg, currentCancellations, maxCancellations - currentCancellations));
                        footerButton.setText(getString(R.string.ok_got_it));
                        footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissAllowingStateLoss();
                            }
                        });
                    } else {
                        // Reached only when the used count equals the limit; as in type 2, the
                        // footer reports to the listener before closing.
                        postTitle4.setText(getString(R.string.post_reschedule_popup_msg_2));
                        footerButton.setText(getString(R.string.upgrade_now));
                        footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onActionConfirmed(type);
                                dismissAllowingStateLoss();
                            }
                        });
                    }
                }
                break;
        }

        // The title feature has to be requested before the dialog's content view is set, and
        // DialogFragment sets that after onCreateView returns, so this is the point where the
        // request can still be made.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Taps outside the dialog do not close it, so it closes only through a close, footer or
        // back action.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    /**
     * Casts each view by id from the single shared layout; the pre- and post-action views are all
     * bound, and the switch then hides the groups it does not need.
     */
    private void bindViews(View v) {
        headerPreCancel = (RelativeLayout) v.findViewById(R.id.layout_header_pre_cancel);
        closeButton = (ImageView) v.findViewById(R.id.img_close);
        titleText1 = (TextView) v.findViewById(R.id.tv_title_1);
        titleLayout2 = (LinearLayout) v.findViewById(R.id.layout_title_2);
        titleText3 = (TextView) v.findViewById(R.id.tv_title_3);
        currentCount = (TextView) v.findViewById(R.id.tv_title_2_current);
        maxCount = (TextView) v.findViewById(R.id.tv_title_2_max);
        bodyPreCancel = (RelativeLayout) v.findViewById(R.id.layout_body_pre_cancel);
        popupMessage = (TextView) v.findViewById(R.id.tv_pre_cancel_popup_msg);
        policyLink = (TextView) v.findViewById(R.id.tv_policy);

        headerPostCancel = (RelativeLayout) v.findViewById(R.id.layout_header_post_cancel);
        closeButton2 = (ImageView) v.findViewById(R.id.img_close_2);
        postTitle1 = (TextView) v.findViewById(R.id.tv_title_post_cancel_1);
        postTitleLayout2 = (LinearLayout) v.findViewById(R.id.layout_title_post_cancel_2);
        postTitle3 = (TextView) v.findViewById(R.id.tv_title_post_cancel_3);
        postCurrent = (TextView) v.findViewById(R.id.tv_title_post_2_current);
        postMax = (TextView) v.findViewById(R.id.tv_title_post_2_max);
        postTitle4 = (TextView) v.findViewById(R.id.tv_title_post_cancel_4);

        footer = (RelativeLayout) v.findViewById(R.id.layout_footer);
        footerButton = (TextView) v.findViewById(R.id.tv_footer);
    }

    /**
     * Receives the dialog type that was confirmed: 1 or 3 from a pre-action confirm button, or 2
     * or 4 from the upgrade button shown after the limit is reached.
     */
    public interface OnFinishedListener {
        void onActionConfirmed(int type);
    }
}
