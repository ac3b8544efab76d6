package com.fenritec.user.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;

import java.io.File;
import java.io.IOException;

public class CameraHelper {

    /**
     * Taken from the shared request code counter when the class loads, so the value depends on
     * load order. Compare results against this constant, never a literal.
     */
    public static final int REQUEST_IMAGE_CAPTURE = FenritecApplication.nextRequestCode();

    private Activity activity;
    private String currentPhotoPath;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when no camera app is installed or the file cannot be created. The caller gets
     * no result in either case.
     */
    public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest. A content URI
                // is used instead of a file URI so the camera app can write to it.
                Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getString(R.string.freshchat_file_provider_authority),
                    photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf(DateUtils.getCurrentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If external storage is unavailable and this is null, createTempFile falls back to the
        // system temp directory.
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number, giving names like "JPEG_<millis>_<number>.jpg".
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Remember the path of the new file
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Null until createImageFile has succeeded. Read it once the capture result arrives to find
     * the photo.
     */
    public String getPhotoPath() {
        return currentPhotoPath;
    }

    /** Keeps the photo's path in the activity's saved state, as the camera app may outlive it. */
    public void saveState(Bundle outState) {
        outState.putString("photo_path", currentPhotoPath);
    }

    /** The helper of a photo asked for before the activity was recreated, or null. */
    public static CameraHelper restoreState(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("photo_path")) {
            return null;
        }
        CameraHelper camera = new CameraHelper(activity);
        camera.currentPhotoPath = savedInstanceState.getString("photo_path");
        return camera;
    }
}
