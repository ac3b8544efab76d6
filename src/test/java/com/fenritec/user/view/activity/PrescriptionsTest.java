/*
 * Robolectric tests of the prescription flows: taking a photo through the camera intent, saving it
 * with or without a token link, then listing, linking, unlinking and deleting prescriptions, plus
 * the upload limit and camera permission handling. Each test signs a user in through signIn, and
 * may seed the test server with a token via book or documents via upload. Both helpers call the
 * app's Retrofit services and pass the callback's answer back through waitFor. A camera is
 * simulated in two steps: installCamera makes the capture intent resolve, then takePhoto writes a
 * JPEG at the URI the app asked for and delivers RESULT_OK. Assertions check both the screens and
 * what the test server holds in server.documents.
 */
package com.fenritec.user.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import com.fenritec.user.vo.document.Document;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import org.robolectric.shadows.ShadowActivity;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import retrofit.mime.TypedFile;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.fenritec.user.AppTest;
import com.fenritec.user.R;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.CameraHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Login;
import com.fenritec.user.vo.Token;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PrescriptionsTest extends AppTest {

    /**
     * The Robolectric application, used for the external Pictures folder, string resources, the
     * package manager shadow and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FileProvider keeps each authority's folders in a static cache for the life of the process;
     * Robolectric gives every test new folders, so the cache is emptied for each one.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The field is private, so it is read by reflection; passing null to get works only
        // because the field is static.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Marks onboarding done before signing in, so a later launch goes past onboarding. Returns the
     * server's user id, which the tests use to book, upload and query server.documents.
     */
    private int signIn(String mobile) {
        prefs().putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
        Login login = signIn("Asha", mobile, 1);
        return login.getUser().getUserId();
    }

    /** Books a walk-in token for today, as BusinessProfileActivity does. */
    private Token book(int userId, String mobile, int queueId) {
        // The body carries the same fields as a booking request; joinDate is today in ISO form
        // from LocalDate.toString, so the token belongs to today.
        JsonObject body = new JsonObject();
        body.addProperty("tokenQueueId", queueId);
        body.addProperty("tokenUserId", userId);
        body.addProperty("userName", "Asha");
        body.addProperty("userMobile", mobile);
        body.addProperty("joinDate", LocalDate.now().toString());
        // The callback runs asynchronously, so its answer is handed back through an
        // AtomicReference and waitFor polls until it is set; a failure stores nothing and rethrows
        // the RetrofitError from the callback.
        AtomicReference<BaseVo<Token>> answer = new AtomicReference<>();
        ApiFactory.createDefaultService().createToken(body, new Callback<BaseVo<Token>>() {
            public void success(BaseVo<Token> vo, Response response) {
                answer.set(vo);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(() -> answer.get() != null);
        // getStatus holds the payload of the BaseVo wrapper, here the booked Token.
        return answer.get().getStatus();
    }

    /** A small JPEG made here, as a camera would leave it in the app's Pictures folder. */
    private File jpeg(String name) throws Exception {
        // Returns the file, so callers can compare its path with what a screen receives.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        // A 64 by 48 bitmap compressed as JPEG at quality 90; the assert fails the test if
        // compress reports failure rather than leaving an empty file.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(photo.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** Uploads a photo through the app's multipart call, as SavePrescriptionActivity does. */
    private BaseVo<Document> upload(int userId) throws Exception {
        // The user id travels as a form parameter and the freshly written JPEG as a TypedFile part
        // of the multipart call.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        AtomicReference<BaseVo<Document>> answer = new AtomicReference<>();
        ApiFactory.createService("multipart/form-data", 300).uploadDocument(params,
                new TypedFile("multipart/form-data", jpeg("upload.jpg")), new Callback<BaseVo<Document>>() {
                    public void success(BaseVo<Document> vo, Response response) {
                        answer.set(vo);
                    }

                    public void failure(RetrofitError error) {
                        throw error;
                    }
                });
        waitFor(() -> answer.get() != null);
        // The whole BaseVo is returned so callers can check getSuccess as well as the created
        // document in getStatus.
        return answer.get();
    }

    /** Only the permission request was started, no camera. */
    private static void assertNoCamera(Activity activity) {
        // Robolectric records the permission request as a started-for-result intent with this
        // action; once it is consumed the queue must be empty, so no capture intent was launched.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static String message(Dialog dialog) {
        // Reads the android.R.id.message view, where an AlertDialog shows its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A camera app on the device, and the photo it takes: a small JPEG written where it is asked to. */
    private void takePhoto(Activity activity) throws Exception {
        // Consumes the next started-for-result intent, which must be the capture intent. The photo
        // is written under the last segment of its EXTRA_OUTPUT URI. The result is delivered with
        // an empty Intent, so the app has to read the photo from the file it chose.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's "pictures" path is the app's external Pictures folder
        assertEquals(app.getString(R.string.freshchat_file_provider_authority), output.getAuthority());
        jpeg(output.getLastPathSegment());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /**
     * Registers one fake activity for ACTION_IMAGE_CAPTURE in Robolectric's package manager, so
     * the capture intent resolves.
     */
    private void installCamera() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The FAB's "Add prescription" with the camera allowed: the photo taken, on the save screen. */
    private SavePrescriptionActivity photographFromTheFab() throws Exception {
        // The permission is granted before launching, so option 0 goes straight to the camera and
        // not to a permission request. The save screen counts as ready once its image view has a
        // drawable, meaning the photo was decoded.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installCamera();
        MainActivity main = launch(MainActivity.class);
        pickFabOption(main, 0);
        takePhoto(main);
        SavePrescriptionActivity save = (SavePrescriptionActivity) next();
        ImageView photo = save.findViewById(R.id.img_photo);
        waitFor(() -> photo.getDrawable() != null);
        return save;
    }

    private void pickFabOption(MainActivity main, int option) {
        // The FAB opens a list AlertDialog. performItemClick, with position and id both set to the
        // option index, selects that row, and settle is called before the caller inspects the
        // result.
        main.findViewById(R.id.fab).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        settle();
    }

    @Test
    public void addPrescriptionFromTheFabLinkedToAToken() throws Exception {
        String mobile = "9000011001";
        int userId = signIn(mobile);
        // The token is booked in queue 101 before the save screen opens, so the screen's token
        // list must offer exactly this one token.
        Token token = book(userId, mobile, 101);
        SavePrescriptionActivity save = photographFromTheFab();

        // Tapping the selector fills layout_token_list with one row per token. Choosing a row
        // copies its "TOKEN NO" label into tv_select_token.
        save.findViewById(R.id.layout_select_token).performClick();
        LinearLayout rows = save.findViewById(R.id.layout_token_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("TOKEN NO " + token.getTokenNumber(), text(rows.getChildAt(0), R.id.tv_token_number));
        rows.getChildAt(0).performClick();
        assertEquals("TOKEN NO " + token.getTokenNumber(), text(save.getWindow().getDecorView(), R.id.tv_select_token));
        // Saving uploads the photo and then finishes the screen, so isFinishing marks that the
        // upload completed.
        shadowOf(save).clickMenuItem(R.id.action_save);
        waitFor(save::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // The user's first server document must carry the chosen token's id.
        JsonObject document = server.documents.of(userId).get(0);
        assertEquals(token.getTokenId(), document.get("tokenId").getAsInt());
        // the server holds the compressed copy of the photo
        File[] compressed = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compressed").listFiles();
        assertEquals(1, compressed.length);
        assertArrayEquals(Files.readAllBytes(compressed[0].toPath()), server.documents.file(document.get("documentId").getAsInt()));
        assertEquals(app.getString(R.string.prescription_upload_success), ShadowToast.getTextOfLatestToast());

        // save tapped while the tokens still load, before the photo is compressed, sends nothing
        SavePrescriptionActivity early = Robolectric.buildActivity(SavePrescriptionActivity.class, save.getIntent()).setup().get();
        shadowOf(early).clickMenuItem(R.id.action_save);
        settle();
        // The single document is the one saved above, so the early tap created none.
        assertEquals(1, server.documents.of(userId).size());
    }

    @Test
    public void aPhotoTakenWhileTheHomeScreenIsRecreatedReachesTheSaveScreen() throws Exception {
        signIn("9000011005");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installCamera();
        MainActivity main = launch(MainActivity.class);
        pickFabOption(main, 0);
        // The output URI is read without delivering a result, so the photo file exists before the
        // screen is recreated.
        Uri output = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = jpeg(output.getLastPathSegment());

        // Android recreates the screen from its saved state while the camera app is open
        recreate(main).onActivityResult(CameraHelper.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent());
        // Passes only if the recreated activity restored the pending photo path from its saved
        // state and handed it on as the photo_path extra.
        assertEquals(photo.getAbsolutePath(), next().getIntent().getStringExtra("photo_path"));
    }

    @Test
    public void myPrescriptionsOpenOneLinkUnlinkAndDeleteIt() throws Exception {
        String mobile = "9000011002";
        int userId = signIn(mobile);
        Token token = book(userId, mobile, 101);
        // An upload through the API leaves one unlinked prescription on the server before any
        // screen opens.
        int documentId = upload(userId).getStatus().getDocumentId();
        // Tab index 4 is the account tab, where the prescriptions entry lives.
        MainActivity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        main.findViewById(R.id.layout_prescriptions).performClick();
        ViewAllPrescriptionsActivity all = (ViewAllPrescriptionsActivity) next();

        RecyclerView list = all.findViewById(R.id.recycler_view_prescriptions);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(app.getString(R.string.account_prescription), text(row, R.id.tv_queue_name));
        // The row's date uses the pattern dd MMM yyyy in the default locale, so the expected text
        // is built the same way when the test runs.
        String today = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date());
        assertEquals(today, text(row, R.id.tv_date));
        // An unlinked prescription hides its token number.
        assertEquals(View.GONE, row.findViewById(R.id.tv_token_number).getVisibility());
        // Thumbnails load asynchronously, so the row is opened only once its image has a drawable.
        waitFor(() -> ((ImageView) row.findViewById(R.id.img_prescription)).getDrawable() != null);
        row.performClick();
        ViewPrescriptionActivity view = (ViewPrescriptionActivity) next();
        ImageView photo = view.findViewById(R.id.img_photo);
        waitFor(() -> photo.getDrawable() != null);

        // not linked: pick the token from the user's tokens
        view.findViewById(R.id.layout_select_token).performClick();
        LinearLayout rows = view.findViewById(R.id.layout_token_list);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        // Linking is a server call. The token card appears only after it returns, and then the
        // title shows the token's queue name and the subtitle today's date.
        waitFor(() -> view.findViewById(R.id.layout_token_item).getVisibility() == View.VISIBLE);
        assertEquals("TOKEN NO " + token.getTokenNumber(), text(view.findViewById(R.id.layout_token_item), R.id.tv_token_number));
        assertEquals(token.getQueueName(), view.getTitle().toString());
        assertEquals(today, view.toolbar.getSubtitle().toString());
        assertEquals(token.getTokenId(), server.documents.of(userId).get(0).get("tokenId").getAsInt());

        // back on the list, the row shows the link the server now holds
        view.onBackPressed();
        // Results are not passed between activities automatically here, so the viewer's intent and
        // result code are handed to the list by hand, and the list then reloads from the server.
        shadowOf(all).receiveResult(view.getIntent(), shadowOf(view).getResultCode(), null);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.tv_token_number).getVisibility() == View.VISIBLE);
        assertEquals("TOKEN NO " + token.getTokenNumber(), text(list.getChildAt(0), R.id.tv_token_number));
        list.getChildAt(0).performClick();
        ViewPrescriptionActivity linked = (ViewPrescriptionActivity) next();

        // unlink
        linked.findViewById(R.id.img_delete).performClick();
        // After unlinking, the selector reappears and the server document has no tokenId field at
        // all, not a null one.
        waitFor(() -> linked.findViewById(R.id.layout_select_token).getVisibility() == View.VISIBLE);
        assertFalse(server.documents.of(userId).get(0).has("tokenId"));
        assertEquals(app.getString(R.string.prescription_edit_success), ShadowToast.getTextOfLatestToast());

        // delete, after the yes/no prompt
        shadowOf(linked).clickMenuItem(R.id.action_delete);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete this prescription?", message(prompt));
        // The positive button confirms the deletion; the server then drops both the record and the
        // stored image for that document id.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(linked::isFinishing);
        assertTrue(server.documents.of(userId).isEmpty());
        assertNull(server.documents.file(documentId));

        // With the result handed back, the list reloads empty and shows the no-prescriptions text.
        shadowOf(all).receiveResult(linked.getIntent(), shadowOf(linked).getResultCode(), null);
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(visibleTexts(all.getWindow().getDecorView()).contains(app.getString(R.string.account_no_prescriptions)));
    }

    @Test
    public void theFreeTiersLimitRefusesTheFourthPrescription() throws Exception {
        String mobile = "9000011003";
        int userId = signIn(mobile);
        // Three uploads through the API succeed, using up the allowance, so the fourth, made from
        // the screen, is refused.
        for (int i = 0; i < 3; i++) assertTrue(upload(userId).getSuccess());
        SavePrescriptionActivity save = photographFromTheFab();

        // The save opens the upgrade dialog fragment, which is found by its tag, with the
        // prescription upgrade text. The screen stays open, and the server keeps three documents.
        shadowOf(save).clickMenuItem(R.id.action_save);
        waitFor(() -> save.getFragmentManager().findFragmentByTag("FenritecPlusUpgradeDialogFragment") != null);
        DialogFragment upgrade = (DialogFragment) save.getFragmentManager().findFragmentByTag("FenritecPlusUpgradeDialogFragment");
        assertTrue(visibleTexts(upgrade.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.upgrade_for_prescription)));
        assertFalse(save.isFinishing());
        assertEquals(3, server.documents.of(userId).size());

        // with the soft-launch flag on, the same refusal is a plain alert
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("is_soft_launch", true));
        // With the flag set, the same save must end in an AlertDialog carrying the limit message
        // instead of the fragment.
        shadowOf(save).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "You have reached the max limit of prescriptions".equals(message(ShadowDialog.getLatestDialog())));
        assertEquals(3, server.documents.of(userId).size());
        // A direct upload is refused as well, so the server enforces the limit, not only the
        // screen.
        assertFalse(upload(userId).getSuccess());
    }

    @Test
    public void cameraPermissionDeniedOpensNoCamera() throws Exception {
        // No CAMERA permission is granted in this test, so picking the camera option raises a
        // permission request first.
        signIn("9000011004");
        installCamera();
        MainActivity main = launch(MainActivity.class);
        pickFabOption(main, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial is fed back to the activity with the same request code. The main screen
        // answers with a dialog, and no capture intent follows.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_denied_msg), message(ShadowDialog.getLatestDialog()));
        assertNoCamera(main);

        // My prescriptions' Add asks the same; denied it says so, granted it takes the photo to the save screen
        ViewAllPrescriptionsActivity all = launch(ViewAllPrescriptionsActivity.class);
        shadowOf(all).clickMenuItem(R.id.action_add);
        request = shadowOf(all).getLastRequestedPermission();
        all.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // On this screen the denial is a toast, not a dialog.
        assertEquals(app.getString(R.string.camera_permission_denied_msg), ShadowToast.getTextOfLatestToast());
        assertNoCamera(all);
        // Granting at the shadow and then reporting GRANTED for the same request code makes the
        // list start the capture intent, which takePhoto consumes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        all.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        takePhoto(all);
        Activity save = next();
        assertTrue(save instanceof SavePrescriptionActivity);
        // The save screen receives the path of a non-empty file, the JPEG that takePhoto wrote.
        assertTrue(new File(save.getIntent().getStringExtra("photo_path")).length() > 0);
    }
}
