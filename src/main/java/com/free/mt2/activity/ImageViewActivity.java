/*
 * Shows one web image full screen, with zoom buttons, drag scrolling and a menu item that saves it
 * to external storage. onCreate reads the URL, title and blog from the Intent and starts a
 * background download. getImage fetches and decodes the bitmap, and a Handler posts the result
 * back to the UI thread. There it wraps the bitmap in CustomImageView and overlays ZoomControls.
 * The zoom buttons step the shared mZoomControl field, and the view reads it on every onDraw, so
 * zoom state lives in the activity and not in the view.
 */
package com.free.mt2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.free.mt2.R;
import com.free.mt2.logic.ImageSaveTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 画像表示Activity.<br>
 * リンク先がImageの場合はこのActivityで画像を表示する<br>
 * ZoomControllもつ.
 */
public class ImageViewActivity extends Activity {
    /** IntentExetraに渡すキー */
    public static final String EXTRA_KEY_IMAGE_URL = "image_url";

    /** IntentExetraに渡すキー */
    public static final String EXTRA_KEY_TITLE = "title";

    /** IntentExetraに渡すキー */
    public static final String EXTRA_KEY_BLOG = "blog";

    /** レイアウト */
    private RelativeLayout mRelativeLayout;

    /** 画面イメージ */
    private CustomImageView mImageView;

    /** 画像保存メニューID */
    private static final int MENU_ID_SAVE = Menu.FIRST;

    /** ズーム倍数 */
    private static final int ZOOM = 20;

    /** 表示画像のURL */
    private String mUrl;

    /** スレッド制御 */
    private Handler mHandler;

    /** ズームコントロール */
    private int mZoomControl = 0;

    /** 保存処理用 */
    private ImageSaveTask mAsyncTask;

    /** ダイアログ */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The indeterminate progress feature must be requested before setContentView below,
        // because window features cannot be added once content is set.
        super.onCreate(savedInstanceState);

        // InternetExstraからURLを取得
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.mRelativeLayout = new RelativeLayout(this);
        this.mRelativeLayout.setBackgroundColor(Color.WHITE);
        this.mRelativeLayout.setGravity(Gravity.CENTER);
        setContentView(mRelativeLayout);
        // getExtras() is dereferenced without a check, so the starting Intent must carry these
        // extras or onCreate throws.
        this.mUrl = getIntent().getExtras().getString(EXTRA_KEY_IMAGE_URL);
        String title = getIntent().getExtras().getString(EXTRA_KEY_TITLE);
        String blog = getIntent().getExtras().getString(EXTRA_KEY_BLOG);

        setTitle(title + " - " + blog);
        mZoomControl = 0;
        // Created on the UI thread, so work posted to it from the download thread runs on the UI
        // thread where views may be touched.
        this.mHandler = new Handler();

