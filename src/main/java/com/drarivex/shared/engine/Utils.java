/*
 * Static helpers shared across the engine: draining streams to strings, closing resources without
 * throwing, reporting connectivity and device form, producing a persistent per-install ID, and
 * managing the process-wide HTTP response cache. The install ID is created once as a file holding
 * a random UUID and then memoized. The cache is set up by installHttpCacheIfNull, whose outcome
 * useHttpCache reports, and is flushed or closed through flushHttpCache. The ID, connectivity and
 * tablet helpers reach Android through AppContextProvider, so that context must be available
 * before they are called.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Utils {

    public static final String DEFAULT_ENCODING = "UTF-8";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Read the contents of the InputStream specifying the encoding. If encoding is null, it defaults to "UTF-8" as the encoding.
     *
     * @param encoding  the character encoding to use when reading the input stream.
     * @param inputStream The InputStream to be drained.
     * @return The input stream data as a String.
     *
     * @throws IOException
     */
    public static String drainInputStream(InputStream inputStream, String encoding) throws IOException {
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        InputStreamReader in = new InputStreamReader(inputStream,  encoding);
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[BUFFER_SIZE];
        int charsRead = -1;
        // Reads up to 4096 chars at a time until the reader reports end of stream; the stream is
        // left open, so closing it stays with the caller.
        while ((charsRead = in.read(chars)) != -1) {
            sb.append(chars, 0, charsRead);
        }
        return sb.toString();
    }

    /**
     * Null is ignored, and an IOException from close is reported to analytics and the log instead
     * of propagating, so it can sit in finally blocks without replacing an earlier exception.
     */
    public static void safeClose(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                AppAnalytics.getInstance().onHandledException(e);
                Log.error(Utils.class, "safeClose() error", e);
            }
        }
    }

    public static String generateUniqueAppID() {
        return Installation.id(AppContextProvider.getContext());
    }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) AppContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a true result does not
        // guarantee that traffic will get through.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    public static boolean isTablet() {
        Resources res = AppContextProvider.getContext().getResources();
        // The value comes from a boolean resource, so it follows whatever resource qualifiers
        // define isTablet.
        return res.getBoolean(R.bool.isTablet);
    }

    public static boolean hasWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Per-install ID stored in a file named INSTALLATION in internal storage; it survives
     * restarts, but clearing app data removes the file and a new ID is generated.
     */
    private static class Installation {
        private static String sID = null;
        private static final String INSTALLATION = "INSTALLATION";

        /**
         * Synchronized so concurrent first calls cannot both write the file; after the first
         * success sID is returned without touching disk. IO failures are rethrown unchecked and
         * leave sID null, so the next call tries again.
         */
        public synchronized static String id(Context context) {
            if (sID == null) {
                File installation = new File(context.getFilesDir(), INSTALLATION);
                try {
                    if (!installation.exists()) writeInstallationFile(installation);
                    sID = readInstallationFile(installation);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            return sID;
        }

        private static String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // The whole file is read, so the ID is exactly the bytes written, a 36-character UUID
            // string.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }

        private static void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();
        }
    }

    /**
     * Set true only when installHttpCacheIfNull could use neither cache directory, and reset at
     * the start of each install attempt.
     */
    private static boolean cacheInstallFailed = false;

    public static boolean isHttpCacheInstalled() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        return cache != null;
    }

    public static boolean useHttpCache() {
        return !cacheInstallFailed;
    }

    public static void installHttpCacheIfNull(Context ctx) {
        if (!isHttpCacheInstalled()) {

            // The external cache directory is only tried first on KitKat
            boolean usingExternalCacheIfAvailable = false;
            // Only on KitKat (API 19) is the external cache directory tried first; other versions
            // go straight to internal storage.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                usingExternalCacheIfAvailable = true;
            }

            //  create cache
            cacheInstallFailed = false;
            boolean installedCache = false;
            if (usingExternalCacheIfAvailable) {
                File cacheDirectory = ctx.getExternalCacheDir();
                if (cacheDirectory != null) {
                    try {
                        installHttpResponseCache(cacheDirectory);
                        installedCache = true;
                    } catch (IOException e) {
                        Log.error(Utils.class, "HTTP response (external) cache installation failed:" + e);
                        AppAnalytics.getInstance().onHandledException(e);
                    }
                } else {
                    Log.error(Utils.class, "HTTP response (external) cache installation not attempted: getExternalCacheDir() returned null");
                }
            }

            // Internal storage is used when the external directory was skipped, unavailable or
            // failed to install.
            if (!installedCache)
            {
                File cacheDirectory = ctx.getCacheDir();
                if (cacheDirectory != null) {
                    try {
                        installHttpResponseCache(cacheDirectory);
                        installedCache = true;
                    } catch (IOException e) {
                        Log.error(Utils.class, "HTTP response (internal) cache installation failed:" + e);
                        AppAnalytics.getInstance().onHandledException(e);
                    }
                } else {
                    Log.error(Utils.class, "HTTP response (internal) cache installation not attempted: getCacheDir() returned null");
                }
            }

            // Neither cache directory could be used
            if (!installedCache)
            {
                cacheInstallFailed = true;
            }
        }
    }

    private static void installHttpResponseCache(File cacheDirectory) throws IOException {
        cacheDirectory = new File(cacheDirectory, "http");
        // The cache lives in an "http" subdirectory capped at 1024*1024*10 = 10,485,760 bytes (10
        // MiB).
        HttpResponseCache.install(cacheDirectory, 1024 * 1024 * 10);
    }

    /**
     *  Flush the HTTP cache to disk
     *
     * @param close true if the cache should be closed, false if just a flush is requested
     */
    public static void flushHttpCache(boolean close)
    {
        // Does nothing when no cache is installed; with close true the cache is flushed before
        // closing, and a close failure is only reported to analytics.
        if (isHttpCacheInstalled()) {
            Log.debug(Utils.class, "flush & close HttpResponseCache");
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            cache.flush();
            if (close) {
                try {
                    cache.close();
                } catch (IOException e) {
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        }
    }
}
