/*
 * Shows the user's name, mobile and email and lets them be edited. The edit menu item enables the
 * fields and reveals cancel and update, and update validates the input before updateProfile posts
 * it. setUser must supply the user before the view is created, because onViewCreated binds the
 * views and then fills them from that field. profileCallback reads optEnabled from the response:
 * when it is 1 the profile goes to an OTP screen launched through FragmentLauncherActivity and
 * onActivityResult closes editing; otherwise the new name and email go to preferences and the
 * activity finishes with RESULT_OK. The deprecated members form a separate logout path that
 * unregisters the device before clearing the stored user.
 */
package com.fenritec.user.view.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.NetworkUtils;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.FragmentLauncherActivity;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.User;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileEditFragment extends BaseFragment {

	private EditText nameInput, mobileInput, emailInput;
	private Button cancelButton, updateButton;
	private MenuItem editMenuItem;
	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set for onCreateOptionsMenu to be called, and that call is what captures
		// editMenuItem for enableEditing and disableEditing.
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(getActivity(), "Profile Edit Screen", getActivity().getClass().getSimpleName());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are bound first because populateFields writes to them and attaches their
		// listeners.
		bindViews(view);
		populateFields(user);
	}

	/**
	 * The user is held only in this field, not in the arguments. A null user makes populateFields
	 * return at once, leaving the fields empty and both buttons without listeners.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	private void bindViews(View view) {
		nameInput 		= 	(EditText) view.findViewById(R.id.edit_text_business_name);
		mobileInput 	= 	(EditText) view.findViewById(R.id.edit_text_mobile);
		emailInput 		= 	(EditText) view.findViewById(R.id.edit_text_email);
		cancelButton	=	(Button) view.findViewById(R.id.button_cancel);
		updateButton	=	(Button) view.findViewById(R.id.button_update);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_refresh).setVisible(false);
		// Kept so the edit item can be hidden while editing and shown again afterwards; the other
		// three items are hidden on this screen.
		editMenuItem	=	menu.findItem(R.id.action_edit_profile);
		editMenuItem.setVisible(true);
		menu.findItem(R.id.action_logout).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items still fall through to the superclass call, whose result is returned in
		// every case.
		switch(item.getItemId()) {
		case R.id.action_edit_profile:
			enableEditing();
			break;
		case R.id.action_logout:	// Logout in this fragment
			DialogUtils.showAlertDialog(context, null, context.getString(R.string.want_to_logout), context.getString(R.string.label_yes), context.getString(R.string.label_no), null, logoutListener, true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	private void populateFields(User user) {
		if(user == null) return;
		nameInput.setText(user.getUserName());
		mobileInput.setText(user.getUserMobile());
		// Both buttons start hidden; enableEditing reveals them.
		cancelButton.setText(getString(R.string.label_cancel).toUpperCase());
		updateButton.setText(getString(R.string.label_update).toUpperCase());
		cancelButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel restores the values from the user given to setUser, not from a later
				// server response.
				nameInput.setText(ProfileEditFragment.this.user.getUserName());
				mobileInput.setText(ProfileEditFragment.this.user.getUserMobile());
				disableEditing();
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					DialogUtils.showAlertDialog(context,
							context.getString(R.string.no_internet),
							context.getString(R.string.please_connect_to_internet),
							context.getString(R.string.label_ok),
							null, null, null, true);

				} else {

					// Checks stop at the first failure, so only one field shows an error. A
					// trimmed name needs at least 3 characters, so Al fails; a trimmed mobile
					// needs at least 10; and the email must match emailPattern in full, as
					// String.matches requires.
					if (nameInput.getText().toString().trim().length() < 3) {
						nameInput.setError("Please enter valid name");
						return;
					}else if(TextUtils.isEmpty(mobileInput.getText().toString().trim())
							|| mobileInput.getText().toString().trim().length() < 10){
						mobileInput.setError(getString(R.string.please_enter_mobile));
						mobileInput.requestFocus();
						AppUtils.showKeyboard(getActivity(), mobileInput);
						return;
					} else if (!emailInput.getText().toString().trim().matches(emailPattern)) {
						emailInput.setError("Please enter valid email id");
						return;
					}

					updateProfile();
				}
			}
		});

		// When the user has no email, the first device account whose name is an email address is
		// used instead.
		String userEmail = user.getUserEmail();
		if(TextUtils.isEmpty(userEmail)) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			// Without the GET_ACCOUNTS permission nothing is filled in; the permission is not
			// requested here.
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Account[] accounts = AccountManager.get(getContext()).getAccounts();
			for (Account account : accounts) {
				// The matched account name is filled in and, when online, sent straight to
				// updateProfile without the update button's checks; only the first match is used.
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					emailInput.setText(possibleEmail);
					if(NetworkUtils.isNetworkAvailable(getActivity())) {
						updateProfile();
					}
					return;
				}
			}
		} else {
			emailInput.setText(userEmail);
		}
	}

	private void updateProfile() {

		// Sends the trimmed field values together with the city id and user id stored in
		// preferences, which default to 1 and 0 when absent.
		DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
		JsonObject body = new JsonObject();
		body.addProperty("userName", nameInput.getText().toString().trim());
		body.addProperty("userMobile", mobileInput.getText().toString().trim());
		body.addProperty("userEmail", emailInput.getText().toString().trim());
		body.addProperty("userCityId", preferenceHelper.getInt("com.fenritec.user.data.user.city_id", 1));
		body.addProperty("userId", preferenceHelper.getInt("com.fenritec.user.data.user.user_id", 0));
		ApiFactory.createDefaultService().updateUserProfile(body, profileCallback);
	}

	private void enableEditing() {
		mobileInput.setEnabled(true);
		nameInput.setEnabled(true);
		emailInput.setEnabled(true);
		cancelButton.setVisibility(View.VISIBLE);
		updateButton.setVisibility(View.VISIBLE);
		editMenuItem.setVisible(false);
	}

	private void disableEditing() {
		mobileInput.setEnabled(false);
		nameInput.setEnabled(false);
		emailInput.setEnabled(false);
		cancelButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);
		editMenuItem.setVisible(true);
	}

	/*
	 * Callback for profile update.
	 * */
	Callback<BaseVo> profileCallback = new Callback<BaseVo>() {
		// Ignores responses once the fragment is detached. A response with success false only
		// shows the server's error text and keeps the editing state.
		@Override
		public void success(BaseVo result, Response response) {
			if (!isAdded()) return;
			DialogUtils.hideProgressDialog();
			if (!result.getSuccess()) {
				DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(result.getError(), context),
						context.getString(R.string.label_ok), null, null, null, true);

			} else {
				// The status payload has no fixed type here, so Gson turns it back into JSON to
				// read optEnabled. When the key is missing or not an int, JSONException leaves
				// optEnabled at 0, which takes the no-OTP path.
				String statusStr = new Gson().toJson(result.getStatus());
				int optEnabled = 0;
				try {
					optEnabled = new JSONObject(statusStr).getInt("optEnabled");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Updates the stored user object with the edited name and email; the mobile is set
				// only on the OTP path.
				User userProfile = UserStore.getUser(preferenceHelper);
				userProfile.setUserName(nameInput.getText().toString().trim());
				userProfile.setUserEmail(emailInput.getText().toString().trim());
				//check for otpEnable key
				if(optEnabled == 1) {
					// The target fragment class and its argument are set through static members of
					// FragmentLauncherActivity before the launch. The request code is the one
					// onActivityResult checks.
					Intent intent = new Intent(getActivity(), FragmentLauncherActivity.class);
					FragmentLauncherActivity.setFragmentClassName(VerifyOtpFragment.class.getName());
					userProfile.setUserMobile(mobileInput.getText().toString().trim());
					FragmentLauncherActivity.setFragmentArgument(userProfile);
					startActivityForResult(intent, FragmentLauncherActivity.launchRequestCode);
				}else {
					DialogUtils.showToast(getActivity(), getString(R.string.profile_updated));

					// Update info in preferences
					preferenceHelper.putString("com.fenritec.user.data.user.username", userProfile.getUserName());
					// Only the name and email are written back to preferences; the mobile is not.
					preferenceHelper.putString("com.fenritec.user.data.user.email", userProfile.getUserEmail());
					disableEditing();
					FenritecApplication.getInstance().getAnalyticsTracker().saveUser(userProfile);
					FenritecApplication.getInstance().getAnalyticsTracker().updateCachedUser(userProfile);
				}
				// Runs on both paths, with RESULT_OK and an empty extras bundle. The activity finishes
				// only on the no-OTP path; on the other it waits for the OTP screen's result.
				FenritecApplication.getInstance().getAnalyticsTracker().updateUserInfo(userProfile.getUserId(), userProfile.getUserName());
				getActivity().setTitle(userProfile.getUserName());
				Intent returnIntent = new Intent();
				Bundle extras = new Bundle();
				returnIntent.putExtras(extras);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				// Finishing is skipped on the OTP path so this fragment can receive the OTP
				// screen's result.
				if(optEnabled != 1) {
					getActivity().finish();
				}
			}
		}

		@Override
		public void failure(RetrofitError error) {
			if(!isAdded()) return;
			DialogUtils.hideProgressDialog();
			ErrorHelper.handleError(getActivity(), error);
		}
	};

	/**
	 * The same email address pattern the device accounts are matched with above.
	 */
	String emailPattern = Patterns.EMAIL_ADDRESS.pattern();

	@Deprecated
	public void unregisterDevice(Context context, Callback<BaseVo> callback) {
		PreferenceHelper preferenceHelper = new PreferenceHelper(context);
		try {
			JsonObject body = new JsonObject();
			body.addProperty("userId", preferenceHelper.getInt("com.fenritec.user.data.user.user_id", 0));
			body.addProperty("deviceType", "android");
			body.addProperty("registrationId", preferenceHelper.getString("com.fenritec.user.data.user.push_registration_id", ""));

			if(callback == null) {
				callback = new Callback<BaseVo>() {
					@Override
					public void success(BaseVo result, Response response) {
					}

					@Override
					public void failure(RetrofitError error) {
					}
				};
			}

			ApiFactory.createDefaultService().unregisterUserDevice(body, callback);

		} catch(Exception | Error e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the positive button acts. The analytics logout runs right away, before the server
	 * answers the unregister call.
	 */
	@Deprecated
	DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// Send unregister to server
				DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);
				unregisterDevice(context, logoutCallback);
				FenritecApplication.getInstance().getAnalyticsTracker().logoutUser();
			}
		}
	};

	/**
	 * Local logout happens only after the server accepts the unregister; on failure the user stays
	 * signed in and sees a toast.
	 */
	@Deprecated
	Callback<BaseVo> logoutCallback = new Callback<BaseVo>() {
		@Override
		public void success(BaseVo result, Response response) {
			DialogUtils.hideProgressDialog();
			logout();
		}

		@Override
		public void failure(RetrofitError error) {
			DialogUtils.hideProgressDialog();
			DialogUtils.showToast(getActivity(), getString(R.string.unable_to_log_out));
		}
	};

	/**
	 * Clears the stored user, then opens the login screen as a new task with the old task cleared,
	 * so back does not return here.
	 */
	@Deprecated
	private void logout() {
		FenritecApplication.getInstance().getAnalyticsTracker().unregisterPush(preferenceHelper.getString("com.fenritec.user.data.user.push_registration_id", ""), false);
		UserStore.clearStore(getActivity(), preferenceHelper);
		getActivity().finish();
		Intent loginIntent = new Intent(getActivity(), LoginActivityV2.class);
		loginIntent.putExtra("show_skip", true);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(loginIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for the launcher request code ends editing; preferences are not updated
		// on this path.
		if(resultCode == Activity.RESULT_OK && requestCode == FragmentLauncherActivity.launchRequestCode) {
			DialogUtils.showToast(getActivity(), getString(R.string.profile_updated));
			disableEditing();
		}
	}
}
