/*
 * Lets the user suggest a business or a place to the service. onCreate reads "refer_type" from the
 * intent, and that value picks the title and whether the address field and place details are
 * shown. With no type the screen shows an error toast and finishes. The update button validates
 * the name and the optional phone, builds a JSON body with the stored user id and sends it with
 * suggestPlace. A successful reply closes the screen; an unsuccessful reply or a failed request
 * shows an error toast. onActivityResult handles results with request code 111 and finishes when
 * "login_success" is missing.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.vo.BaseVo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReferFenritecActivity extends BaseActivity {

    private EditText businessNameEdit;
    private EditText mobileEdit;
    private EditText addressEdit;
    private Button updateButton;
    private TextView placeDetailsText;

    /**
     * Set from the "refer_type" extra. Only "refer_business" and "refer_place" change the screen,
     * and the click handler calls equals on it.
     */
    private String referType;

    private void initViews() {
        businessNameEdit = (EditText) findViewById(R.id.edit_text_business_name);
        mobileEdit = (EditText) findViewById(R.id.edit_text_mobile);
        addressEdit = (EditText) findViewById(R.id.edit_text_address);
        updateButton = (Button) findViewById(R.id.button_update);
        placeDetailsText = (TextView) findViewById(R.id.tv_place_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_refer_fenritec, true);

        initViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("refer_type")) {
                referType = extras.getString("refer_type");
                Logger.logDebug("type: " + referType);
            }
        }

        // Any other non-null value leaves the title and field visibility as the layout defines
        // them.
        if (referType != null) {
            switch (referType) {
                case "refer_business":
                    setTitle(R.string.suggest_business);
                    placeDetailsText.setVisibility(View.GONE);
                    addressEdit.setVisibility(View.GONE);
                    break;

                case "refer_place":
                    setTitle(getString(R.string.suggest_to));
                    placeDetailsText.setVisibility(View.VISIBLE);
                    addressEdit.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // finish() does not stop onCreate, so the click listener and analytics call below
            // still run.
            DialogUtils.showToast(context, getString(R.string.error_unknown));
            finish();
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure. The name must have at
                // least 3 characters after trimming, and a phone number, when entered, at least 6;
                // for example, a name of "Ab" fails with the second message.
                if (TextUtils.isEmpty(businessNameEdit.getText().toString().trim())) {
                    businessNameEdit.setError("Please enter name");
                    return;
                } else if (businessNameEdit.getText().toString().trim().length() < 3) {
                    businessNameEdit.setError("Please enter valid name");
                    return;
                } else if (!mobileEdit.getText().toString().trim().isEmpty() &&
                        mobileEdit.getText().toString().trim().length() < 6) {
                    mobileEdit.setError("Please enter valid phone number");
                    return;
                }

                JsonObject params = new JsonObject();
                // The user id comes from preferences and is 0 when none is stored.
                params.addProperty("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));
                params.addProperty("info", businessNameEdit.getText().toString().trim());
                // contact is added only when a phone number was entered.
                if (!TextUtils.isEmpty(mobileEdit.getText().toString().trim())) {
                    params.addProperty("contact", mobileEdit.getText().toString().trim());
                }

                // otherInfo is sent only for refer_place with non-empty address text. Only that
                // type shows the address field.
                if (referType.equals("refer_place") && !TextUtils.isEmpty(addressEdit.getText().toString().trim())) {
                    params.addProperty("otherInfo", addressEdit.getText().toString().trim());
                }
                // A success reply shows a confirmation and closes the screen. An unsuccessful
                // reply or a network failure keeps the form open with a generic error toast.
                ApiFactory.createDefaultService().suggestPlace(params, new Callback<BaseVo>() {
                    @Override
                    public void success(BaseVo baseVo, Response response) {
                        if(baseVo.getSuccess()){
                            DialogUtils.showToast(context, getString(R.string.suggest_success_msg));
                            finish();
                        }
                        else{
                            DialogUtils.showToast(context, getString(R.string.error_unknown));
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtils.showToast(context, getString(R.string.error_unknown));
                    }
                });
            }
        });

        // The screen view is reported to the analytics tracker each time the activity is created.
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Refer Fenritec Screen", getClass().getSimpleName());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("ssss");
        // Only request code 111 is handled. A result with no data, no extras or no "login_success"
        // key shows a failure toast and closes the screen.
        if (requestCode == 111) {
            Logger.logDebug("return from login activity");
            if (data == null || data.getExtras() == null ||
                    !data.getExtras().containsKey("login_success")) {
                DialogUtils.showToast(context, getString(R.string.login_failed));
                finish();
            } else {
                DialogUtils.showToast(context, getString(R.string.login_success));
            }
        }
    }
}
