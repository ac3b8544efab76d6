/*
 * Shows one prescription image and lets the user link it to a token, unlink it, or delete it.
 * onCreate reads the document as JSON from the launch extras. If the document has no token id or
 * token number, loadTokens fetches the live and upcoming tokens and then the user's history,
 * merges them into tokens, and draws state 1, a token picker. Otherwise state 2 shows the linked
 * token with a remove button. Choosing a token calls editDocument with its ids; on success the
 * server copy replaces document and state 2 is redrawn. Removing sends null ids and reloads the
 * picker, and deleting from the menu asks for confirmation, calls the API, and finishes with
 * RESULT_OK.
 */
package com.fenritec.user.view.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.document.Document;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewPrescriptionActivity extends BaseActivity {

    /**
     * Assigned once at class load from nextRequestCode, so every read returns that same value
     * for the life of the process.
     */
    public static final int REQUEST_CODE = FenritecApplication.nextRequestCode();

    /**
     * Glide loads the prescription image into this zoomable view in every state.
     */
    private PhotoView photoView;
    private RelativeLayout tokenItemLayout;
    private TextView tokenNumberText;
    private ImageView deleteButton;

    private RelativeLayout selectTokenLayout;
    private TextView selectTokenText;
    private LinearLayout tokenListLayout;
    private RelativeLayout tokenListContainer;

    /**
     * The current prescription. A successful link replaces it with the document returned by the
     * server.
     */
    private Document document;
    /**
     * Built by loadTokens from the live tokens, then the upcoming ones, then history, and the
     * picker lists them in that order. The field holds the list returned by getLiveTokens, so each
     * addAll grows that same list.
     */
    private List<Token> tokens;

    /**
     * True while picker rows are inflated in tokenListLayout. The select header toggles it, and it
     * is cleared when a token is chosen or state 2 is drawn.
     */
    private boolean tokenListExpanded = false;

    private void bindViews() {
        // Assigning the base class's progressBar and emptyView here is what lets showProgress,
        // hideLoading and showError act on this screen.
        progressBar = findViewById(R.id.rel_lay_progress_bar);
        emptyView = findViewById(R.id.rel_lay_empty_view);

        photoView = findViewById(R.id.img_photo);
        tokenItemLayout = findViewById(R.id.layout_token_item);
        tokenNumberText = findViewById(R.id.tv_token_number);
        deleteButton = findViewById(R.id.img_delete);

        selectTokenLayout = findViewById(R.id.layout_select_token);
        selectTokenText = findViewById(R.id.tv_select_token);
        tokenListLayout = findViewById(R.id.layout_token_list);
        tokenListContainer = findViewById(R.id.layout_token_list_container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupLayout must run before bindViews, because the lookups need the inflated layout.
        // Passing true shows the up arrow.
        setupLayout(R.layout.activity_view_prescription, true);
        bindViews();
        // Precondition: the intent carries extras with a document JSON string. Otherwise document
        // is still null when it is read just below.
        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("document")) {
            document = new Gson().fromJson(bundle.getString("document"), Document.class);
        }

        // A zero token id or a zero token number both count as not linked. For example, tokenId 42
        // with tokenNumber 0 still goes to loadTokens.
        if (document.getTokenId() == 0 || document.getTokenNumber() == 0) {
            loadTokens();
        }
        else {
            showState(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not just the first display.
        FenritecApplication.getInstance().getAnalyticsTracker().logScreenView(this,
                "View Prescription Screen", getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_prescription, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only delete is handled here. Every item, delete included, then also goes to the base
        // handler, where home finishes the screen.
        if (id == R.id.action_delete) {
            DialogUtils.showAlertDialog(activity, null,
                    "Do you want to delete this prescription?",
                    getString(R.string.label_yes),
                    getString(R.string.label_no),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Only the positive (Yes) button deletes. Any other button just closes
                            // the dialog.
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                deleteDocument();
                            }
                        }
                    }, true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * State 1 is the unlinked token picker and state 2 is the linked view. Any other value changes
     * no views but still loads the image. Both states end by loading the image, and an exception
     * during view setup is caught and shown as the generic error.
     */
    private void showState(int state) {
        try {
            switch (state) {
                case 1:
                    setTitle("Prescription");
                    // Clears a date subtitle that an earlier state 2 may have set.
                    toolbar.setSubtitle(null);

                    tokenItemLayout.setVisibility(View.GONE);
                    selectTokenLayout.setVisibility(View.VISIBLE);
                    tokenListLayout.setVisibility(View.VISIBLE);
                    tokenListContainer.setVisibility(View.VISIBLE);

                    selectTokenText.setText(getString(R.string.select_token));
                    // Each showState(1) call replaces this listener, so reloading the list does
                    // not stack handlers.
                    selectTokenLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Collapsing removes the rows. They are rebuilt from tokens on each
                            // expand, so a reloaded list appears the next time the picker opens.
                            if (tokenListExpanded) {
                                tokenListLayout.removeAllViews();
                                tokenListExpanded = false;
                                selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        R.drawable.ic_arrow_drop_up_white, 0);
                            } else {
                                // One row per token, showing "TOKEN NO n", the queue name with a
                                // trailing comma, and a date formatted from joinDate and joinTime
                                // joined by "T".
                                for (final Token token : tokens) {
                                    View row = LayoutInflater.from(activity).inflate(R.layout.item_token_list, tokenListLayout, false);
                                    TextView tokenText = row.findViewById(R.id.tv_token_number);
                                    tokenText.setText("TOKEN NO " + token.getTokenNumber());

                                    TextView queueName = row.findViewById(R.id.tv_queue_name);
                                    queueName.setText(token.getQueueName() + ", ");

                                    TextView joinDate = row.findViewById(R.id.tv_queue_date);
                                    joinDate.setText(DateUtils.formatDate(token.getJoinDate() + "T" + token.getJoinTime(), "dd MMM yyyy"));

                                    RelativeLayout tokenListItem = row.findViewById(R.id.layout_token_item);
                                    tokenListItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The header text and the collapse update right away.
                                            // The switch to state 2 waits until editDocument
                                            // succeeds.
                                            editDocument(token.getTokenId(), token.getQueueId());
                                            selectTokenText.setText("TOKEN NO " + token.getTokenNumber());
                                            tokenListLayout.removeAllViews();
                                            tokenListExpanded = false;
                                            selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                                    R.drawable.ic_arrow_drop_up_white, 0);
                                        }
                                    });

                                    tokenListLayout.addView(row);
                                }

                                tokenListExpanded = true;
                                selectTokenText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        R.drawable.ic_arrow_drop_down_white, 0);
                            }
                        }
                    });
                    break;
                case 2:
                    // The title falls back to a fixed label when the document has no queue name.
                    if (document.getQueueName() != null) {
                        setTitle(document.getQueueName());
                    } else {
                        setTitle("Prescription");
                    }
                    // createdOn is read as epoch milliseconds, converted to an ISO string, then
                    // formatted as day, short month and year for the subtitle.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(document.getCreatedOn());
                    toolbar.setSubtitle(DateUtils.formatDate(DateUtils.toIsoString(cal), "dd MMM yyyy"));

                    tokenItemLayout.setVisibility(View.VISIBLE);
                    selectTokenLayout.setVisibility(View.GONE);
                    tokenListLayout.setVisibility(View.GONE);
                    tokenListContainer.setVisibility(View.GONE);
                    // Reset so that the picker starts collapsed if state 1 is drawn again.
                    tokenListExpanded = false;

                    tokenNumberText.setText("TOKEN NO " + document.getTokenNumber());

                    // Unlinking sends null token and queue ids. On success, editDocument reloads
                    // the tokens and returns to state 1.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editDocument(null, null);
                        }
                    });
                    break;
            }

            // Both listener methods return false, so Glide still applies the result to photoView
            // itself after these callbacks run.
            Glide.with(activity)
                    .load(document.getDocumentUrl()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        e.printStackTrace();
                    }

                    // Failure goes through errorView() and also hides the progress view before the
                    // generic error is shown.
                    showError(getString(R.string.oh_snap),
                            getString(R.string.something_went_wrong),
                            R.drawable.ic_error_ohh_snap,
                            null);

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Hides the spinner directly through the base field. Each successful load logs
                    // a prescription view.
                    progressBar.setVisibility(View.GONE);

                    FenritecApplication.getInstance().getAnalyticsTracker().logPrescriptionViewed();

                    return false;
                }
            }).into(photoView);
        } catch (Exception e) {
            e.printStackTrace();
            showError(getString(R.string.oh_snap),
                    getString(R.string.something_went_wrong),
                    R.drawable.ic_error_ohh_snap,
                    null);
        }
    }

    private void loadTokens() {
        // Two requests run in sequence: user tokens by user id, then history by mobile number. The
        // second starts only after the first returns success.
        showProgress();

        HashMap<String, Object> map = new HashMap<>();
        // The user id comes from preferences, with 0 when none is stored.
        map.put("userId", session.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().getUserTokens(map, new Callback<BaseVo<TokenList>>() {
            @Override
            public void success(BaseVo<TokenList> vo, Response response) {
                hideLoading();

                // A reply with success false shows the server's error text in emptyView. A
                // transport failure shows the generic message instead.
                if (!vo.getSuccess()) {
                    showError(emptyView, getString(R.string.error_unknown),
                            ErrorResponse.getErrorMessage(vo.getError(), activity),
                            R.drawable.ic_error_ohh_snap, null);
                } else {
                    // Upcoming tokens are appended to the live list only when the reply includes
                    // them.
                    tokens = vo.getStatus().getLiveTokens();
                    if (vo.getStatus().getUpcomingTokens() != null) {
                        tokens.addAll(vo.getStatus().getUpcomingTokens());
                    }

                    // Shown again because the hideLoading above cleared it before this second
                    // request.
                    showProgress();

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("mobile", UserStore.getUser(session).getUserMobile());

                    ApiFactory.createDefaultService().getUserHistory(map, new Callback<BaseVo<ArrayList<Token>>>() {

                        @Override
                        public void success(BaseVo<ArrayList<Token>> vo, Response response) {
                            hideLoading();

                            if (!vo.getSuccess()) {
                                showError(emptyView, getString(R.string.error_unknown),
                                        ErrorResponse.getErrorMessage(vo.getError(), activity),
                                        R.drawable.ic_error_ohh_snap, null);
                            } else {
                                // History tokens are added last, and then the picker is drawn.
                                tokens.addAll(vo.getStatus());
                                showState(1);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            hideLoading();
                            showError(getString(R.string.oh_snap),
                                    getString(R.string.something_went_wrong),
                                    R.drawable.ic_error_ohh_snap, null);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideLoading();
                showError(getString(R.string.oh_snap),
                        getString(R.string.something_went_wrong),
                        R.drawable.ic_error_ohh_snap, null);
            }
        });
    }

    private void deleteDocument() {
        // Every path in the callback hides this dialog.
        DialogUtils.showProgressDialog(activity, null, getString(R.string.please_wait), false);

        JsonObject params = new JsonObject();
        // The body carries only the user id. The document id is passed as a separate argument.
        params.addProperty("userId", session.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().deleteDocument(document.getDocumentId(),
                params, new Callback<BaseVo<Document>>() {
                    @Override
                    public void success(BaseVo<Document> vo, Response response) {
                        DialogUtils.hideProgressDialog();

                        if (!vo.getSuccess()) {
                            DialogUtils.showAlertDialog(activity, null,
                                    ErrorResponse.getErrorMessage(vo.getError(), activity),
                                    activity.getString(R.string.label_ok), null, null, null, true);
                        } else {
                            DialogUtils.showToast(activity, getString(R.string.prescription_delete_success));
                            FenritecApplication.getInstance().getAnalyticsTracker().logPrescriptionDeleted();
                            // RESULT_OK tells the caller that the prescription was deleted, before
                            // the screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtils.hideProgressDialog();
                        // Transport errors go to ErrorHelper rather than the in-screen error view,
                        // so the current state stays visible.
                        ErrorHelper.handleError(activity, error);
                    }
                });
    }

    /**
     * tokenId and queueId are null when unlinking. Gson writes a null number as JSON null, and
     * comment is always sent as an empty string.
     */
    private void editDocument(Integer tokenId, Integer queueId) {
        DialogUtils.showProgressDialog(activity, null, getString(R.string.please_wait), false);

        JsonObject params = new JsonObject();
        params.addProperty("userId", session.getInt("com.fenritec.user.data.user.user_id", 0));
        params.addProperty("tokenId", tokenId);
        params.addProperty("queueId", queueId);
        params.addProperty("comment", "");

        ApiFactory.createDefaultService().editDocument(document.getDocumentId(),
                params, new Callback<BaseVo<Document>>() {
                    @Override
                    public void success(BaseVo<Document> vo, Response response) {
                        DialogUtils.hideProgressDialog();

                        if (!vo.getSuccess()) {
                            DialogUtils.showAlertDialog(activity, null,
                                    ErrorResponse.getErrorMessage(vo.getError(), activity),
                                    activity.getString(R.string.label_ok), null, null, null, true);
                        } else {
                            DialogUtils.showToast(activity, getString(R.string.prescription_edit_success));
                            FenritecApplication.getInstance().getAnalyticsTracker().logPrescriptionEdited();

                            // The branch follows the requested tokenId, not the reply. Null means
                            // an unlink, which sends the user back to the picker. Otherwise the
                            // server's updated document replaces the local one and state 2 is
                            // redrawn.
                            if (tokenId == null) {
                                loadTokens();
                            } else {
                                document = vo.getStatus();
                                showState(2);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        DialogUtils.hideProgressDialog();
                        ErrorHelper.handleError(activity, error);
                    }
                });
    }
}
