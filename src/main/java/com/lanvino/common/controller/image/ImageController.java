/*
 * Provides images for contact photos and file-transfer previews. It creates temp files on external
 * storage for camera capture and crop output and starts an external crop activity on the captured
 * image. It also downsamples and caches bitmaps, draws circular masks, and loads bitmaps from
 * drawable names or HTTP URLs. A typical flow runs through requestPhotoPermission, which either
 * notifies observers at once or asks for permissions. onRequestPermissionsResult then notifies
 * observers once every permission is granted, the caller captures into getImageCaptureUri, and
 * callCropApplication crops that image into the crop temp file. clearResources and
 * clearCropResources delete those files. The cached capture URI and the chooser dialog are shared
 * between calls, and onStartCtrl must supply the controller before any method that needs its
 * context.
 */
package com.lanvino.common.controller.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;
import android.support.v4.os.BuildCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.adapters.ImageCropOptionAdapter;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions>
    implements IImageCtrlActions, IPermissionCallback
{
    private static final String TAG = "ImageController";

    /**
     * Set by onStartCtrl; supplies the context for FileProvider URIs and resource lookups and the
     * dialog controller that shows the crop chooser.
     */
    private IController mController;
    /**
     * Built lazily by getImageCaptureUri and reused until clearResources or
     * setImageCaptureUri(null) resets it, so capture and crop both refer to the same file.
     */
    private Uri mImageCaptureUri;
    /**
     * Temp file names created directly in the external storage root; the photo file receives the
     * captured image and the crop file receives the crop result.
     */
    public static String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
    public static String TEMP_CROP_FILE = "CropTemp.jpg";
    /**
     * Last chooser built by callCropApplication; it stays null until a case with two or more crop
     * apps occurs.
     */
    private AlertDialog mAlertDialog;

    /**
     * These flags are used both as permission request codes and as activity request codes.
     * onRequestPermissionsResult casts the code back to short and hands it to observers, so a
     * permission request must use the same flag the caller passed in.
     */
    public final static short GET_CONTACT_PHOTO_GALLERY = 210;
    public final static short GET_CONTACT_PHOTO_CAMERA = 211;
    public final static short GET_CONTACT_PHOTO_CROP = 212;

    /**
     * Target edge in pixels, used for downsampling in getSmallerImage() and as the crop output
     * width and height.
     */
    private static int sImgSize = 350;

    public void onStartCtrl(IController aController, Context aAppContext)
    {
        mController = aController;
    }
    @Override
    public void onReadyCtrl()
    {}

    @Override
    public void onDestroyCtrl()
    {}

    @Override
    public IImageCtrlActions getEvents()
    {
        return this;
    }

    @Override
    public Uri getImageCaptureUri()
    {
        // Built only once per reset. If storage is unmounted the result stays null and the next
        // call tries again.
        if (mImageCaptureUri == null)
        {
            File f = getTempFile(false);
            if (f != null)
            {
                if (BuildCompat.isAtLeastN())
                {
                    mImageCaptureUri = FileProvider.getUriForFile(mController.getContext(), Utils.getPackageName(), f);
                }
                else
                {
                    mImageCaptureUri = Uri.fromFile(f);
                }
            }
        }
        return mImageCaptureUri;
    }

    @Override
    public void setImageCaptureUri(Uri imageCaptureUri)
    {
        mImageCaptureUri = imageCaptureUri;
    }

    /**
     * Returns null only when storage is not mounted. Otherwise it returns the File even if
     * createNewFile fails, and createNewFile leaves an existing file untouched.
     */
    private File getTempFile(boolean crop)
    {
        File file = null;
        if (isExternalStorageMounted())
        {
            file = (crop ? Factories.getIOFactory().newFile(Environment.getExternalStorageDirectory(), TEMP_CROP_FILE)
                         : Factories.getIOFactory().newFile(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE));
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, "create new file " + TEMP_PHOTO_FILE + " was unsuccessful.", e);
            }
        }
        return file;
    }

    @Override
    public Uri getCropImageCaptureUri(boolean filePath)
    {
        Uri uri = null;
        File f = getTempFile(true);
        if (f != null)
        {
            if (!filePath && BuildCompat.isAtLeastN())
            {
                uri = FileProvider.getUriForFile(mController.getContext(), Utils.getPackageName(), f);
            }
            else
            {
                uri = Uri.fromFile(f);
            }
        }
        return uri;
    }

    /**
     * Checks whether external storage can be accessed
     * */
    private boolean isExternalStorageMounted()
    {
        return Environment.getExternalStorageState()
                          .equals(android.os.Environment.MEDIA_MOUNTED);
    }

    @Override
    public void clearResources()
    {
        // Calling getImageCaptureUri here builds the URI, and creates the file, if it was null, so
        // the file is then deleted straight away.
        if (getImageCaptureUri() != null && getImageCaptureUri().getPath() != null)
        {
            File f = Factories.getIOFactory().newFile(getImageCaptureUri().getPath());
            if (f != null && f.exists())
            {
                f.delete();
            }
        }
        // Clears the cached URI so the next capture gets a freshly built one.
        setImageCaptureUri(null);
    }

    @Override
    public void clearCropResources(boolean filePath)
    {
        // Each getCropImageCaptureUri call re-creates the empty crop file just before it is
        // deleted. There is no cached crop URI to reset.
        if (getCropImageCaptureUri(filePath) != null && getCropImageCaptureUri(filePath).getPath() != null)
        {
            File f = Factories.getIOFactory().newFile(getCropImageCaptureUri(filePath).getPath());
            if (f != null && f.exists())
            {
                f.delete();
            }
        }
    }

    @Override
    public Bitmap getSmallerImage()
    {
        return getSmallerImage(getImageCaptureUri(), sImgSize);
    }

    @Override
    public Bitmap getFTImagePreview(String imgPath, int imgSize)
    {
        Bitmap bitmap = null;
        if (isExternalStorageMounted())
        {
            // The cache name comes from the source file name; see getCachedImageUri.
            String cachedImagePath = getCachedImageUri(imgPath);

            try
            {
                // A non-empty cached thumbnail is decoded as is, at its stored size. Otherwise the
                // original is downsampled and written to the cache, and that downsampled bitmap is
                // returned.
                if (fileAlreadyExists(cachedImagePath))
                {
                    bitmap = MediaStore.Images.Media
                            .getBitmap(mController.getContext().getContentResolver(), Uri.parse("file://" + cachedImagePath));
                }
                else
                {
                    bitmap = saveImage(imgPath, cachedImagePath, imgSize);
                }
            }
            catch (Exception e)
            {
                // Failures are only logged; the caller gets null, the same as when storage is
                // unmounted.
                Log.e(TAG, "Error while writing cached image on path " + cachedImagePath, e);
            }
        }
        return bitmap;
    }

    @Override
    public String getFTImagePreviewPath(String imgPath, int imgSize)
    {
        String cachedImagePath = null;
        if (isExternalStorageMounted())
        {
            // Returns the path even if saveImage failed to write it, so callers may still need to
            // check that the file exists.
            cachedImagePath = getCachedImageUri(imgPath);

            if (!fileAlreadyExists(cachedImagePath))
            {
                try
                {
                    saveImage(imgPath, cachedImagePath, imgSize);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error while writing cached image on path " + cachedImagePath, e);
                }
            }
        }
        return cachedImagePath;
    }


    /**
     * The gallery flag needs READ_EXTERNAL_STORAGE, and the camera flag needs both CAMERA and
     * READ_EXTERNAL_STORAGE. When everything is already held, observers are notified
     * synchronously. Any other flag value does nothing.
     */
    public void requestPhotoPermission(Activity activity, short getPhotoOptionFlag)
    {
        if (getPhotoOptionFlag == GET_CONTACT_PHOTO_GALLERY)
        {
            if (PermissionHandler.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                fireOnPhotoPermissionGranted(getPhotoOptionFlag);
            }
            else
            {
                PermissionHandler.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, GET_CONTACT_PHOTO_GALLERY,
                                                    Utils.getResourceString("tImgFromGalleryPermMissingExpl"), this);
            }
        }
        else if (getPhotoOptionFlag == GET_CONTACT_PHOTO_CAMERA)
        {
            boolean permCamera = PermissionHandler.checkPermission(activity, Manifest.permission.CAMERA);
            boolean permExtSt = PermissionHandler.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Only the missing permissions are requested. When exactly one is missing, the
            // explanation text is formatted with the name of that one.
            if (permCamera && permExtSt)
            {
                fireOnPhotoPermissionGranted(getPhotoOptionFlag);
            }
            else if (!permCamera && permExtSt)
            {
                PermissionHandler.requestPermission(activity, Manifest.permission.CAMERA, GET_CONTACT_PHOTO_CAMERA,
                                                    String.format(Utils.getResourceString("tImgFromCameraPermMissingExpl"), Utils.getResourceString("tCamera")),
                                                    this);
            }
            else if (permCamera && !permExtSt)
            {
                PermissionHandler.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, GET_CONTACT_PHOTO_CAMERA,
                                                    String.format(Utils.getResourceString("tImgFromCameraPermMissingExpl"), Utils.getResourceString("tPhoneExtStorage")),
                                                    this);
            }
            else
            {
                PermissionHandler
                                .requestMultiplePermissions(activity,
                                                            new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE },
                                                            GET_CONTACT_PHOTO_CAMERA, Utils.getResourceString("tImgFromCameraPermsMissingExpl"), this);
            }
        }
    }

    /**
     * Opens a new stream on uri, decodes it with the options and closes it again.
     */
    private static Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException
    {
        InputStream in = Utils.getContext()
                              .getContentResolver()
                              .openInputStream(uri);
        try
        {
            // Called twice by getSmallerImage: a fresh stream is needed per decode because the
            // bounds pass consumes the first one.
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }

    private Bitmap getSmallerImage(Uri uri, int imgSize)
    {
        Bitmap b = null;
        try
        {

            BitmapFactory.Options o = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixel memory.
            o.inJustDecodeBounds = true;

            decodeStream(uri, o);

            int width = o.outWidth;
            int height = o.outHeight;
            // The longer side is divided by the target with integer division. For example, a
            // 4000x3000 image and 350 give 11, which the decoder rounds down to the power of two
            // 8, producing 500x375. An image smaller than the target gives 0, which the decoder
            // treats as 1 (full size). So the longer side of the result stays at or above imgSize
            // when the image is at least that large.
            int step = width > height ? width / imgSize : height / imgSize;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = step;

            b = decodeStream(uri, o2);

            return b;
        }
        catch (Exception e)
        {
            // On any failure the result is null, since b is assigned only by the second decode.
            Log.e(TAG, "getSmallerImage2 could not get smaller image from " + uri.getPath() + " error message:" + e.getMessage());
            return b;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Bitmap cropToCircle(Bitmap b)
    {
        Bitmap output = null;  
        try
        {
            if (b == null)
            {
                throw new IllegalArgumentException("Got null bitmap");
            }
            
            int width = b.getWidth();
            int height = b.getHeight();
            final Rect rect = new Rect(0, 0, width, height);

            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);

            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(b, rect, rect, paint);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            output = b;
        }

        return output;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Bitmap getTransparentCircle(float diameter, Resources.Theme theme)
    {
        Bitmap retBitmap = null;

        try
        {
            final Bitmap bitmap;
            final Canvas canvas;
            final Paint paint;
            final Resources res = Utils.getResources();

            float radius = diameter / 2f;
            final int backgroundColor = getThemeBackgroundColor(theme, Color.WHITE);
            bitmap = Bitmap.createBitmap((int)diameter, (int)diameter, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(backgroundColor);
            canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 0, 0, 0);

            // Erase inside circle by applying transparent one
            paint = new Paint();
            paint.setColor(res.getColor(android.R.color.transparent));
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(radius, radius, radius, paint);

            retBitmap = bitmap;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getTransparentCircle - error: " + ex.getMessage());
        }

        return retBitmap;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public CropResult callCropApplication(final Activity activity, ClipData clipData)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        final List<ResolveInfo> list;
        try
        {
            list = activity.getPackageManager().queryIntentActivities(intent, 0);
        }
        catch (Exception e)
        {
            Toast.makeText(activity, Utils.getResourceString("tCantFindCropApp"), Toast.LENGTH_SHORT).show();
            return CropResult.NoCropApp;
        }
        
        // A query that throws and an empty result both lead to the same toast and NoCropApp.
        final int size = list.size(); 
        if (size == 0)
        {
            Toast.makeText(activity, Utils.getResourceString("tCantFindCropApp"), Toast.LENGTH_SHORT).show();
            return CropResult.NoCropApp;
        }
        else
        {
            Uri imageUri = getImageCaptureUri();
            // This string is matched against each crop app's task affinity below, so an app whose
            // affinity appears in the image URI can crop it without the extra permission.
            String imageUriStr = imageUri.toString(); 
            intent.setData(imageUri);

            intent.putExtra("outputX", sImgSize);
            intent.putExtra("outputY", sImgSize);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("crop", "true");
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri(true));
            
            if (clipData != null)
            {
                intent.setClipData(clipData);
            }
            else
            {
                // The read and write grant flags apply to URIs in the ClipData, so without a
                // caller-supplied ClipData the crop app is granted access to the crop file's
                // content URI.
                intent.setClipData(ClipData.newRawUri("output", getCropImageCaptureUri(false)));
            }
            
            if (size == 1)
            {
                ResolveInfo res = list.get(0);
                // Launches directly when the image is not from Google, the only crop app's
                // affinity appears in the URI, or the Google Photos permission is held. Otherwise
                // it reports that the permission is needed.
                if (!isGooglePhoto(imageUriStr) || imageUriStr.contains(res.activityInfo.taskAffinity) || checkGphotosPermission(activity))
                {
                    // Each launch uses a copy with an explicit component, so the shared base
                    // intent is never changed.
                    Intent i = new Intent(intent);
                    i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    activity.startActivityForResult(i, GET_CONTACT_PHOTO_CROP);
                    return CropResult.HasCropApp;
                }
                else
                {
                    Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (1). photoUri:" + imageUriStr + " cropApp:"+res.activityInfo.taskAffinity);
                    return CropResult.NeedGphotosPermission;
                }
            }
            else
            {
                boolean googleAndNoPermission = false;
                if (isGooglePhoto(imageUriStr) && !checkGphotosPermission(activity))
                {
                    googleAndNoPermission = true;
                }
                
                final ArrayList<CropOption> cropOptions = new ArrayList<>();
                for (ResolveInfo res : list)
                {
                    // Without the Google Photos permission, a Google image keeps only crop apps
                    // whose task affinity appears in its URI.
                    if (googleAndNoPermission)  
                    {
                        if (!imageUriStr.contains(res.activityInfo.taskAffinity))
                        {
                            continue;
                        }
                    }
                    final CropOption co = new CropOption();
                    co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }
                // Every app was filtered out. The affinities are logged to help diagnose the case
                // before asking for the permission.
                if (cropOptions.isEmpty())
                {
                    StringBuilder cropApps = new StringBuilder("cropApps:");
                    for (ResolveInfo res : list)
                    {
                        cropApps.append(" " + res.activityInfo.taskAffinity + ";");
                    }                
                    Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (" + list.size() + "). photoUri:" + imageUriStr + " [" + cropApps.toString() +"]");
                    return CropResult.NeedGphotosPermission;
                }
                else
                {
                    // A single remaining option is launched without a chooser, and HasCropApp is
                    // returned in both branches.
                    if (cropOptions.size() == 1)
                    {
                        activity.startActivityForResult(cropOptions.get(0).appIntent, GET_CONTACT_PHOTO_CROP);
                    }
                    else
                    {
                        final ImageCropOptionAdapter adapter = new ImageCropOptionAdapter(activity, cropOptions);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(Utils.getResourceString("tChooseCropApp"));
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item)
                            {
                                activity.startActivityForResult(cropOptions.get(item).appIntent, GET_CONTACT_PHOTO_CROP);
                            }
                        });

                        // Cancelling the chooser deletes both temp files; choosing an item keeps
                        // them for the crop app.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                clearResources();
                                clearCropResources(true);
                            }
                        });
                        mAlertDialog = builder.create();
                        // Shown through the shared dialog controller and kept in mAlertDialog so
                        // getChooseCropDialog can return it.
                        mController.getDialogCtrl().getEvents().show(mAlertDialog);
                        AndroidLog.i(TAG, "callCropApplication: show Choose Crop Application dialog");
                    }
                    return CropResult.HasCropApp;
                }
            }
        }
    }

    @Override
    public Dialog getChooseCropDialog()
    {
        // Returns the last chooser created, which may already be dismissed, or null if none was
        // ever built.
        return mAlertDialog;
    }

    /**
     * Synchronous loading bitmap for application-defined drawable, or via URL (for http:// or https://).
     * Worker thread should be used to load bitmap via URL.
     * 
     * @param photoUri application-defined name of drawable or URL
     * @return bitmap
     */
    @Nullable
    @WorkerThread
    public Bitmap loadPhotoFromUri(@NonNull String photoUri)
    {
        // The prefix test is case-sensitive. Any other string is treated as a drawable name in the
        // app's own package.
        if (photoUri.startsWith("http://") || photoUri.startsWith("https://"))
        {
            return getBitmapFromURL(photoUri);
        }
        else
        {
            return getBitmapFromResourceName(photoUri);
        }
    }

    /**
     * Loads bitmap for application-defined resource name.
     * 
     * @param resource application-defined name of drawable
     * @return bitmap
     */
    @Nullable
    @WorkerThread
    private Bitmap getBitmapFromResourceName(@NonNull String resource)
    {
        Bitmap bitmap = null;
        try
        {
            // getIdentifier returns 0 for an unknown name. Failures are logged and leave the
            // result null.
            int resId = mController.getContext().getResources().getIdentifier(resource, "drawable", mController.getContext().getPackageName());
            bitmap = BitmapFactory.decodeResource(mController.getContext().getResources(), resId);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to load bitmap for " + resource, e);
        }
        return bitmap;
    }

    /**
     * Loads bitmap via HTTP connection.
     * Worker thread should be used to load bitmap via URL.
     */
    @Nullable
    @WorkerThread
    private Bitmap getBitmapFromURL(@NonNull String strUrl)
    {
        Bitmap bitmap = null;
        CpcHttpConnection connection = null;
        try
        {
            // Decodes the whole response at full size with no sampling, and returns null on any
            // error.
            URL url = new URL(strUrl);
            connection = Factories.getHttpClientFactory().newHttpConnection(url);
            connection.setDoInput(true);
            connection.connect();
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to load bitmap for " + strUrl, e);
        }
        finally
        {
            if (connection != null)
            {
                // The connection is released in finally, on success and failure alike.
                connection.disconnect();
            }
        }
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // PERMISSION_GRANTED is 0 and denial is -1, so >= tests for a grant. Observers are
        // notified only if every result is granted. An empty array, such as a cancelled request,
        // leaves result false and nothing fires, as does any denial.
        boolean result = false;
        for (int res : grantResults)
        {
            if (res >= PackageManager.PERMISSION_GRANTED)
            {
                result = true;
            }
            else
            {
                result = false;
                break;
            }
        }
        if (result)
        {
            // The request code was one of the short flags, so the cast gives back the flag the
            // caller first passed in.
            fireOnPhotoPermissionGranted((short)requestCode);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted)
    {
        // Only logged: neither accepting nor declining the explanation changes state or notifies
        // observers.
        Log.d(TAG, "onExplanationDialogResult - requestCode:" + requestCode + " accepted:"+accepted);
    }

    private boolean isGooglePhoto(@NonNull String imageUriStr)
    {
        // A prefix match, so any provider under that package namespace counts as a Google photo.
        return imageUriStr.startsWith("content://com.google.android.");
    }

    private boolean checkGphotosPermission(Activity activity)
    {
        return PermissionHandler.checkPermission(activity, "com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
    }

    /**
     * Resolves the theme's windowBackground. A raw color value is used directly. Otherwise the
     * value names a resource, which is loaded as a drawable and reduced to one color. A null theme
     * or any failure gives defaultColor.
     */
    private int getThemeBackgroundColor(Resources.Theme theme, int defaultColor) {
        if(theme != null) {
            int color = defaultColor;
            TypedValue t = new TypedValue();
            theme.resolveAttribute(android.R.attr.windowBackground, t, true);
            // This range covers every inline color format (#rgb, #argb, #rrggbb, #aarrggbb).
            if (t.type >= TypedValue.TYPE_FIRST_COLOR_INT && t.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = t.data;
            } else {
                try {
                    Drawable d = Utils.getResources().getDrawable(t.resourceId);
                    color = getColorFromDrawable(d, defaultColor);
                }
                catch (Exception e) {
                    Log.e(TAG, "getThemeBackgroundColor - unexpected case, e: " + e.getMessage());
                }
            }
            return color;
        }
        return defaultColor;
    }

    /**
     * ColorDrawable reports its color directly from Honeycomb on. Before that, it is drawn into a
     * 1x1 bitmap and that pixel is read. A StateListDrawable recurses into its current state, a
     * BitmapDrawable gives its top-left pixel, and any other type gives defaultColor.
     */
    private int getColorFromDrawable(Drawable d, int defaultColor) {
        int color = defaultColor;
        if (d instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) d;
            if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
                color = cd.getColor();
            } else {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                cd.setBounds(0, 0, 1, 1);
                cd.draw(canvas);
                color = bitmap.getPixel(0, 0);
                bitmap.recycle();
            }
        } else if (d instanceof StateListDrawable) {
            StateListDrawable sld = (StateListDrawable) d;
            color = getColorFromDrawable(sld.getCurrent(), defaultColor);
        } else if (d instanceof BitmapDrawable) {
            color = ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
        }
        return color;
    }

    private String getCachedImageUri(String uri)
    {
        String imgPath = null;

        // Keeps the name after the last slash, cuts it at the first dot and adds .jpg. For
        // example, "/sdcard/Download/photo.large.png" becomes "_thumbnails/photo.jpg", so sources
        // that share a name up to the first dot share one cache file. An empty or null input gives
        // null.
        if (!TextUtils.isEmpty(uri))
        {
            String cacheFile = getImageNameFromUri(uri);
            if (cacheFile.contains("."))
            {
                cacheFile = cacheFile.substring(0, cacheFile.indexOf("."));
            }
            imgPath = getCachedImagesDir() + "/" + cacheFile + ".jpg";
        }
        return imgPath;
    }

    private String getImageNameFromUri(String uri)
    {
        String imageName = null;
        if (uri != null)
        {
            imageName = uri;
            // A name without a slash is returned whole, and a trailing slash gives an empty name.
            if ((imageName.contains("/")))
            {
                imageName = imageName.substring(imageName.lastIndexOf("/") + 1, imageName.length());
                return imageName;
            }
            return imageName;
        }
        return imageName;
    }

    private boolean fileAlreadyExists(String uri)
    {
        File file = Factories.getIOFactory().newFile(uri);
        // A zero-length file does not count, so an empty leftover from an interrupted write is
        // regenerated instead of being decoded.
        if (file.exists() && file.length() > 0)
        {
            return true;
        }
        return false;
    }

    private String getCachedImagesDir()
    {
        // The directory is created on demand on every call, under the external root, then the app
        // name, then ReceivedFiles/_thumbnails.
        String IMG_PATH = Environment.getExternalStorageDirectory() + "/" + Utils.getApplicationName() + "/ReceivedFiles/_thumbnails";
        File path = Factories.getIOFactory().newFile(IMG_PATH);
        if (!path.exists())
        {
            path.mkdirs();
        }
        return IMG_PATH;
    }

    private Bitmap saveImage(String imgPath, String cachedImagePath, Integer imgSize) throws IOException
    {
        imgPath = imgPath.startsWith("file://") ? imgPath : "file://" + imgPath;
        Bitmap bitmap = getSmallerImage(Uri.parse(imgPath), imgSize);

        // Nothing is written when decoding failed. The downsampled bitmap is returned either way,
        // JPEG-compressed at quality 70 into the cache.
        if (bitmap != null && bitmap.getHeight() > 0)
        {
            Log.d(TAG, "saveImage " + cachedImagePath);
            OutputStream out = Factories.getIOFactory().newFileOutputStream(cachedImagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
        }

        return bitmap;
    }

    private void fireOnPhotoPermissionGranted(final short getPhotoOption)
    {
        // Each observer receives the photo option flag; it tells the observer which source,
        // gallery or camera, may now be opened.
        notifyObserver(new INotificationAction<IImageCtrlObserver>()
        {
            @Override
            public void execute(IImageCtrlObserver aObserver)
            {
                aObserver.onPhotoPermissionGranted(getPhotoOption);
            }
        });
    }

    /**
     * HasCropApp means a crop activity was started or a chooser was shown. NeedGphotosPermission
     * means a Google image could not be passed to any available crop app without the Google Photos
     * permission.
     */
    public enum CropResult
    {
        HasCropApp,
        NoCropApp,
        NeedGphotosPermission
    }
}