        // スレッド開始
        getImageThread();
    }

    /**
     * 画像をWebから取得するスレッド.<br>
     * SDCardは使用しない.
     */
    private void getImageThread() {
        // The spinner stays visible until the posted callback hides it, whether or not the
        // download succeeded.
        setProgressBarIndeterminateVisibility(true);
        Thread th = new Thread() {
            @Override
            public void run() {
                // Network and decoding run here, off the UI thread, so a slow server does not
                // block the screen.
                final Bitmap image = getImage(mUrl);
                mHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        // On a null bitmap only the spinner is hidden: no image view or zoom
                        // controls are added, and the screen stays white.
                        if (image != null) {
                            mImageView = new CustomImageView(ImageViewActivity.this, image);
                            mRelativeLayout.addView(mImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));
                            LinearLayout linearlayout = new LinearLayout(ImageViewActivity.this);
                            linearlayout.setHorizontalGravity(Gravity.RIGHT);
                            linearlayout.setVerticalGravity(Gravity.BOTTOM);

                            final ZoomControls zoomControls = new ZoomControls(ImageViewActivity.this);
                            // Zoom starts at 0, so zooming out is disabled until the first zoom
                            // in.
                            zoomControls.setIsZoomOutEnabled(false);
                            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each press adds 20 percentage points; onDraw picks up the
                                    // new value when invalidate triggers a redraw.
                                    mZoomControl += ZOOM;
                                    mImageView.invalidate();
                                    // After six presses mZoomControl reaches 120, so zoom in is
                                    // disabled at 120%, where the image is drawn at 2.2 times its
                                    // base size.
                                    if (mZoomControl >= ZOOM * 6) {
                                        zoomControls.setIsZoomInEnabled(false);
                                    }
                                    zoomControls.setIsZoomOutEnabled(true);
                                }
                            });

                            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mZoomControl -= ZOOM;
                                    mImageView.invalidate();
                                    // The exact test against 0 works because the value only ever
                                    // moves in steps of ZOOM between 0 and 120.
                                    if (mZoomControl == 0) {
                                        zoomControls.setIsZoomOutEnabled(false);
                                    }
                                    zoomControls.setIsZoomInEnabled(true);
                                }
                            });

                            linearlayout.addView(zoomControls, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));
                            // The full-size LinearLayout, gravity right and bottom, is added after
                            // the image view so the controls sit in the bottom-right corner on top
                            // of the image.
                            mRelativeLayout.addView(linearlayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT));

                        }
                    }
                });
            }
        };
        th.start();
    }

    /**
     * Opens the URL, decodes the stream into a Bitmap and closes the stream in finally. Every
     * failure path returns null.
     */
    private Bitmap getImage(String url) {
        // Locks on the activity, so two concurrent calls download one after the other.
        synchronized (this) {
            HttpURLConnection connection = null;
            Bitmap image = null;
            BufferedInputStream bis = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                bis = new BufferedInputStream(connection.getInputStream());
                // decodeStream returns null when the bytes are not a decodable image; that null is
                // returned like a network failure.
                image = BitmapFactory.decodeStream(bis);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return image;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title and icon come from app resources; its id is the one onOptionsItemSelected
        // switches on.
        menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, getString(R.string.title_save_image)).setIcon(R.drawable.ic_menu_save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_SAVE:
            String state = Environment.getExternalStorageState();
            // Without mounted external storage the user gets a toast and nothing is saved; break
            // leaves the switch and falls through to the super call.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(this, getString(R.string.msg_sd_error), Toast.LENGTH_SHORT).show();
                break;
            }
            // The name is a timestamp plus the URL's image extension, so each save gets a new name
            // unless two saves fall in the same second.
            String fileName = createFileName(mUrl);
            mAsyncTask = new ImageSaveTask(this, fileName, mUrl);
            // The dialog is kept so onPause can dismiss it if the activity leaves the foreground
            // during the save.
            mDialog = mAsyncTask.getDialog();
            mAsyncTask.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Dismissing here and cancelling the save task keeps the dialog and task from outliving
        // the visible activity; the next save builds both anew.
        if (mDialog != null && mDialog.isShowing()) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Recycles both bitmaps so their pixel memory is freed at once. The fields are nulled so
        // nothing draws a recycled bitmap afterwards.
        if (mImageView != null) {
            if (mImageView.mBitmapImage != null) {
                mImageView.mBitmapImage.recycle();
                mImageView.mBitmapImage = null;
            }
            if (mImageView.mCurrentBitmapImage != null) {
                mImageView.mCurrentBitmapImage.recycle();
                mImageView.mCurrentBitmapImage = null;
            }
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * 保存ファイル名を生成する.
     */
    private String createFileName(String url) {
        // Builds yyyyMMddHHmmss from the current time, with each part after the year padded to two
        // digits, then appends an extension from the URL when one is found.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added: index 2 becomes "03".
        String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DATE));
        String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String minutes = String.format("%02d", cal.get(Calendar.MINUTE));
        String second = String.format("%02d", cal.get(Calendar.SECOND));
        String fileName = year + month + day + hour + minutes + second;
        // The dot is a regex wildcard and the match is anchored to the end of the lowercased URL.
        // The appended extension is therefore always lowercase.
        Pattern pattern = Pattern.compile("(.jpg|.jpeg|.gif|.png)$");
        Matcher matcher = pattern.matcher(url.toLowerCase());
        if (matcher.find()) {
            fileName += matcher.group();
        } else {
            // Second try for URLs whose query string hides the extension: "photo.PNG?size=large"
            // has the part from '?' on removed, leaving "photo.PNG", which lowercases and matches
            // ".png". With no match either way, the name has no extension.
            int index = url.indexOf("?");
            if (index != -1) {
                url = url.substring(0, index);
            }
            matcher = pattern.matcher(url.toLowerCase());
            if (matcher.find()) {
                fileName += matcher.group();
            }
        }
        return fileName;
    }

    /**
     * Draws the bitmap scaled by the activity's zoom into displayRect, showing a display-sized
     * window of it that touch drags move.
     */
    private class CustomImageView extends View {
        /**
         * Base bitmap, already fitted to the view by onSizeChanged; every zoom level is scaled
         * from this.
         */
        private Bitmap mBitmapImage;

        private int mDisplayWidth = 0;

        private int mDisplayHeight = 0;

        /**
         * Destination rectangle on the canvas, recomputed on zoom changes in onDraw.
         */
        private Rect displayRect = null;

        /**
         * Source window into the zoomed bitmap, always as large as the view and offset by the
         * current scroll.
         */
        private Rect scrollRect = null;

        /**
         * Raw screen coordinates of the previous touch event, used to compute each move's delta.
         */
        private float startX = 0, startY = 0;

        /**
         * Finger movement since the previous event; onDraw subtracts it from the scroll offset
         * and clears it.
         */
        private float scrollByX = 0, scrollByY = 0;

        /**
         * Scroll offset kept from the previous draw, always clamped to the zoomed image's
         * overflow.
         */
        private int scrollRectX = 0, scrollRectY = 0;

        /**
         * Layout rectangle computed by onSizeChanged; zoom grows outward from it.
         */
        private int startLeft = 0, startTop = 0, startRight = 0, startBottom = 0;

        /**
         * Zoom value used for the last rescale; a mismatch with mZoomControl triggers a new
         * scaled bitmap.
         */
        private int currentZoom = 0;

        private Bitmap mCurrentBitmapImage;

        public CustomImageView(Context context, Bitmap image) {
            super(context);
            this.mBitmapImage = image;
        }

        /**
         * Runs once the view gets its size, and it is the first point where the display size is
         * known. It fits the bitmap to the view, centres it on axes where it is smaller, and
         * records the start rectangle onDraw zooms from.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mDisplayWidth = w;
            mDisplayHeight = h;
            // The old reference is replaced, since resizing may recycle the source bitmap.
            mBitmapImage = resizeBitmapToDisplaySize(mBitmapImage);
            int left = 0, top = 0, right = w, bottom = h;

            // 小さい画像の場合中央に表示、大きい画像の場合は左上から表示
            if (mBitmapImage.getWidth() < w) {
                // Centres on the x axis: a view 480 wide and a bitmap 300 wide give left = 240 -
                // 150 = 90.
                left = (mDisplayWidth / 2) - (mBitmapImage.getWidth() / 2);
                // On API level 8 and above the rectangle keeps the view's full width (right = 90 +
                // 480); below that it keeps the bitmap's width (90 + 300). The height block does
                // the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    right = left + w;
                } else {
                    right = left + mBitmapImage.getWidth();
                }
            }
            if (mBitmapImage.getHeight() < h) {
                top = (mDisplayHeight / 2) - (mBitmapImage.getHeight() / 2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    bottom = top + h;
                } else {
                    bottom = top + mBitmapImage.getHeight();
                }
            }
            displayRect = new Rect(left, top, right, bottom);

            // スクロールを考慮した表示サイズ
            scrollRect = new Rect(0, 0, w, h);

            startLeft = left;
            startTop = top;
            startRight = right;
            startBottom = bottom;
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Returns src unchanged when it fits both sides of the view. Otherwise it scales by the
         * smaller of the two ratios, keeping aspect ratio, and recycles src.
         */
        private Bitmap resizeBitmapToDisplaySize(Bitmap src) {
            int sw = src.getWidth();
            int sh = src.getHeight();

            Bitmap bitmap;
            if (sw <= mDisplayWidth && sh <= mDisplayHeight) {
                bitmap = src;
            } else {
                float widthScale = (float) mDisplayWidth / sw;
                float heightScale = (float) mDisplayHeight / sh;

                Matrix matrix = new Matrix();
                // Picks the tighter ratio: a 960x640 bitmap in a 480x800 view gives 0.5 and 1.25,
                // so 0.5 is used and the result is 480x320.
                if (widthScale > heightScale) {
                    matrix.postScale(heightScale, heightScale);
                } else {
                    matrix.postScale(widthScale, widthScale);
                }
                bitmap = Bitmap.createBitmap(src, 0, 0, sw, sh, matrix, true);
                // After this, src is unusable, so callers must switch to the returned bitmap.
                src.recycle();
            }
            return bitmap;
        }

        /**
         * Turns drags into per-event deltas for onDraw. Returning true consumes every event, so
         * the view keeps receiving MOVE events after DOWN.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                // The delta is taken from the previous event, not from the first touch, and the
                // start point then moves to the current position. Each redraw therefore shifts the
                // view only by the latest step.
                scrollByX = currentX - startX;
                scrollByY = currentY - startY;
                startX = currentX;
                startY = currentY;
                invalidate();
                break;
            }
            return true;
        }

        /**
         * Rescales the base bitmap whenever the zoom changed or no cached bitmap is set. It then
         * clamps the scroll offset and copies a view-sized window of the zoomed bitmap into
         * displayRect.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap image;
            if (currentZoom != mZoomControl || mCurrentBitmapImage == null) {
                // Zoom is extra size in percent: a 480x320 bitmap at 20 gives zoomWidth 96 and
                // zoomHeight 64, split half on each side of the start rectangle.
                int zoomWidth = (int) (mBitmapImage.getWidth() * (mZoomControl / 100.0f));
                int zoomHeight = (int) (mBitmapImage.getHeight() * (mZoomControl / 100.0f));

                int left = (startLeft - (zoomWidth / 2));
                int top = (startTop - (zoomHeight / 2));
                int right = (startRight + (zoomWidth / 2));
                int bottom = (startBottom + (zoomHeight / 2));
                // A negative edge is pushed back to 0 and the opposite edge moves by the same
                // amount, so the rectangle's width survives before the right and bottom clamps.
                if (left < 0) {
                    right = right - left;
                    left = 0;
                }
                if (top < 0) {
                    bottom = bottom - top;
                    top = 0;
                }
                if (right > mDisplayWidth) {
                    right = mDisplayWidth;
                }
                if (bottom > mDisplayHeight) {
                    bottom = mDisplayHeight;
                }

                // スクロールを考慮した表示サイズ
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Below API level 8 the clamped rectangle is used; here the rectangle is
                    // view-sized, offset by left and top.
                    this.displayRect = new Rect(left, top, mDisplayWidth + left, mDisplayHeight + top);
                } else {
                    this.displayRect = new Rect(left, top, right, bottom);
                }

                int width = mBitmapImage.getWidth();
                int height = mBitmapImage.getHeight();
                // 480 + 96 = 576 over 480 gives scale 1.2, so zoom value z draws the bitmap at 1 +
                // z/100 times its base size.
                int newWidth = width + zoomWidth;
                int newHeight = height + zoomHeight;

                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                image = Bitmap.createBitmap(mBitmapImage, 0, 0, width, height, matrix, true);
            } else {
                image = mCurrentBitmapImage;
            }
            // Recorded every frame, so later frames compare against the zoom just drawn.
            currentZoom = mZoomControl;

            // The offset moves against the finger: dragging right by 10 lowers the source x by 10
            // and shows more of the left side.
            int newScrollRectX = scrollRectX - (int) scrollByX;
            int newScrollRectY = scrollRectY - (int) scrollByY;
            // Used once, so a later redraw (a zoom step) does not move the view again.
            scrollByX = 0;
            scrollByY = 0;
            // Scrolling is allowed only when the zoomed image overflows the view: a 576-wide image
            // in a 480-wide view allows x from 0 to 96, otherwise x stays 0.
            if (image.getWidth() > mDisplayWidth) {
                if (newScrollRectX < 0) {
                    newScrollRectX = 0;
                } else {
                    if (newScrollRectX > (image.getWidth() - mDisplayWidth)) {
                        newScrollRectX = image.getWidth() - mDisplayWidth;
                    }
                }
            } else {
                newScrollRectX = 0;
            }
            if (image.getHeight() > mDisplayHeight) {
                if (newScrollRectY < 0) {
                    newScrollRectY = 0;
                } else {
                    if (newScrollRectY > (image.getHeight() - mDisplayHeight)) {
                        newScrollRectY = image.getHeight() - mDisplayHeight;
                    }
                }
            } else {
                newScrollRectY = 0;
            }
            this.scrollRect.set(newScrollRectX, newScrollRectY, mDisplayWidth + newScrollRectX, mDisplayHeight + newScrollRectY);
            canvas.drawBitmap(image, this.scrollRect, this.displayRect, null);
            // Saved for the next frame, which starts its clamping from this offset.
            scrollRectX = newScrollRectX;
            scrollRectY = newScrollRectY;
        }

    }

}
