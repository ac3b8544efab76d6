/*
 * Shows one of three Wi-Fi messages in a dialog, chosen by the int given to newInstance and read
 * back from the arguments in onCreate. For types 1 and 3 the footer only dismisses; for type 2 it
 * first reports the type to the host through OnFinishedListener and logs a connect event. The
 * hosting context must implement that listener, or attaching throws ClassCastException. Any other
 * type leaves the layout's default text and no footer action.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;

import java.lang.reflect.Field;

/**
 * {@link DialogFragment} implementation class
 */
public class WifiPopupFragment extends DialogFragment {
  private ImageView closeButton;
  private TextView titleText;
  private TextView bodyText;
  private RelativeLayout footerLayout;
  private TextView footerText;
  private int popupType;
  private Context hostActivity;
  private OnFinishedListener listener;

  private void bindViews(View rootView) {
    closeButton = (ImageView) rootView.findViewById(R.id.img_close);
    titleText = (TextView) rootView.findViewById(R.id.tv_title);
    bodyText = (TextView) rootView.findViewById(R.id.tv_body);
    footerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_footer);
    footerText = (TextView) rootView.findViewById(R.id.tv_footer);
  }

  /**
   * Keeping the type in the arguments bundle lets onCreate read it again after the platform
   * recreates the fragment.
   */
  public static WifiPopupFragment newInstance(int type) {
    Bundle args = new Bundle();
    args.putInt("key_type", type);
    WifiPopupFragment fragment = new WifiPopupFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    popupType = getArguments().getInt("key_type");
  }

  /**
   * Both onAttach overloads assign the listener, so it is set whichever one the platform calls. A
   * host that is not a listener fails here with a message naming it.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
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

  /**
   * Clears the platform Fragment's private child fragment manager by reflection after detach. If
   * that field is missing or inaccessible, detach fails with a RuntimeException.
   */
  @Override
  public void onDetach() {
    super.onDetach();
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
    View rootView = inflater.inflate(R.layout.dialogfragment_wifi_popup, container, false);
    bindViews(rootView);

    hostActivity = getActivity();

    // Only the footer's text and action differ per type; the close button below dismisses in every
    // case.
    switch (popupType) {
      case 1: // Wi-Fi present
        titleText.setText(getString(R.string.wifi_popup_present_title));
        bodyText.setText(getString(R.string.wifi_popup_present_body));
        footerText.setText(getString(R.string.ok_got_it));
        footerLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Allows dismissing even after the host has saved its state, which plain dismiss()
            // would reject with an exception.
            dismissAllowingStateLoss();
          }
        });
        break;
      case 2: // connect to Wi-Fi
        titleText.setText(getString(R.string.wifi_popup_connect_title));
        bodyText.setText(getString(R.string.wifi_popup_connect_body));
        footerText.setText(getString(R.string.connect));
        footerLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The host is notified before dismissing, while the listener reference is still set
            // from attach.
            listener.onPopupAction(popupType);
            dismissAllowingStateLoss();
            FenritecApplication.getInstance().getAnalyticsTracker().connectWifi();
          }
        });
        break;
      case 3: // Wi-Fi connected
        titleText.setText(getString(R.string.wifi_popup_connected_title));
        bodyText.setText(getString(R.string.wifi_popup_connected_body));
        footerText.setText(getString(R.string.ok_got_it));
        footerLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismissAllowingStateLoss();
          }
        });
        break;
    }
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });
    // Removes the dialog's title bar, and touches outside the dialog do not dismiss it.
    Window window = getDialog().getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
    getDialog().setCanceledOnTouchOutside(false);
    return rootView;
  }

  public interface OnFinishedListener {
    void onPopupAction(int type);
  }
}
