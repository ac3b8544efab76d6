/*
 * Lets the user attach a photographed prescription to one of their tokens and upload it. onCreate
 * reads the photo path and any preset queue, token and number from the intent, then starts a
 * two-step load: live and upcoming tokens by user id, then token history by mobile number. Only
 * when both calls succeed does showPhotoAndTokens compress the photo, display it and wire the
 * token picker. The save menu item then sends the compressed file and the chosen ids as a
 * multipart upload. Load, compression or display failures hide the save item, and a successful
 * upgrade or payment recreates the screen to run the whole chain again.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.UpgradeDialogFragment;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.document.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import image.compress.util.ImageCompressor;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SavePrescriptionActivity extends BaseActivity implements UpgradeDialogFragment.UpgradeListener {

	/**
	 * Set once when the class loads, from the application's counter.
	 */
	public static final int requestCode = FenritecApplication.nextRequestCode();

	private PhotoView photoView;
	private RelativeLayout selectTokenLayout;
	private TextView selectTokenText;
	private LinearLayout tokenListLayout;
	private String photoPath;
	/**
	 * queueId and tokenId stay 0 unless passed as extras or picked in the list; uploadPrescription
	 * omits any id that is still 0.
	 */
	private int queueId;
	private int tokenId;
	/**
	 * Used only for the fixed label when tokenSet is true.
	 */
	private int tokenNumber;
	/**
	 * Becomes true whenever the "token_set" key is present, whatever its value, and then the
	 * picker is never wired.
	 */
	private boolean tokenSet;

	private boolean tokenListExpanded = false;
	/**
	 * The live-token list returned by the first call, extended in place, so the picker shows live,
	 * then upcoming, then history tokens.
	 */
	private List<Token> tokens;
	/**
	 * Null until onCreateOptionsMenu runs, which is why several error paths check it before hiding
	 * it.
	 */
	private MenuItem saveMenuItem;
	/**
	 * Stays null until compression succeeds, and it is the file handed to TypedFile on upload.
	 */
	File compressedPhoto;

	FirebaseRemoteConfig remoteConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_save_prescription, true);
		setTitle(getString(R.string.add_prescription));

		bindViews();

		// Each key is optional; a missing one leaves its field at 0, null or false.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("photo_path")) {
			photoPath = extras.getString("photo_path");
		}
		if (extras.containsKey("queueId")) {
			queueId = extras.getInt("queueId");
		}
		if (extras.containsKey("tokenId")) {
			tokenId = extras.getInt("tokenId");
		}
		if (extras.containsKey("tokenNumber")) {
			tokenNumber = extras.getInt("tokenNumber");
		}
		if (extras.containsKey("token_set")) {
			this.tokenSet = true;
		}

		remoteConfig = FirebaseRemoteConfig.getInstance();

		// Starts the load chain that ends in showPhotoAndTokens.
		loadUserTokens();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Save Prescription Screen", getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_save_prescription, menu);
		// Kept so failure paths can hide save once loading or compression fails.
		saveMenuItem = menu.findItem(R.id.action_save);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Nothing is uploaded until the photo has been compressed, after the tokens load.
		if (item.getItemId() == R.id.action_save && compressedPhoto != null) {
			uploadPrescription();
		}

		// Passed on to the superclass in every case, so items other than save keep their base
		// handling.
		return super.onOptionsItemSelected(item);
	}

	private void bindViews() {
		progressBarLayout = findViewById(R.id.rel_lay_progress_bar);
		emptyViewLayout = findViewById(R.id.rel_lay_empty_view);
		photoView = (PhotoView) findViewById(R.id.img_photo);
		selectTokenLayout = (RelativeLayout) findViewById(R.id.layout_select_token);
		selectTokenText = (TextView) findViewById(R.id.tv_select_token);
		tokenListLayout = (LinearLayout) findViewById(R.id.layout_token_list);
	}

	private void loadUserTokens() {
		showLoading();

		HashMap<String, Object> params = new HashMap<String, Object>();
		// A missing stored id is sent as 0.
		params.put("userId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));

		ApiFactory.createDefaultService().getUserTokens(params, new Callback<BaseVo<TokenList>>() {

			@Override
			public void success(BaseVo<TokenList> baseVo, Response response) {
				hideLoading();

				if (!baseVo.getSuccess()) {
					showErrorView(emptyViewLayout, getString(R.string.error_unknown), ErrorResponse.getErrorMessage(baseVo.getError(), context), R.drawable.ic_error_ohh_snap, null);
					saveMenuItem.setVisible(false);
				} else {
					tokens = baseVo.getStatus().getLiveTokens();
					// Upcoming tokens may be null and are then skipped; live tokens are used
					// without a check.
					if (baseVo.getStatus().getUpcomingTokens() != null) {
						tokens.addAll(baseVo.getStatus().getUpcomingTokens());
					}

					// Shown again because the first callback just hid it, covering the history
					// call.
					showLoading();

					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("mobile", UserStore.getUser(prefs).getUserMobile());

					ApiFactory.createDefaultService().getUserHistory(params, new Callback<BaseVo<ArrayList<Token>>>() {

						@Override
						public void success(BaseVo<ArrayList<Token>> baseVo, Response response) {
							hideLoading();

							if (!baseVo.getSuccess()) {
								showErrorView(emptyViewLayout, getString(R.string.error_unknown), ErrorResponse.getErrorMessage(baseVo.getError(), context), R.drawable.ic_error_ohh_snap, null);
								saveMenuItem.setVisible(false);
							} else {
								// History entries go last; the photo is only compressed and shown
								// after both lists are merged.
								tokens.addAll(baseVo.getStatus());
								showPhotoAndTokens();
							}
						}

						@Override
						public void failure(RetrofitError error) {
							hideLoading();
							showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);

							if (saveMenuItem != null) {
								saveMenuItem.setVisible(false);
							}
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				hideLoading();
				showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);

				if (saveMenuItem != null) {
					saveMenuItem.setVisible(false);
				}
			}
		});
	}

	/**
	 * Writes a JPEG at quality 95 into a "compressed" folder under the app's external pictures
	 * directory; on IOException it shows the error view, hides save and returns null.
	 */
	private File compressPhoto() {
		// Compress the image
		try {
			return new ImageCompressor(context)
					.setQuality(95)
					.setCompressFormat(Bitmap.CompressFormat.JPEG)
					.setDestinationDirectoryPath(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/compressed")
					.compressToFile(new File(photoPath));
		} catch (IOException e) {
			e.printStackTrace();
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);

			saveMenuItem.setVisible(false);

			return null;
		}
	}

	private void showPhotoAndTokens() {
		try {
			// A null result leaves compressedPhoto null, so later save taps upload nothing.
			compressedPhoto = compressPhoto();

			// Show photo
			Glide.with(context)
					.load(compressedPhoto)
					.listener(new RequestListener<Drawable>() {

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							if (e != null) {
								e.printStackTrace();
							}
							showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);

							if (saveMenuItem != null) {
								saveMenuItem.setVisible(false);
							}

							// Returning false lets Glide go on with its normal failure handling
							// after the error view is shown.
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

							// The progress layout is hidden only once the image is ready, not when
							// the token calls finish.
							progressBarLayout.setVisibility(View.GONE);

							return false;
						}
					}).into(photoView);

			// With a preset token the label is fixed, its arrow removed and no click listener set,
			// so the preset ids are what gets uploaded.
			if (this.tokenSet) {
				selectTokenText.setText("TOKEN NO " + this.tokenNumber);

				selectTokenText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				// Show list of tokens to select
				selectTokenLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Collapsing removes the rows; expanding rebuilds them from tokens every
						// time, so nothing is cached between opens.
						if (tokenListExpanded) {
							tokenListLayout.removeAllViews();
							tokenListExpanded = false;
							selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white, 0);
						} else {
							for (final Token token : tokens) {
								// Inflated without attaching so layout params come from the
								// parent; the row is added at the end of the loop.
								View tokenView = LayoutInflater.from(context).inflate(R.layout.item_token_list, tokenListLayout, false);
								((TextView) tokenView.findViewById(R.id.tv_token_number)).setText("TOKEN NO " + token.getTokenNumber());
								((TextView) tokenView.findViewById(R.id.tv_queue_name)).setText(token.getQueueName() + ", ");
								((TextView) tokenView.findViewById(R.id.tv_queue_date)).setText(DateUtils.formatDate(token.getJoinDate() + "T" + token.getJoinTime(), "dd MMM yyyy"));
								((RelativeLayout) tokenView.findViewById(R.id.layout_token_item)).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Picking a row replaces both ids read by
										// uploadPrescription, then collapses the list like the
										// header click does.
										queueId = token.getQueueId();
										tokenId = token.getTokenId();
										selectTokenText.setText("TOKEN NO " + token.getTokenNumber());
										tokenListLayout.removeAllViews();
										tokenListExpanded = false;
										selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white, 0);
									}
								});
								tokenListLayout.addView(tokenView);
							}

							tokenListExpanded = true;
							selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white, 0);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);

			if (saveMenuItem != null) {
				saveMenuItem.setVisible(false);
			}
		}
	}

	private void uploadPrescription() {
		DialogUtils.showProgressDialog(context, null, getString(R.string.uploading_please_wait), false);

		Map<String, Object> params = new HashMap<>();
		// Example: queueId 12 picked and tokenId 0 sends userId, queueId 12 and comment, with no
		// tokenId key.
		params.put("userId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
		if (queueId != 0) {
			params.put("queueId", queueId);
		}
		if (tokenId != 0) {
			params.put("tokenId", tokenId);
		}
		// The comment key is always present with a null value.
		params.put("comment", null);
		TypedFile typedFile = new TypedFile("multipart/form-data", compressedPhoto);
		ApiFactory.createService("multipart/form-data", 300).uploadDocument(params, typedFile, new Callback<BaseVo<Document>>() {

			@Override
			public void success(BaseVo<Document> baseVo, Response response) {

				DialogUtils.hideProgressDialog();

				if (!baseVo.getSuccess()) {
					// Codes 403 and 389 are handled alike: the "is_soft_launch" remote flag
					// chooses between a plain alert and the upgrade dialog; other errors show the
					// server message.
					if (baseVo.getError().getCode() == 403) {
						if (remoteConfig.getBoolean("is_soft_launch")) {
							DialogUtils.showAlertDialog(context, null, "You have reached the max limit of prescriptions", context.getString(R.string.label_ok), null, null, null, true);
						} else {
							showUpgradeDialog();
						}
					} else if (baseVo.getError().getCode() == 389) {
						if (remoteConfig.getBoolean("is_soft_launch")) {
							DialogUtils.showAlertDialog(context, null, "You have reached the max limit of prescriptions", context.getString(R.string.label_ok), null, null, null, true);
						} else {
							showUpgradeDialog();
						}
					} else {
						DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(baseVo.getError(), context), context.getString(R.string.label_ok), null, null, null, true);
					}
				} else {
					// On success a second dialog stays up for 5000 ms before the queue is marked
					// uploaded in analytics and the screen finishes with RESULT_OK.
					DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							FenritecApplication.getInstance().getAnalyticsTracker().markQueueUploaded(queueId);
							DialogUtils.showToast(context, getString(R.string.prescription_upload_success));
							DialogUtils.hideProgressDialog();

							setResult(RESULT_OK);
							finish();
						}
					}, 5000);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DialogUtils.hideProgressDialog();
				ErrorHelper.handleError(context, error);
			}
		});
	}

	private void showUpgradeDialog() {
		// Results come back through this activity's UpgradeListener methods below.
		UpgradeDialogFragment.newInstance(3, false).show(getFragmentManager(), "FenritecPlusUpgradeDialogFragment");
	}

	@Override
	public void onUpgradeSucceeded(int program) {
		// Recreating reruns onCreate, reloading tokens and recompressing the photo from the same
		// intent extras.
		recreate();
	}

	@Override
	public void onUpgradeFailed(int error) {
		Logger.logDebug("upgrade failed");
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Only the pricing screen's result is handled: a "success" key recreates the screen,
		// "failed" is only logged, and a null intent or extras do nothing.
		if (requestCode == FreemiumPricingActivityV2.REQUEST_CODE && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.containsKey("success")) {
				Logger.logDebug("payment success");
				recreate();
			} else if (extras != null && extras.containsKey("failed")) {
				Logger.logDebug("payment failed");
			}
		}
	}
}
