/*
 * Runs one form with two modes, chosen by the "screen_type" extra: 1 adds a new profile member, 2
 * edits or deletes an existing one and can verify its mobile number by OTP. onCreate reads the
 * mode and a Gson-encoded member from the intent, loads the user from the session, and calls
 * setupScreen to fill the fields and wire the buttons. Add and save send JSON to the API. If the
 * reply's status has otpEnabled 1, the form switches to OTP entry and the verify button calls
 * verifyMember or verifyExistingMember; otherwise the screen finishes with RESULT_OK.
 * lockInputs/unlockInputs and showAddForm/showOtpInput are the shared toggles every flow uses to
 * move between editable, locked, form and OTP states.
 */
package com.fenritec.user.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.AddProfileMemberResponse;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddProfileMemberActivityV2 extends BaseActivity {
  /**
   * Request code passed to requestPermissions when asking for the contacts permission, so the
   * permission result can be told apart from other requests.
   */
  private final int permissionRequestCode = 34567;
  /**
   * Written by validateInput and read right after it by the add button handler; it only reflects
   * the field contents at the moment of that last call.
   */
  boolean inputValid;
  private Button addButton;
  private TextView addFromContactsView;
  private EditText nameField;
  private EditText mobileField;
  private TextView enterOtpView;
  private TextView otpOnCallView;
  private Button verifyButton;
  private EditText otpField;
  private User user;
  private ProfileMember member;
  /**
   * 1 is add mode and 2 is update mode. If the extra is missing it stays 0: no switch branch
   * matches, so no title is set and the add and verify buttons do nothing.
   */
  private int screenType;
  private TextView notVerifiedView;
  /**
   * Static and assigned once when the class loads, so every caller that starts this screen for a
   * result sees the same code for the life of the process.
   */
  public static final int REQUEST_CODE_ADD_PROFILE_MEMBER = FenritecApplication.nextRequestCode();

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setupLayout( R.layout.activity_add_profile_member_v2, true );
    // Views must be bound before setupScreen, which reads and wires them straight away.
    bindViews();
    Bundle extras = getIntent().getExtras();
    if( extras != null ) {
      if( extras.containsKey( "screen_type" ) ) {
        screenType = extras.getInt( "screen_type" );
        Logger.logDebug( "mScreenType: " + screenType );
      }
      // The member arrives as a JSON string and is rebuilt with Gson. Update mode calls member
      // methods in setupScreen and in the menu handlers, so that mode depends on this extra being
      // present.
      if( extras.containsKey( "com.fenritec.user.data.user.group_members" ) ) {
        Gson gson = new Gson();
        member = gson.fromJson( extras.getString( "com.fenritec.user.data.user.group_members" ), ProfileMember.class );
      }
    }
    // If no user is stored, addMember and saveMember return without sending anything.
    user = UserStore.getUser( session );
    setupScreen();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mode 0 reports no screen view.
    if( screenType == 1 ) {
      FenritecApplication.getInstance().getAnalyticsTracker().trackScreen( this, "Add Member Screen", this.getClass().getSimpleName() );
    } else if( screenType == 2 ) {
      FenritecApplication.getInstance().getAnalyticsTracker().trackScreen( this, "Update Member Screen", this.getClass().getSimpleName() );
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    getMenuInflater().inflate( R.menu.menu_update_member, menu );
    MenuItem deleteMenuItem = menu.findItem( R.id.action_delete );
    MenuItem editMenuItem = menu.findItem( R.id.action_edit );
    // Add mode has no existing member to delete or edit, so both items are hidden; in update mode
    // both stay visible.
    if( screenType == 1 ) {
      deleteMenuItem.setVisible( false );
      editMenuItem.setVisible( false );
    }
    return true;

  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    int id = item.getItemId();
    switch( id ) {
      case R.id.action_delete:
        // Deleting goes through the same update endpoint as saving, with status 0 and the current
        // field text.
        saveMember( user, member.getGroupId(), true );
        return true;
      case R.id.action_edit:
        // Editing re-enables the name and mobile fields but keeps the contacts link hidden, so an
        // existing member is changed only by typing. The edit item then hides itself because the
        // fields are already unlocked.
        unlockInputs();
        addFromContactsView.setVisibility( View.INVISIBLE );
        item.setVisible( false );
        return true;
    }
    return super.onOptionsItemSelected( item );
  }

  private void bindViews() {
    progressBar = findViewById( R.id.rel_lay_progress_bar );
    emptyView = findViewById( R.id.rel_lay_empty_view );
    addFromContactsView = (TextView) findViewById( R.id.tv_add_from_contacts );
    addButton = (Button) findViewById( R.id.btn_add );
    nameField = (EditText) findViewById( R.id.et_name );
    mobileField = (EditText) findViewById( R.id.et_mobile );
    enterOtpView = (TextView) findViewById( R.id.tv_enterotp );
    otpOnCallView = (TextView) findViewById( R.id.tv_otp_on_call );
    verifyButton = (Button) findViewById( R.id.btn_verify );
    otpField = (EditText) findViewById( R.id.et_otp );
    notVerifiedView = (TextView) findViewById( R.id.tv_not_verified );
  }

  private void setupScreen() {
    // Any exception while filling or wiring the views, such as update mode without a member extra,
    // replaces the form with the generic error view.
    try {
      switch( screenType ) {
        case 1:
          setTitle( getString( R.string.add_member ) );
          notVerifiedView.setVisibility( View.GONE );
          break;
        case 2:
          setTitle( getString( R.string.update_member ) );
          nameField.setText( member.getName() );
          mobileField.setText( member.getMobile() );
          addButton.setText( R.string.label_update );
          // In update mode the fields start locked and are only opened by the Edit menu item.
          lockInputs();
          // A verified value of 0 shows the not-verified link, whose tap asks the server to send
          // an SMS OTP for the shown number.
          if( member.getVerified() == 0 ) {
            notVerifiedView.setVisibility( View.VISIBLE );
          } else {
            notVerifiedView.setVisibility( View.GONE );
          }
          break;
      }
      nameField.addTextChangedListener( new TextFieldWatcher( nameField ) );
      mobileField.addTextChangedListener( new TextFieldWatcher( mobileField ) );

      addFromContactsView.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          // Without the contacts permission this only asks for it and returns; the picker opens on
          // a later tap made while the permission is granted.
          if( ActivityCompat.checkSelfPermission( activity, Manifest.permission.READ_CONTACTS )
              != PackageManager.PERMISSION_GRANTED ) {
            requestPermission( AddProfileMemberActivityV2.this, Manifest.permission.READ_CONTACTS,
                activity.getString( R.string.need_contacts_permission ) );
            return;
          }
          Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
          // The request code 1235 must match the check in onActivityResult, or the picked contact
          // is ignored.
          startActivityForResult( intent, 1235 );
        }
      } );

      addButton.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          // Inputs are locked before validating; validateInput enables the two fields again when
          // it fails so the user can correct them.
          lockInputs();
          switch( screenType ) {
            case 1:
              validateInput();
              if( inputValid ) {
                addMember( user );
              }
              break;
            case 2:
              validateInput();
              if( inputValid ) {
                saveMember( user, member.getGroupId(), false );
              }
              break;
          }
        }
      } );
      otpOnCallView.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          // Passes 0 for isSmsOtp, which requestOtp follows with the "attempting to call" toast;
          // the not-verified link passes 1 for SMS.
          requestOtp( mobileField.getText().toString(), 0 );
        }
      } );

      notVerifiedView.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          lockInputs();
          requestOtp( mobileField.getText().toString(), 1 );
        }
      } );

      verifyButton.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          // An empty OTP field makes the tap do nothing, without a message.
          if( TextUtils.isEmpty( otpField.getText().toString() ) ) {
            return;
          }
          switch( screenType ) {
            case 1:
              verifyMember();
              break;
            case 2:
              verifyExistingMember( member.getGroupId() );
              break;
          }
        }
      } );
      // Starts with the add or update button shown and every OTP control hidden.
      showAddForm();
    } catch( Exception e ) {
      e.printStackTrace();
      showError( getString( R.string.oh_snap ), getString( R.string.something_went_wrong ), R.drawable.ic_error_ohh_snap, null );
    }
  }

  /**
   * The trimmed name must have at least 3 characters and the mobile field must be empty or exactly
   * 10 characters long. For example "Al" fails on the name, "Alice" with a 9-digit number fails on
   * the mobile, and "Alice" with an empty mobile passes. On failure the error is set on the
   * offending field and both fields are enabled again.
   */
  private void validateInput() {
    if( nameField.getText().toString().trim().length() < 3 ) {
      nameField.setError( getString( R.string.error_name ) );
      nameField.setEnabled( true );
      mobileField.setEnabled( true );
      inputValid = false;
    } else {
      inputValid = true;
      // The mobile length here is the raw length, including any spaces; the name was already
      // checked trimmed above.
      if( ( mobileField.length() == 0 || mobileField.length() == 10 ) && nameField.getEditableText().length() >= 3 ) {
        inputValid = true;
      } else {
        mobileField.setError( getString( R.string.please_enter_mobile ) );
        nameField.setEnabled( true );
        mobileField.setEnabled( true );
        inputValid = false;
      }
    }
  }


  /**
   * INVISIBLE rather than GONE keeps the contacts link's space in the layout, so the form does not
   * shift while locked.
   */
  private void lockInputs() {
    addFromContactsView.setVisibility( View.INVISIBLE );
    nameField.setEnabled( false );
    mobileField.setEnabled( false );
  }

  private void unlockInputs() {
    addFromContactsView.setVisibility( View.VISIBLE );
    nameField.setEnabled( true );
    mobileField.setEnabled( true );
  }

  /**
   * The opposite of showAddForm: the add button gives way to the OTP prompt, field, call link and
   * verify button.
   */
  private void showOtpInput() {
    addButton.setVisibility( View.GONE );
    enterOtpView.setVisibility( View.VISIBLE );
    otpField.setVisibility( View.VISIBLE );
    otpOnCallView.setVisibility( View.VISIBLE );
    verifyButton.setVisibility( View.VISIBLE );
  }

  private void showAddForm() {
    addButton.setVisibility( View.VISIBLE );
    enterOtpView.setVisibility( View.GONE );
    otpField.setVisibility( View.GONE );
    otpOnCallView.setVisibility( View.GONE );
    verifyButton.setVisibility( View.GONE );
  }

  /**
   * Shows a blocking progress dialog, then asks the server to send an OTP to the given number, as
   * SMS when isSmsOtp is 1 and otherwise by the call path. On success the not-verified link is
   * hidden and OTP entry is shown, with a toast that depends on isSmsOtp. A server-side error
   * shows an alert and leaves the screen as it was. A network failure is handed to ErrorHelper.
   * The progress dialog is hidden on every path.
   */
  private void requestOtp( String mMobileNum, final int isSmsOtp ) {
    DialogUtils.showProgressDialog( activity, null, getString( R.string.please_wait ), false );
    JsonObject jobject = new JsonObject();
    jobject.addProperty( "mobile", mMobileNum );
    jobject.addProperty( "isSmsOtp", isSmsOtp );
    ApiFactory.createDefaultService().generateOtp( jobject, new Callback<BaseVo>() {
      @Override
      public void success( BaseVo baseVo, Response response ) {
        handleResponse( baseVo, response );
      }

      public void handleResponse( BaseVo baseVo, Response response ) {
        DialogUtils.hideProgressDialog();
        if( !baseVo.getSuccess() ) {
          DialogUtils.showAlertDialog( activity, null, ErrorResponse.getErrorMessage( baseVo.getError(), activity ), activity.getString( R.string.label_ok ),
              null, null, null, true );
          return;
        }
        notVerifiedView.setVisibility( View.GONE );
        showOtpInput();
        if( isSmsOtp == 1 ) {        // If otp is sms

          DialogUtils.showToast ( AddProfileMemberActivityV2.this, getString( R.string.enter_otp_msg ) );
        } else {
          DialogUtils.showToast ( AddProfileMemberActivityV2.this, getString( R.string.attempting_to_call ) );
        }

      }

      @Override
      public void failure( RetrofitError error ) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError( activity, error );
      }
    } );
  }

  /**
   * Returns before any request if the user or its id is missing, so no progress dialog is left
   * open.
   */
  private void addMember( User mUser ) {
    if( mUser == null || mUser.getUserId() == null ) {
      return;
    }

    AppUtils.hideKeyboard( this, nameField );
    DialogUtils.showProgressDialog( this, null, getString( R.string.please_wait ), false );
    JsonObject jobject = new JsonObject();
    jobject.addProperty( "name", nameField.getText().toString().trim() );
    jobject.addProperty( "mobile", mobileField.getText().toString().trim() );
    jobject.addProperty( "userId", mUser.getUserId() );
    // Add always sends status 1, the same value saveMember sends for a plain update; only delete
    // sends 0.
    jobject.addProperty( "status", 1 );
    ApiFactory.createDefaultService().addGroupMember( jobject, new Callback<BaseVo<AddProfileMemberResponse>>() {
      @Override
      public void success( BaseVo<AddProfileMemberResponse> baseVo, Response response ) {
        handleResponse( baseVo, response );
      }

      public void handleResponse( BaseVo<AddProfileMemberResponse> baseVo, Response response ) {
        DialogUtils.hideProgressDialog();
        if( !baseVo.getSuccess() ) {
          DialogUtils.showAlertDialog( activity, null, ErrorResponse.getErrorMessage( baseVo.getError(), activity ), activity.getString( R.string.label_ok ),
              null, null, null, true );
          unlockInputs();
          showAddForm();
          return;
        }
        FenritecApplication.getInstance().getAnalyticsTracker().trackMemberAdded();
        // When the reply asks for OTP, the screen stays open for verification, but RESULT_OK is
        // already set. If the user backs out now, the caller still learns a member was added.
        if( baseVo.getStatus() != null && baseVo.getStatus().getOtpEnabled() == 1 ) {
          DialogUtils.showToast ( activity, getString( R.string.enter_otp_or_detect ) );
          lockInputs();
          showOtpInput();
          Intent resultIntent = new Intent();
          setResult( RESULT_OK, resultIntent );
        } else {
          // Without OTP the add is complete, so the screen closes with RESULT_OK.
          lockInputs();
          showAddForm();
          DialogUtils.showToast ( activity, getString( R.string.member_added_successfully ) );
          finishWithResult();
        }
      }

      @Override
      public void failure( RetrofitError error ) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError( activity, error );
        unlockInputs();
        showAddForm();
      }
    } );
  }

  /**
   * isDelete picks status 0 or 1, the analytics event and the success toast. Otherwise it follows
   * the addMember flow, but posts to the update endpoint for the given group id, including the
   * same OTP branch and the same recovery of the editable form on errors.
   */
  private void saveMember( User mUser, Integer mGroupId, final boolean isDelete ) {
    if( mUser == null || mUser.getUserId() == null ) {
      return;
    }

    AppUtils.hideKeyboard( this, nameField );
    DialogUtils.showProgressDialog( this, null, getString( R.string.please_wait ), false );
    JsonObject jobject = new JsonObject();
    jobject.addProperty( "name", nameField.getText().toString().trim() );
    jobject.addProperty( "mobile", mobileField.getText().toString().trim() );
    jobject.addProperty( "userId", mUser.getUserId() );
    if( isDelete ) {
      jobject.addProperty( "status", 0 );
    } else {
      jobject.addProperty( "status", 1 );
    }

    ApiFactory.createDefaultService().updateGroupMember( mGroupId, jobject, new Callback<BaseVo<AddProfileMemberResponse>>() {
      @Override
      public void success( BaseVo<AddProfileMemberResponse> baseVo, Response response ) {
        handleResponse( baseVo, response );
      }

      public void handleResponse( BaseVo<AddProfileMemberResponse> baseVo, Response response ) {
        DialogUtils.hideProgressDialog();
        if( !baseVo.getSuccess() ) {
          DialogUtils.showAlertDialog( activity, null, ErrorResponse.getErrorMessage( baseVo.getError(), activity ), activity.getString( R.string.label_ok ),
              null, null, null, true );
          unlockInputs();
          showAddForm();
          return;
        }
        if( isDelete ) {
          FenritecApplication.getInstance().getAnalyticsTracker().trackMemberDeleted();
        } else {
          FenritecApplication.getInstance().getAnalyticsTracker().trackMemberUpdated();
        }
        // As in addMember, an OTP-enabled reply keeps the screen open for verification with
        // RESULT_OK already set.
        if( baseVo.getStatus() != null && baseVo.getStatus().getOtpEnabled() == 1 ) {
          DialogUtils.showToast ( activity, getString( R.string.enter_otp_or_detect ) );
          lockInputs();
          showOtpInput();
          Intent resultIntent = new Intent();
          setResult( RESULT_OK, resultIntent );
        } else {
          lockInputs();
          showAddForm();
          if( isDelete ) {
            DialogUtils.showToast ( activity, getString( R.string.member_deleted_successfully ) );
          } else {
            DialogUtils.showToast ( activity, getString( R.string.member_updated_successfully ) );
          }
          finishWithResult();
        }
      }

      @Override
      public void failure( RetrofitError error ) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError( activity, error );
        unlockInputs();
        showAddForm();
      }
    } );
  }

  /**
   * Sends the entered OTP in the "password" property together with the current name, mobile and
   * user id, for the member created by addMember. On success it tracks the verification and closes
   * with RESULT_OK; on a rejected code it stays in OTP entry.
   */
  private void verifyMember() {
    AppUtils.hideKeyboard( this, otpField );
    DialogUtils.showProgressDialog( this, null, getString( R.string.please_wait ), false );
    JsonObject jobject = new JsonObject();
    jobject.addProperty( "name", nameField.getText().toString().trim() );
    jobject.addProperty( "mobile", mobileField.getText().toString().trim() );
    jobject.addProperty( "userId", user.getUserId() );
    jobject.addProperty( "password", otpField.getText().toString().trim() );
    ApiFactory.createDefaultService().verifyGroupMember( jobject, new Callback<BaseVo<ProfileMember>>() {
      @Override
      public void success( BaseVo<ProfileMember> baseVo, Response response ) {
        handleResponse( baseVo, response );
      }

      public void handleResponse( BaseVo<ProfileMember> baseVo, Response response ) {
        DialogUtils.hideProgressDialog();
        if( !baseVo.getSuccess() ) {
          DialogUtils.showAlertDialog( activity, null, ErrorResponse.getErrorMessage( baseVo.getError(), activity ), activity.getString( R.string.label_ok ),
              null, null, null, true );
          // Clears the rejected code so a new one can be typed straight away.
          otpField.setText( "" );
          return;
        }
        FenritecApplication.getInstance().getAnalyticsTracker().trackMemberVerified();
        lockInputs();
        showAddForm();
        DialogUtils.showToast ( activity, getString( R.string.member_added_successfully ) );
        finishWithResult();
      }

      @Override
      public void failure( RetrofitError error ) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError( activity, error );
        // After a network failure the OTP controls are shown again so the same code can be resent.
        showOtpInput();
      }
    } );
  }

  /**
   * Same flow as verifyMember, but posts to the update-verify endpoint for this group id and also
   * sends status as the string "1".
   */
  private void verifyExistingMember( int groupId ) {
    AppUtils.hideKeyboard( this, otpField );
    DialogUtils.showProgressDialog( this, null, getString( R.string.please_wait ), false );
    JsonObject jobject = new JsonObject();
    jobject.addProperty( "name", nameField.getText().toString().trim() );
    jobject.addProperty( "mobile", mobileField.getText().toString().trim() );
    jobject.addProperty( "userId", user.getUserId() );
    jobject.addProperty( "password", otpField.getText().toString().trim() );
    jobject.addProperty( "status", "1" );
    ApiFactory.createDefaultService().verifyUpdateGroupMember( groupId, jobject, new Callback<BaseVo<ProfileMember>>() {
      @Override
      public void success( BaseVo<ProfileMember> baseVo, Response response ) {
        handleResponse( baseVo, response );
      }

      public void handleResponse( BaseVo<ProfileMember> baseVo, Response response ) {
        DialogUtils.hideProgressDialog();
        if( !baseVo.getSuccess() ) {
          DialogUtils.showAlertDialog( activity, null, ErrorResponse.getErrorMessage( baseVo.getError(), activity ), activity.getString( R.string.label_ok ),
              null, null, null, true );
          otpField.setText( "" );
          return;
        }
        FenritecApplication.getInstance().getAnalyticsTracker().trackMemberVerified();
        lockInputs();
        showAddForm();
        DialogUtils.showToast ( activity, getString( R.string.member_updated_successfully ) );
        finishWithResult();
      }

      @Override
      public void failure( RetrofitError error ) {
        DialogUtils.hideProgressDialog();
        ErrorHelper.handleError( activity, error );
        showOtpInput();
      }
    } );
  }

  /**
   * The result intent carries no data; callers only get RESULT_OK.
   */
  private void finishWithResult() {
    Intent resultIntent = new Intent();
    setResult( RESULT_OK, resultIntent );
    finish();
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    // A cancelled pick or any other request code is ignored.
    if( requestCode == 1235 && resultCode == RESULT_OK ) {
      Uri contactUri = data.getData();
      readContact( contactUri );
      // Both fields are empty only if the picked contact had neither a mobile-type number nor a
      // display name, since readContact overwrites both.
      if( TextUtils.isEmpty( nameField.getText().toString() ) && TextUtils.isEmpty( mobileField.getText().toString() ) ) {
        DialogUtils.showToast ( this, getString( R.string.contact_empty ) );
      }
    }
  }

  /**
   * Makes three queries. The first gets the contact id. The second gets that contact's mobile-type
   * numbers. The third reads the display name. If the id or the phone cursor is null, it closes the
   * contact cursor and returns before touching the fields.
   */
  private void readContact( Uri contactUri ) {
    String number = null;
    String name = null;
    String id;
    Cursor cursor = getContentResolver().query( contactUri, new String[] { ContactsContract.Contacts._ID }, null, null, null );
    if( cursor != null ) {
      if( cursor.moveToFirst() ) {
        id = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts._ID ) );
        Logger.logDebug( "Contact ID: " + id );
        if( id == null ) {
          DialogUtils.showToast ( activity, getString( R.string.error_unknown ) );
          cursor.close();
          return;
        }
        // Look up the contact's mobile number
        final Cursor phones =
            getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                    ContactsContract.CommonDataKinds.Phone.NUMBER },
                "contact_id = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[] { id }, null
            );
        if( phones == null ) {
          DialogUtils.showToast ( activity, getString( R.string.error_unknown ) );
          cursor.close();
          return;
        }
        // Only the first mobile-type number is used; a contact with only home or work numbers
        // leaves number null and the mobile field is cleared.
        if( phones.moveToFirst() ) {
          number = DialogUtils.normalizePhoneNumber( phones.getString( phones.getColumnIndex
              ( ContactsContract.CommonDataKinds.Phone.NUMBER ) ) );
          Logger.logDebug( "Contact Phone Number: " + number );
        }
        phones.close(); // Close num inner cursor
      }
      cursor.close();
      // The second query uses a null projection, which returns all columns, so the display name
      // column can be read from the same contact URI.
      cursor = getContentResolver().query( contactUri, null, null, null, null );
      if( cursor != null ) {
        if( cursor.moveToFirst() ) {
          name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
          Logger.logDebug( "Contact Name: " + name );
        }
        cursor.close();
      }
      // Both fields are overwritten even when nothing was found, which replaces any text typed
      // before picking with an empty string.
      mobileField.setText( TextUtils.isEmpty( number ) ? "" : number );
      nameField.setText( TextUtils.isEmpty( name ) ? "" : name );

    } else {
      // If the first query gives no cursor, the fields are left as they were.
      DialogUtils.showToast ( activity, getString( R.string.error_unknown ) );
    }
  }


  /**
   * Does nothing if the permission is already granted. When the system says a rationale should be
   * shown, the message is shown first and the request is sent only after OK; otherwise the request
   * is sent at once. Either way the answer comes back under permissionRequestCode.
   */
  private void requestPermission( final Activity activity, final String permission, final String message ) {
    if( ContextCompat.checkSelfPermission( activity, permission ) != PackageManager.PERMISSION_GRANTED ) {
      if( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) ) {
        AlertDialog alertDialog = new AlertDialog.Builder( activity )
            .setMessage( message )
            .setPositiveButton( activity.getString( R.string.label_ok ), new DialogInterface.OnClickListener() {
              @Override
              public void onClick( DialogInterface dialog, int which ) {
                ActivityCompat.requestPermissions( activity, new String[] { permission }, permissionRequestCode );
              }
            } )
            .create();
        alertDialog.show();
      } else {
        ActivityCompat.requestPermissions( activity, new String[] { permission }, permissionRequestCode );
      }
    }
  }

  /**
   * Keeps the watched view so afterTextChanged can switch on its id; one instance is attached to
   * each of the name and mobile fields.
   */
  private class TextFieldWatcher implements TextWatcher {
    private View view;

    public TextFieldWatcher( View v ) {
      view = v;
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {
    }

    @Override
    public void afterTextChanged( Editable s ) {
      switch( view.getId() ) {
        case R.id.et_name:
          break;
      }
    }
  }
}
