/*
 * Detects screenshots by watching the external images collection of MediaStore. The observer runs
 * on the main looper and hands each change to a new thread, where the synchronized
 * processContentChange reads the newest row for the changed URI. It drops changes that are outside
 * the collection, repeated within a second of a match, for the same image as last time, or not
 * screenshot-like by path and time. For a match it posts a polling runnable on the main handler
 * that waits for the image to decode and rejects long images before calling every registered
 * callback. All state is static and shared, and registerScreenshotObserver must run first because
 * it sets the context and resolver the other methods use.
 */
package io.dcloud.feature.screenshot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DTXYSystemScreenshotManager {

    private static final String TAG = "SYSTEM_SCREENSHOT";
    /**
     * 延迟报错文件是否已存在时间
     */
    private static final long DELAY_TIME = 2000L;
    public static long mWhenAppInForeground;
    /**
     * 上次处理时间
     */
    private static long mLastTime = System.currentTimeMillis() - 10000L;
    /**
     * Listeners called by the polling runnable on the main thread; registerCallback and
     * unRegisterCallback change the list.
     */
    private static List<IDTXYScreenshotCallback> mCallbacks = new ArrayList<>();
    /**
     * 上下文
     */
    private static Context mContext;
    /**
     * 内容解析器
     */
    private static ContentResolver mContentResolver;
    /**
     * 当前监听
     */
    private static ContentObserver mContentObserver;
    private static PackageManager pm;
    /**
     * Polling attempts of the current match; reset for each change that passes the debounce, and
     * shared by every pending runnable.
     */
    private static int mCount = 0;
    /**
     * True after a change is found to be a screenshot, false after one is checked and is not; with
     * tooShort it suppresses follow-up changes.
     */
    private static boolean mIsMatched;
    private static Runnable mFileExistsRunnable;
    /**
     * String form of the last image URI that passed the duplicate check.
     */
    private static String mLastImageUri = null;
    private static Uri mImageUri;

    /**
     * True when at most 1000 ms have passed since mLastTime, e.g. last at 5000 ms and now 5800 ms
     * gives 800, so true. mLastTime starts ten seconds in the past, so the first change never
     * falls inside the window.
     */
    private static boolean tooShort() {
        return (System.currentTimeMillis() - mLastTime) <= 1000L;
    }

    /**
     * 注册监听器
     *
     * @param context 上下文
     */
    public static void registerScreenshotObserver(final Context context) {

        // A new registration replaces the previous observer, so that no change is handled twice.
        if (mContentObserver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
        pm = context.getPackageManager();
        mContext = context;
        // The observer and the polling runnables run on the main thread; the query work moves to a
        // new thread for each change.
        Handler inner = new Handler(Looper.getMainLooper());
        mContentResolver = context.getContentResolver();
        mContentObserver = new ContentObserver(inner) {
            @SuppressLint("MissingPermission")
            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                super.onChange(selfChange, uri);
                Log.d(TAG, "onChange(), uri: " + uri);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "处理截屏的线程");
                        processContentChange(inner, uri);
                    }
                }).start();

            }
        };

        // Without the permission the observer is built but never registered, so nothing is
        // detected until a later call succeeds.
        if (isRuntimePermissionGranted(context)) {
            mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        } else {
            Toast.makeText(context, "WRITE_EXTERNAL_STORAGE permission denied", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Synchronized: the worker threads of changes that arrive close together share the fields
     * below, so they are handled one after another.
     */
    @SuppressLint("MissingPermission")
    private static synchronized void processContentChange(final Handler inner, Uri uri) {

        Cursor cursor = null;
        // 判断是不是系统截屏
        String contentUriPattern = ScreenshotDetector.EXTERNAL_CONTENT_URI_MATCHER + ".*";
        if (!uri.toString().matches(contentUriPattern)) {
            return;
        }

        // Debounce: after a matched screenshot, each change within one second is dropped and moves
        // mLastTime forward, so changes at 0.6 s and then 1.4 s after a match are both dropped.
        if (tooShort() && mIsMatched) {
            mLastTime = System.currentTimeMillis();
            return;
        }
        // 初始化变量
        mCount = 0;
        mLastTime = System.currentTimeMillis();

        try {
            // 查询数据
            cursor = mContentResolver.query(uri, ScreenshotDetector.PROJECTION, null, null,
                    "date_added DESC");

            // Rows come newest first and only the first is read; with no row processing ends
            // quietly, and finally still closes the cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            // 得到数据
            final String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            final long dateAdded = cursor.getLong(cursor.getColumnIndex
                    (MediaStore.Images.Media.DATE_ADDED));

            Uri imageSourceUri;
            // Seconds, the unit of DATE_ADDED, so matchTime can subtract the two directly.
            long nowSecs = System.currentTimeMillis() / 1000;// 系统当前时间

            imageSourceUri = uri;

            // From Android 10 the image is read through a content URI built from its _ID rather
            // than through the file path.
            if (hasAndroidQ()) {
                int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                imageSourceUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageId);
            }

            // 输出需要的调试信息
            Log.d(TAG, "imagepath: " + imagePath);
            Log.d(TAG, "dateAdded: " + dateAdded);
            Log.d(TAG, "nowSecs: " + nowSecs);
            Log.d(TAG, "imageUri: " + imageSourceUri.toString());

            // The duplicate check below compares this URI with the last one that passed, so a
            // repeated change for the same image stops here.
            mImageUri = imageSourceUri;

            // 同一图片的重复onChange事件，这里过滤一下
            if (interceptSystemScreenEvent()) {
                return;
            }
            // Recorded before the screenshot test, so the image counts as seen whether or not it
            // matches; a match needs both a screenshot-like path and a DATE_ADDED within 10 s of
            // now.
            mLastImageUri = mImageUri.toString();

            // 判断图片是否是截屏
            if (ScreenshotDetector.matchPath(imagePath) && ScreenshotDetector.matchTime(nowSecs, dateAdded)) {
                mIsMatched = true;
                // 传给处理类
                final ScreenshotEvent event = new ScreenshotEvent(imagePath, dateAdded, imageSourceUri);
                // Retries every 100 ms until the image decodes, up to 11 runs (about 1 s). It then
                // notifies only if the image exists and is not a long image; otherwise the event
                // is dropped silently. It checks its own event's image, and re-posts itself.
                mFileExistsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mCount++;
                        Log.d(TAG, "mCount: " + mCount);
                        if (!isImageExists(imagePath, event.mImageSourceUri) && mCount <= 10) {
                            Log.d(TAG, "执行A");
                            inner.postDelayed(this, 100L);
                        } else if (isImageExists(imagePath, event.mImageSourceUri) && isAppInForegroundWithTime() && !isLongImage(imagePath, event.mImageSourceUri)) {
                            Log.d(TAG, "执行B");
                            for (IDTXYScreenshotCallback item : mCallbacks) {
                                if (null != item) {
                                    Log.d(TAG, "执行回掉");
                                    item.onScreenshot(event);
                                }
                            }
                        }
                    }
                };
                // Polling starts at once on the main handler; only the latest runnable is kept in
                // mFileExistsRunnable.
                inner.post(mFileExistsRunnable);

            } else {
                // 不是截屏
                mIsMatched = false;
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; the cursor is closed in finally in every
            // case.
            Log.e(TAG, "processContentChange", e);
            if (null != pm) {
                pm.queryContentProviders(null, 0, PackageManager.MATCH_ALL);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isAppInForegroundWithTime() {
        if ((System.currentTimeMillis() - mWhenAppInForeground) > DELAY_TIME) {
            return true;
        } else {
            return true;
        }
    }


    /**
     * An image is long when its height/width ratio exceeds 1.2 times the screen's ratio, with the
     * navigation bar counted in the screen height. E.g. a 1080x2340 screen without a bar gives
     * 2.6, so a 1080x4000 image (3.70) is long and is not reported.
     */
    @SuppressLint("NewApi")
    private static boolean isLongImage(String path, Uri uri) {
        Point pointSize = new Point();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager.getDefaultDisplay() != null) {
            windowManager.getDefaultDisplay().getSize(pointSize);
        }

        int screenHeight = pointSize.y + getNavigationBarHeight();
        int screenWidth = pointSize.x;
        double screenScale = 0;
        if (screenWidth != 0) {
            screenScale = screenHeight / (screenWidth * 1.0);
        }
        screenScale = screenScale * 1.2;
        double imageScale = 0;
        if (hasAndroidQ()) {
            imageScale = getImageScaleInAndroid10(uri);
        }
        // Only the bounds are decoded here; a non-zero width from the file replaces the Android 10
        // ratio, and a zero width keeps it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        if (imageWidth != 0) {
            imageScale = imageHeight / (imageWidth * 1.0);
        }

        return imageScale > screenScale;
    }

    /**
     * Counts the system navigation_bar_height only on devices with neither a permanent menu key
     * nor a back key; otherwise returns 0.
     */
    private static int getNavigationBarHeight() {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = mContext.getResources();

            int resourceId;
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * An image exists only if it fully decodes to a bitmap, so a file still being written counts
     * as missing and the runnable retries.
     */
    private static boolean isImageExists(String path, Uri uri) {
        if (hasAndroidQ()) {
            return isImageExistsAndroid10(uri);
        } else {
            return BitmapFactory.decodeFile(path) != null;
        }
    }

    /**
     * True means skip: there is no URI, or it equals the URI of the last change that passed.
     */
    private static boolean interceptSystemScreenEvent() {
        if (mImageUri == null) {
            return true;
        }
        if (TextUtils.equals(mLastImageUri, mImageUri.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Any decode error is treated as the image not existing.
     */
    private static boolean isImageExistsAndroid10(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
            if (bitmap != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns 0 when the bitmap is missing or fails to load, and when the width is zero.
     */
    private static double getImageScaleInAndroid10(Uri uri) {
        double imageScale = 0;
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
            if (bitmap == null) {
                return imageScale;
            }

            int imageHeight = bitmap.getHeight();
            int imageWidth = bitmap.getWidth();

            if (imageWidth != 0) {
                imageScale = imageHeight / (imageWidth * 1.0);
            }
        } catch (Exception e) {
            imageScale = 0;
        }

        return imageScale;
    }

    /**
     * Checks the READ_EXTERNAL_STORAGE permission on Android M and above.
     */
    private static boolean isRuntimePermissionGranted(Context context) {
        // Below Android M, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 注册回调
     *
     * @param callback 回调
     */
    public static void registerCallback(IDTXYScreenshotCallback callback) {
        // Null is ignored; the same callback can be added more than once.
        if (null != callback) {
            mCallbacks.add(callback);
        }
    }

    /**
     * 取消回调
     *
     * @param callback 回调
     */
    public static void unRegisterCallback(IDTXYScreenshotCallback callback) {
        // ArrayList.remove removes only the first equal entry.
        if (null != callback) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * 截屏事件类
     */
    public static class ScreenshotEvent {
        public String mImagePath;

        public long mDateAdded;

        public Uri mImageSourceUri;

        /**
         * Private, so events are created only by the manager.
         */
        private ScreenshotEvent(String imagePath, Long dateAdded, Uri imageSourceUri) {
            this.mImagePath = imagePath;
            this.mDateAdded = dateAdded;
            this.mImageSourceUri = imageSourceUri;
        }
    }

    /**
     * 截屏检测类
     */
    private static class ScreenshotDetector {
        /**
         * 需要查询的字段
         */
        private static String[] PROJECTION = new String[] {
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID
        };

        /**
         * 截屏的关键字
         */
        private static final String[] KEYWORDS = {
                "screenshot", "screen_shot", "screen-shot", "screen shot",
                "screencapture", "screen_capture", "screen-capture", "screen capture",
                "screencap", "screen_cap", "screen-cap", "screen cap"
        };

        /**
         * 内容提供者数据集uri
         */
        private static String EXTERNAL_CONTENT_URI_MATCHER =
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

        /**
         * 判断是否截屏
         *
         * @param path 路径
         */
        private static boolean matchPath(String path) {

            if (path == null) {
                return false;
            }
            String lowerPath = path.toLowerCase();

            // Only "screenshot" is checked case-insensitively, e.g. "/DCIM/Screenshots/a.png"; the
            // two Chinese terms are matched as written.
            if (lowerPath.contains("screenshot") ||
                    path.contains("截屏") ||
                    path.contains("截图")) {
                return true;
            }
            return false;
        }

        /**
         * 判断是否截屏
         *
         * @param nowTime 现在时间
         * @param dateAdded 添加时间
         */
        private static boolean matchTime(long nowTime, long dateAdded) {
            // The difference in seconds must be at most 10, e.g. now 1000 and added 992 gives 8, a
            // match; added 985 gives 15, no match.
            return Math.abs(nowTime - dateAdded) <= 10;
        }
    }
}
