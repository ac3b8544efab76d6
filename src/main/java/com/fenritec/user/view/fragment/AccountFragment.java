/*
 * Shows the account tab in one of two states, chosen by the OTP-verified flag in preferences: a
 * logged-in layout with user details, membership dates, family-member rows, PIN, settings, help
 * and logout, or a logged-out layout with only a login card, settings and help. onViewCreated and
 * onResume run the same branch, so the screen is redrawn from stored preferences whenever it
 * returns to the foreground. Taps go through one onClick switch that launches other screens, most
 * of them for a result. onActivityResult then rebinds details, reloads group members from the
 * server, or recreates the activity after an upgrade. Logout runs a confirm dialog, then a
 * device-unregister call, then clears the store and restarts at login.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.NetworkUtils;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.AddProfileMemberActivityV2;
import com.fenritec.user.view.activity.FragmentLauncherActivity;
import com.fenritec.user.view.activity.FreemiumPricingActivityV2;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.view.activity.SetPinActivity;
import com.fenritec.user.view.activity.SettingsActivity;
import com.fenritec.user.view.activity.ViewAllPrescriptionsActivity;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.freemium.FreemiumTier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Views registered with this are all handled in the single onClick switch. The login button and
 * each family-member row get their own anonymous listeners instead.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener{

	private CardView upgradeCard;
	private TextView upgradeDesc1;
	private TextView upgradeDesc2;
	private CardView cancellationExceededCard;
	private CardView notLoggedInCard;
	private Button loginButton;
	private CardView accountDetailsCard;
	private ImageView profileImage;
	private TextView nameText;
	private TextView phoneText;
	private TextView emailText;
	private View profileDivider;
	private RelativeLayout membershipLayout;
	private RelativeLayout planLayout;
	private ImageView planImage;
	private TextView registrationDateText;
	private TextView validUntilText;
	private TextView accountDetailsText;
	private CardView accountTransactionsCard;
	private RelativeLayout paymentsLayout;
	private RelativeLayout prescriptionsLayout;
	private TextView familyMembersText;
	private CardView memberProfilesCard;
	private LinearLayout profilesLayout;
	private RelativeLayout addPersonLayout;
	private RelativeLayout setPinLayout;
	private TextView setPinText;
	private RelativeLayout settingsLayout;
	private RelativeLayout helpLayout;
	private Button logoutButton;
	/**
	 * Read from preferences on each refresh. It picks both the PIN row label and the isResetPin
	 * extra sent to SetPinActivity.
	 */
	boolean isPinSet;

	/**
	 * Must run before either show method, since they use these fields directly. It also fills the
	 * inherited progressLayout and emptyViewLayout, which BaseFragment.showError and hideProgress
	 * depend on.
	 */
	private void bindViews(View view) {
		progressLayout = view.findViewById( R.id.rel_lay_progress_bar );
		emptyViewLayout = view.findViewById( R.id.rel_lay_empty_view );
		notLoggedInCard = (CardView) view.findViewById( R.id.cardview_not_logged_in );
		loginButton = (Button) view.findViewById( R.id.btn_log_in );
		accountDetailsCard = (CardView) view.findViewById( R.id.cardview_account_details );
		profileImage = (ImageView) view.findViewById( R.id.img_profile );
		nameText = (TextView) view.findViewById( R.id.tv_name );
		phoneText = (TextView) view.findViewById( R.id.tv_phone );
		emailText = (TextView) view.findViewById( R.id.tv_email );
		profileDivider = view.findViewById( R.id.divider_profile );
		membershipLayout = (RelativeLayout) view.findViewById( R.id.layout_membership );
		planLayout = (RelativeLayout) view.findViewById( R.id.layout_plan );
		planImage = (ImageView) view.findViewById( R.id.img_plan );
		registrationDateText = (TextView) view.findViewById( R.id.tv_registration_date );
		validUntilText = (TextView) view.findViewById( R.id.tv_valid_until );
		accountDetailsText = (TextView) view.findViewById( R.id.tv_account_details );
		accountTransactionsCard = (CardView) view.findViewById( R.id.cardview_account_transactions );
		paymentsLayout = (RelativeLayout) view.findViewById( R.id.layout_payments );
		prescriptionsLayout = (RelativeLayout) view.findViewById( R.id.layout_prescriptions );
		familyMembersText = (TextView) view.findViewById( R.id.tv_family_members );
		memberProfilesCard = (CardView) view.findViewById( R.id.cardview_member_profiles );
		profilesLayout = (LinearLayout) view.findViewById( R.id.layout_profiles );
		addPersonLayout = (RelativeLayout) view.findViewById( R.id.layout_add_person );
		setPinLayout = (RelativeLayout) view.findViewById( R.id.layout_set_pin );
		setPinText = (TextView) view.findViewById( R.id.tv_set_pin );
		settingsLayout = (RelativeLayout) view.findViewById( R.id.layout_settings );
		helpLayout = (RelativeLayout) view.findViewById( R.id.layout_help );
		logoutButton = (Button) view.findViewById( R.id.btn_logout );
		cancellationExceededCard = (CardView) view.findViewById( R.id.cardview_cancellation_exceeded );
		upgradeCard = (CardView) view.findViewById( R.id.cardview_upgrade );
		upgradeDesc1 = (TextView) view.findViewById( R.id.tv_upgrade_desc_1 );
		upgradeDesc2 = (TextView) view.findViewById( R.id.tv_upgrade_desc_2 );
	}

	/**
	 * Takes no parameters, so the attached arguments bundle is always empty.
	 */
	public static AccountFragment newInstance() {
		AccountFragment accountFragment = new AccountFragment();
		Bundle args = new Bundle();
		accountFragment.setArguments( args );
		return accountFragment;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
		FenritecApplication.getInstance().getAnalyticsTracker().trackScreen( getActivity() ,
				"Account Screen" , getActivity().getClass().getSimpleName() );
		// Runs on every resume, so a login, PIN change or promotion made in another screen shows
		// on return. The first display runs the branch twice: once from onViewCreated, then again
		// here.
		refresh();
	}

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container ,
	                          Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.fragment_account , container , false );
	}

	@Override
	public void onViewCreated( View view , Bundle savedInstanceState ) {
		super.onViewCreated( view , savedInstanceState );
		bindViews( view );
		// Same branch as refresh, so the first build and later rebuilds pick the same view.
		if( UserStore.isOtpVerified( preferences ) ) {
			isPinSet = preferences.getBoolean( "com.fenritec.user.data.is_pin_set" , false );
			showLoggedInView();
		} else {
			Logger.logDebug( "User not logged in" );
			showLoggedOutView();
		}
	}

	private void refresh() {
		Logger.logDebug( "Account Fragment refresh()" );
		if( UserStore.isOtpVerified( preferences ) ) {
			isPinSet = preferences.getBoolean( "com.fenritec.user.data.is_pin_set" , false );
			showLoggedInView();
		} else {
			Logger.logDebug( "User not logged in" );
			showLoggedOutView();
		}
	}

	/**
	 * Any exception thrown while binding is caught and replaced by the generic error view through
	 * BaseFragment.showError. The listener passed there is null, so no try-again button is shown.
	 */
	private void showLoggedInView() {
		try {
			notLoggedInCard.setVisibility( View.GONE );
			accountDetailsCard.setVisibility( View.VISIBLE );
			accountDetailsText.setVisibility( View.VISIBLE );
			accountTransactionsCard.setVisibility( View.VISIBLE );
			familyMembersText.setVisibility( View.VISIBLE );
			memberProfilesCard.setVisibility( View.VISIBLE );
			setPinLayout.setVisibility( View.VISIBLE );
			logoutButton.setVisibility( View.VISIBLE );
			// Both cards are first made visible, and the checks below then settle their final
			// state; the later call wins.
			cancellationExceededCard.setVisibility( View.VISIBLE );
			upgradeCard.setVisibility( View.VISIBLE );

			if( UserStore.isPromoted( preferences ) ) {
				upgradeCard.setVisibility( View.GONE );
			} else {
				upgradeCard.setVisibility( View.VISIBLE );
				upgradeCard.setOnClickListener( this );
			}

			// The card shows once the stored count reaches the limit, and a missing count reads as
			// 0. For example, a count of 3 with a limit of 3 shows the card, while 2 with a limit
			// of 3 hides it.
			if( preferences.getInt( "com.fenritec.user.data.user_cancellation_count" , 0 )
					>= UserStore.getCancellationLimit2( preferences ) ) {
				cancellationExceededCard.setVisibility( View.VISIBLE );
				cancellationExceededCard.setOnClickListener( this );
			} else {
				cancellationExceededCard.setVisibility( View.GONE );
			}

			bindUserDetails();
			populateProfiles();

			// Read before the offer check but used only inside it, for the purchase date and
			// validity.
			FreemiumTier tier = UserStore.getUserTier( preferences );
			if( UserStore.hasOfferPrice( preferences ) ) {
				membershipLayout.setVisibility( View.VISIBLE );

				planLayout.setOnClickListener( this );
				planImage.setImageResource( R.drawable.ic_plus_white );

				SpannableStringBuilder regDateBuilder = new SpannableStringBuilder();
				SpannableString titleString = new SpannableString( getString( R.string
						.registration_date ) );
				titleString.setSpan( new StyleSpan( Typeface.BOLD ) , 0 , titleString.length() , 0 );
				regDateBuilder.append( titleString );
				regDateBuilder.append( " " );
				// The purchase date is held as epoch milliseconds, so it is put into a Calendar
				// and turned into an ISO string. That string is then reformatted to day, short
				// month name and four-digit year.
				Calendar purchaseCal = Calendar.getInstance();
				purchaseCal.setTimeInMillis( tier.getPurchaseDate() );
				regDateBuilder.append( DateUtils.formatDate
						( DateUtils.toIsoString( purchaseCal ) , "dd MMM yyyy" ) );
				registrationDateText.setText( regDateBuilder );

				SpannableStringBuilder validUntilBuilder = new SpannableStringBuilder();
				SpannableString validUntilTitle = new SpannableString( getString( R.string.valid_until ) );
				validUntilTitle.setSpan( new StyleSpan( Typeface.BOLD ) , 0 , validUntilTitle
						.length() , 0 );
				validUntilBuilder.append( validUntilTitle );
				validUntilBuilder.append( " " );
				// The validity is passed on with a midnight time part appended before it is
				// formatted with the same pattern as the registration date.
				validUntilBuilder.append( DateUtils.formatDate
						( tier.getUserValidity() + "T00:00:00" , "dd MMM yyyy" ) );
				validUntilText.setText( validUntilBuilder );
			} else {
				membershipLayout.setVisibility( View.GONE );
			}

			// These are set again on every refresh. setOnClickListener replaces the previous
			// listener, so repeated refreshes do not stack handlers.
			accountDetailsCard.setOnClickListener( this );
			paymentsLayout.setOnClickListener( this );
			prescriptionsLayout.setOnClickListener( this );
			addPersonLayout.setOnClickListener( this );
			setPinLayout.setOnClickListener( this );
			settingsLayout.setOnClickListener( this );
			helpLayout.setOnClickListener( this );
			logoutButton.setOnClickListener( this );

			if( isPinSet ) {
				setPinText.setText( getString( R.string.reset_pin ) );
			} else {
				setPinText.setText( getString( R.string.set_new_pin ) );
			}
		} catch( Exception e ) {
			e.printStackTrace();
			showError( getString( R.string.oh_snap ) ,
					getString( R.string.something_went_wrong ) , R.drawable.ic_error_ohh_snap , null );
		}
	}

	/**
	 * Hides every account-specific section but keeps settings and help clickable. This login entry
	 * passes show_skip false, while the post-logout login screen in finishLogout passes true.
	 */
	private void showLoggedOutView() {
		notLoggedInCard.setVisibility( View.VISIBLE );
		accountDetailsCard.setVisibility( View.GONE );
		accountDetailsText.setVisibility( View.GONE );
		accountTransactionsCard.setVisibility( View.GONE );
		familyMembersText.setVisibility( View.GONE );
		memberProfilesCard.setVisibility( View.GONE );
		setPinLayout.setVisibility( View.GONE );
		logoutButton.setVisibility( View.GONE );
		cancellationExceededCard.setVisibility( View.GONE );
		upgradeCard.setVisibility( View.GONE );

		settingsLayout.setOnClickListener( this );
		helpLayout.setOnClickListener( this );

		loginButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent loginIntent = new Intent( activity , LoginActivityV2.class );
				loginIntent.putExtra( "show_skip" , false );
				startActivity( loginIntent );
				FenritecApplication.getInstance().getAnalyticsTracker().trackLoginClicked();
			}
		} );
	}

	/**
	 * Ids reach here only from views registered with this in the show methods. A GONE view cannot
	 * be tapped, so the logged-out state effectively reaches only settings and help.
	 */
	@Override
	public void onClick( View view ) {
		switch( view.getId() ) {
			case R.id.layout_settings:
				startActivity( new Intent( activity , SettingsActivity.class ) );
				break;
			case R.id.cardview_cancellation_exceeded:
				launchCancellationUpgrade();
				FenritecApplication.getInstance().getAnalyticsTracker().trackCancellationLimitClicked();
				break;
			case R.id.cardview_upgrade:
				launchUpgradeFromAccount();
				FenritecApplication.getInstance().getAnalyticsTracker().trackUpgradeClicked( UserStore.getUserTier( preferences )
						.getName() );
				break;

			// The fragment to host is given to FragmentLauncherActivity through a static setter
			// rather than through the intent. It is set before the launch.
			case R.id.layout_payments: {
				Intent paymentIntent = new Intent( activity , FragmentLauncherActivity.class );
				FragmentLauncherActivity
						.setFragmentClassName( PaymentTransactionsFragment.class.getName() );
				startActivityForResult( paymentIntent , FragmentLauncherActivity.REQUEST_CODE_PAYMENTS );
			}
			break;

			// isSetNewPin is always true, and isResetPin mirrors isPinSet. The mobile number falls
			// back to an empty string when none is stored. This is not started for a result;
			// onResume's refresh picks up the new PIN state.
			case R.id.layout_set_pin:
				Intent intent = new Intent( activity , SetPinActivity.class );
				intent.putExtra( "isSetNewPin" , true );
				if( isPinSet ) {
					intent.putExtra( "isResetPin" , true );
				} else {
					intent.putExtra( "isResetPin" , false );
				}
				intent.putExtra( "mobile" , preferences.getString( "com.fenritec.user.data.user.mobile" ,
						"" ) );
				startActivity( intent );
				break;

			// A new helper is created on each tap and initialized only if it is not yet, before
			// the FAQ list opens.
			case R.id.layout_help: {
				FreshchatHelper helper = new FreshchatHelper( activity );
				if( !helper.isInitialized() ) {
					helper.init();
				}
				helper.showAllFaqs();
			}
			break;

			// Only shows the confirm dialog; the answer is handled by logoutListener.
			case R.id.btn_logout:
				DialogUtils.showAlertDialog( activity , null ,
						activity.getString( R.string.want_to_logout ) ,
						activity.getString( R.string.label_yes ) ,
						activity.getString( R.string.label_no ) , null , logoutListener , true );
				break;

			// screen_type 1 opens the add form, while family-member rows open the same activity
			// with 2 to edit. An OK result makes onActivityResult refetch the member list.
			case R.id.layout_add_person:
				Intent addIntent = new Intent( getActivity() , AddProfileMemberActivityV2.class );
				addIntent.putExtra( "screen_type" , 1 );
				startActivityForResult( addIntent , AddProfileMemberActivityV2.REQUEST_CODE_ADD_PROFILE_MEMBER );
				break;

			case R.id.layout_prescriptions:
				startActivityForResult( new Intent( activity , ViewAllPrescriptionsActivity.class )
						, ViewAllPrescriptionsActivity.REQUEST_CODE_CAMERA_RESULT );
				FenritecApplication.getInstance().getAnalyticsTracker().trackPrescriptionsOpened();
				break;

			// Hands the stored User to the hosted edit fragment through a static setter. An OK
			// result under REQUEST_CODE_PROFILE rebinds details and rows.
			case R.id.cardview_account_details:
				Intent i = new Intent( activity , FragmentLauncherActivity.class );
				FragmentLauncherActivity
						.setFragmentClassName( ProfileEditFragment.class.getName() );
				FragmentLauncherActivity.setFragmentArgument( UserStore.getUser( preferences ) );
				startActivityForResult( i , FragmentLauncherActivity.REQUEST_CODE_PROFILE );
				break;
		}
	}

	/**
	 * Opens the same pricing screen as launchCancellationUpgrade with the same key_type; only the
	 * feature identifier differs. Both results arrive under
	 * FreemiumPricingActivityV2.REQUEST_CODE.
	 */
	private void launchUpgradeFromAccount() {
		Intent intent = new Intent( activity , FreemiumPricingActivityV2.class );
		intent.putExtra( "key_type" , 100 );
		intent.putExtra( "feature_identifier" , "Account" );
		startActivityForResult( intent , FreemiumPricingActivityV2.REQUEST_CODE );
	}

	private void launchCancellationUpgrade() {
		Intent intent = new Intent( activity , FreemiumPricingActivityV2.class );
		intent.putExtra( "key_type" , 100 );
		intent.putExtra( "feature_identifier" , "CANCELLATION_LIMIT_FEATURE" );
		startActivityForResult( intent , FreemiumPricingActivityV2.REQUEST_CODE );
	}

	/**
	 * Recreating the host activity rebuilds every screen in it, so the new tier and promotion
	 * state are read again.
	 */
	public void onUpgradeSuccess() {
		Logger.logDebug( "upgrade success" );
		getActivity().recreate();
	}

	public void onUpgradeFailed() {
		Logger.logDebug( "upgrade failed" );
	}

	/**
	 * Reads the User from preferences on each call, so it shows whatever ProfileEditFragment last
	 * saved.
	 */
	private void bindUserDetails() {
		User user = UserStore.getUser( preferences );

		nameText.setText( user.getUserName() );
		phoneText.setText( user.getUserMobile() );
		emailText.setText( user.getUserEmail() );
	}


	/**
	 * Rebuilds the member rows from scratch: it removes the old views, then adds one 48dp row per
	 * stored group member with a non-empty name. The list is typed Object so a row can carry
	 * either a User or a ProfileMember, and the row's tag keeps that object for the click handler.
	 */
	private void populateProfiles() {

		profilesLayout.removeAllViews();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup
				.LayoutParams.MATCH_PARENT , AppUtils.dpToPx( 48 , getActivity() ) );

		List<Object> allProfileMembers = new ArrayList<>();
		ArrayList<ProfileMember> groupMembers = UserStore.getGroupMembers( preferences );
		if( null != groupMembers && groupMembers.size() > 0 ) {
			allProfileMembers.addAll( groupMembers );
		}

		for( Object object : allProfileMembers ) {

			String name = null;
			if( object instanceof User ) {
				name = ( (User) object ).getUserName();
			} else if( object instanceof ProfileMember ) {
				name = ( (ProfileMember) object ).getName();
			}

			if( TextUtils.isEmpty( name ) ) {
				continue;
			}
			// Inflated with no parent, so the size comes from the params given to addView below.
			View profileMemberView = inflater.inflate( R.layout.profile_member_item_v2 , null );
			TextView nameText = (TextView) profileMemberView.findViewById( R.id.tv_profilename );
			nameText.setText( name );
			profileMemberView.setTag( object );
			profileMemberView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Object object = v.getTag();
					// Only ProfileMember rows open the editor. The member is passed as JSON with
					// screen_type 2, and the result comes back under the same add-member request
					// code.
					if( object instanceof ProfileMember ) {
						Intent editIntent = new Intent( getActivity() , AddProfileMemberActivityV2.class );
						editIntent.putExtra( "screen_type" , 2 );
						editIntent.putExtra( "com.fenritec.user.data.user.group_members" , new Gson()
								.toJson( object ) );
						startActivityForResult( editIntent , AddProfileMemberActivityV2.REQUEST_CODE_ADD_PROFILE_MEMBER );
					}
				}
			} );
			profilesLayout.addView( profileMemberView , params );
		}
	}

	/**
	 * Sends the stored user id (0 if missing), the device type and the push registration id to
	 * unregister the device. Success goes to finishLogout. Failure hides the dialog and shows a
	 * toast, leaving the user logged in. The isAdded checks stop the callbacks from touching a
	 * fragment that has been detached in the meantime.
	 */
	public void logout() {
		PreferenceHelper prefs = new PreferenceHelper( activity );
		try {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty( "userId" , prefs.getInt( "com.fenritec.user.data.user.user_id" , 0 ) );
			jsonObject.addProperty( "deviceType" , "android" );
			jsonObject.addProperty( "registrationId" , prefs
					.getString( "com.fenritec.user.data.user.push_registration_id" , "" ) );
			ApiFactory.createDefaultService().unregisterUserDevice( jsonObject , new Callback() {
				@Override
				public void success( Object o , Response response ) {
					onLogoutResponse( (BaseVo) o , response );
				}

				public void onLogoutResponse( BaseVo status , Response response ) {
					if( !isAdded() ) return;

					DialogUtils.hideProgressDialog();
					finishLogout();
				}

				@Override
				public void failure( RetrofitError error ) {
					if( !isAdded() ) return;

					DialogUtils.hideProgressDialog();
					DialogUtils.showToast( getActivity() , getString( R.string.unable_to_log_out ) );

				}
			} );
		} catch( Exception | Error e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles the answer to the logout dialog opened from the btn_logout case.
	 */
	DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialogInterface , int which ) {
			// Only the positive button logs out; the "No" button and dismissal do nothing.
			if( which == DialogInterface.BUTTON_POSITIVE ) {
				// Shown before the request starts and hidden in either callback of logout.
				DialogUtils.showProgressDialog( getActivity() , null ,
						getString( R.string.please_wait ) , false );
				logout();
				FenritecApplication.getInstance().getAnalyticsTracker().trackLogoutConfirmed();
			}
		}
	};

	/**
	 * The push registration id is read from preferences before clearStore runs; after clearStore
	 * it would no longer be read from the cleared store. The host activity is finished, and login
	 * starts in a new, cleared task with show_skip true, so back cannot return to the account
	 * screen.
	 */
	private void finishLogout() {
		Freshchat.resetUser( activity );

		FenritecApplication.getInstance().getAnalyticsTracker().
				updatePushRegistration( preferences.getString( "com.fenritec.user.data.user.push_registration_id" , "" ) , false );
		UserStore.clearStore( getActivity() , preferences );

		getActivity().finish();
		Intent loginIntent = new Intent( getActivity() , LoginActivityV2.class );
		loginIntent.putExtra( "show_skip" , true );
		loginIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		startActivity( loginIntent );
	}

	/**
	 * Any result other than RESULT_OK is ignored. The pricing or payment check below is a separate
	 * if, so it runs independently of the profile and member branches.
	 */
	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent data ) {
		Logger.logDebug( "onActivityResult of AccountFragment" );
		super.onActivityResult( requestCode , resultCode , data );
		if( resultCode != Activity.RESULT_OK ) {
			return;
		}

		if( requestCode == FragmentLauncherActivity.REQUEST_CODE_PROFILE ) {
			populateProfiles();
			bindUserDetails();
		} else if( requestCode == AddProfileMemberActivityV2.REQUEST_CODE_ADD_PROFILE_MEMBER ) {
			// When offline nothing is fetched, and the cached member rows stay as they were.
			if( NetworkUtils.isNetworkAvailable( getContext() ) ) {
				DialogUtils.showProgressDialog( getActivity() , null ,
						getString( R.string.please_wait ) , false );
				HashMap<String , Object> serverParams = new HashMap<>();
				serverParams.put( "userId" , preferences
						.getInt( "com.fenritec.user.data.user.user_id" , 0 ) );
				ApiFactory.createDefaultService().getGroupMembers( serverParams ,
						new Callback() {
							@Override
							public void success( Object o , Response response ) {
								onGroupMembersResponse( (BaseVo<ArrayList<ProfileMember>>) o ,
										response );
							}

							public void onGroupMembersResponse( BaseVo<ArrayList<ProfileMember>>
																		baseResponse , Response
																		response ) {

								if( !isAdded() ) return;

								DialogUtils.hideProgressDialog();
								if( !baseResponse.getSuccess() ) {
									// Error code 352 (no members left) clears the cached members and
									// their rows. Any other error keeps them unchanged.
									if( 352 == baseResponse.getError().getCode() ) {
										UserStore.clearGroupMembers( preferences );
										populateProfiles();
									}
									return;
								}
								// On success the status field holds the member list. It is saved
								// first and then redrawn, because populateProfiles reads from the
								// store.
								UserStore.saveGroupMembers( preferences , baseResponse.getStatus() );
								populateProfiles();
							}

							@Override
							public void failure( RetrofitError error ) {
								if( !isAdded() ) return;

								// On a network failure the cached members and rows are left
								// unchanged.
								DialogUtils.hideProgressDialog();
							}
						} );
			}
		}

		// Only the presence of a success or failed key is checked, with success taking precedence.
		// Extras with neither key, or no data at all, do nothing.
		if( requestCode == FreemiumPricingActivityV2.REQUEST_CODE ||
				requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS ) {
			if( data != null ) {
				Bundle extras = data.getExtras();
				if( extras != null && extras.containsKey( "success" ) ) {
					Logger.logDebug( "payment success" );
					onUpgradeSuccess();
				} else if( extras != null && extras.containsKey( "failed" ) ) {
					Logger.logDebug( "payment failed" );
					onUpgradeFailed();
				}
			}
		}
	}
}
