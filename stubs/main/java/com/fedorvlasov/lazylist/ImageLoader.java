package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the LazyList image loader (package com.fedorvlasov.lazylist), a library copied
 * into apps as source and served by no registry. It keeps the members this app calls: images are
 * fetched over HTTP on background threads and kept in a memory cache and a file cache
 * (getCacheDir()/lazylist, one file per URL hash).
 */
public class ImageLoader {

    /** Shared by all loaders: list adapters create a loader per reload. */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mCacheDir;
    private final boolean mKeepFilesOnClear;
    /** The URL each view should show last; a recycled list row gets a new URL. */
    private final Map<ImageView, String> mImageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context          context whose cache directory holds the file cache
     * @param keepFilesOnClear true: clearCache empties only the memory cache and keeps the files
     */
    public ImageLoader(Context context, boolean keepFilesOnClear) {
        mKeepFilesOnClear = keepFilesOnClear;
        mCacheDir = new File(context.getCacheDir(), "lazylist");
        mCacheDir.mkdirs();
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Shows the image of url in imageView: at once from memory, otherwise after a background load
     * (file cache, then network). The view is blank until then.
     */
    public void DisplayImage(final String url, final ImageView imageView) {
        if (url == null || url.isEmpty()) {
            mImageViews.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        mImageViews.put(imageView, url);
        Bitmap cached = mMemoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!url.equals(mImageViews.get(imageView))) {
                    return;
                }
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null) {
                    return;
                }
                mMemoryCache.put(url, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mImageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Empties the memory cache and, unless told to keep them, the cached files. */
    public void clearCache() {
        mMemoryCache.evictAll();
        if (mKeepFilesOnClear) {
            return;
        }
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private Bitmap getBitmap(String url) {
        File file = new File(mCacheDir, String.valueOf(url.hashCode()));
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
