/*
 * Copies a view into a bitmap on the calling thread and hands it to start. A background thread
 * then writes it as screen.png under fileName on external storage and posts a half-size copy to
 * complete. The Handler binds to the Looper of the thread that builds the helper. That thread must
 * have a Looper, and complete runs on it.
 */
package com.tallerix.w05.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShotHelper {

    private ShotComplete mShotComplete;
    private Handler mHandler = new Handler();

    /**
     * 截图并保存到SD卡，完成后回调缩小一半的图
     * 
     * @param view
     */
    public void screenShot(final String fileName, final View view) {
        // Drawing-cache capture touches the view, so it runs here before the background thread
        // starts.
        final Bitmap bitmap = createBitmap(view);

        if (mShotComplete != null) {
            mShotComplete.start(bitmap);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    try {
                        // When storage is not mounted, nothing is written but the half-size
                        // callback is still delivered.
                        boolean sdCardExist = Environment.getExternalStorageState().equals(
                                android.os.Environment.MEDIA_MOUNTED);

                        if (sdCardExist) { // 如果SD卡存在，则保存到卡中
                            String sdPath = Environment.getExternalStorageDirectory().getPath();
                            File dir = new File(sdPath + File.separator + fileName);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            // The name is fixed, so each shot for the same fileName replaces the
                            // previous file.
                            File file = new File(sdPath + File.separator + fileName + File.separator + "screen" + ".png");

                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            FileOutputStream fos = new FileOutputStream(file);

                            if (fos != null) {
                                // PNG is lossless, so the quality value 90 has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                fos.close();
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (bitmap != null) {
                        // Integer division rounds down: a 101×51 bitmap becomes 50×25.
                        final Bitmap halfBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);

                        if (mShotComplete != null)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the Handler's thread, so complete can touch views.
                                    mShotComplete.complete(view, halfBitmap);
                                }
                            });
                    }
                }

            }
        }).start();

    }
 
    private Bitmap createBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap viewBitmap = view.getDrawingCache();
        // Copying the cached bitmap keeps the result valid after destroyDrawingCache releases the
        // cache.
        Bitmap bitmap = Bitmap.createBitmap(viewBitmap);
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * 截图完成
     */
    public interface ShotComplete {
        void complete(View view, Bitmap bitmap);
        void start(Bitmap bitmap);
    }

    public ScreenShotHelper setShotComplete(ShotComplete mShotComplete) {
        // mShotComplete is read when screenShot runs and again on the worker thread. It must be
        // set before calling screenShot, and the returned this allows chaining.
        this.mShotComplete = mShotComplete;
        return this;
    }

}
