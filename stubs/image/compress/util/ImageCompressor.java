// Stand-in for the image compressor library (not served here): really compresses a photo with
// android.graphics. It decodes the photo, turns it upright from its EXIF orientation, scales it
// down to fit within the max width and height (never up), and writes it in the chosen format and
// quality, under the photo's own file name, into the destination folder.
package image.compress.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

    private int maxWidth = 1280;
    private int maxHeight = 1280;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String destinationDirectoryPath;

    public ImageCompressor(Context context) {
        destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "images";
    }

    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageCompressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    public ImageCompressor setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
        return this;
    }

    public File compressToFile(File imageFile) throws IOException {
        String path = imageFile.getAbsolutePath();

        // Read the size first, to decode no bigger than needed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image " + path);
        }

        int degrees = rotationOf(path);
        // Fit the upright photo into the box.
        boolean sideways = degrees == 90 || degrees == 270;
        int uprightWidth = sideways ? options.outHeight : options.outWidth;
        int uprightHeight = sideways ? options.outWidth : options.outHeight;
        float scale = Math.min(1f, Math.min((float) maxWidth / uprightWidth, (float) maxHeight / uprightHeight));

        int sampleSize = 1;
        while (scale * sampleSize * 2 <= 1f) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + path);
        }

        Matrix matrix = new Matrix();
        float remaining = scale * sampleSize;
        if (remaining < 1f) {
            matrix.postScale(remaining, remaining);
        }
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        if (!matrix.isIdentity()) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) {
                bitmap.recycle();
                bitmap = transformed;
            }
        }

        File directory = new File(destinationDirectoryPath);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create folder " + destinationDirectoryPath);
        }
        File compressed = new File(directory, imageFile.getName());
        FileOutputStream out = new FileOutputStream(compressed);
        try {
            if (!bitmap.compress(compressFormat, quality, out)) {
                throw new IOException("Cannot compress image " + path);
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
        return compressed;
    }

    private int rotationOf(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
