/*
 * Declares the image operations that callers reach through an implementation; the interface holds
 * no state or behavior of its own, so call order and results depend on the implementing class.
 */
package com.lanvino.common.controller.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

public interface IImageCtrlActions {
    void requestPhotoPermission(Activity activity, short requestCode);

    Uri getCropImageCaptureUri(boolean resetUri);

    /**
     * Returns the nested CropResult type declared in ImageController.
     */
    ImageController.CropResult callCropApplication(Activity activity, ClipData clip);

    void clearCropResources(boolean forgetLastFile);

    void setImageCaptureUri(Uri uri);

    void clearResources();

    Bitmap getSmallerImage();

    Dialog getChooseCropDialog();

    Uri getImageCaptureUri();

    Bitmap getTransparentCircle(float density, Resources.Theme theme);

    String getFTImagePreviewPath(String filePath, int size);

    Bitmap getFTImagePreview(String filePath, int size);

    Bitmap cropToCircle(Bitmap source);

    /**
     * The annotations require calling this off the main thread, passing a non-null URI string, and
     * handling a null return.
     */
    @WorkerThread
    @Nullable
    Bitmap loadPhotoFromUri(@NonNull String uriString);
}
