/*
 * Checks a remote endpoint for a newer package and downloads it. checkUpdate hands mCheckRunnable
 * to UpdateScheduler, which builds a signed GET query, reads a JSON reply and stores the next
 * allowed check time in SharedPreferences. When the reply carries a url and a version, it
 * schedules mDownloadRunnable. That runnable fetches the bytes, compares them with the returned
 * md5, and writes them to a temp file; after SignatureVerifier accepts the file it renames it to
 * the channel name and notifies the listener. The singleton's fields mChannel, mDownloadUrl, mMd5
 * and mForce carry state from the check to the download, so checkUpdate must run before either
 * runnable.
 */
package com.miui.zeus.landingpage.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /**
     * Base of the check request; the query string is appended directly after it, which is why it
     * ends with a question mark.
     */
    private static final String CHECK_URL = "https://config.update.example/api/checkupdate/lastusefulversion2?";

    private static final String PREFS_NAME = "analytics_updater";
    private static final String KEY_UPDATE_TIME = "updateTime";

    /**
     * Short query keys, each used twice: as the URL parameter name, and, joined directly to its
     * value, as a piece of the signed string. Renaming one changes both the request and the
     * signature input.
     */
    private static final String PARAM_APP_VERSION = "av";
    private static final String PARAM_CONFIG_VERSION = "cv";
    private static final String PARAM_PACKAGE = "p";
    private static final String PARAM_RANDOM = "r";
    private static final String PARAM_MODEL = "m";
    private static final String PARAM_DEVICE = "d";
    private static final String PARAM_APP_CODE = "n";
    private static final String PARAM_VERSION = "v";
    private static final String PARAM_FLAG = "f";
    private static final String PARAM_TIMESTAMP = "ts";
    private static final String PARAM_NONCE = "nonce";
    /**
     * Appended last to the signature input but never sent in the URL, so the server must hold the
     * same value to recompute sign.
     */
    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    /**
     * Bounds in milliseconds for the server-supplied delay between checks; the maximum is thirty
     * times Constants.DELAY_BASE.
     */
    private static final long MIN_DELAY = Constants.MIN_DELAY_BASE;
    private static final long MAX_DELAY = Constants.DELAY_BASE * 30L;

    /**
     * Created lazily under the class lock in getInstance and shared by all callers.
     */
    private static volatile UpdateManager sInstance = null;

    private Context mContext;
    private UpdateListener mListener;

    /**
     * Set by checkUpdate and read later by the download runnable, as the target file path and in
     * the listener callback; each checkUpdate call overwrites it.
     */
    private String mChannel;
    /**
     * Filled from the check reply just before the download runnable is scheduled; an empty mMd5
     * turns off the hash comparison.
     */
    private String mDownloadUrl = "";
    private String mMd5 = "";
    /**
     * Taken from the reply's force field; only the value 1 is reported to the listener as forced.
     */
    private int mForce;

    /**
     * Called on the download runnable's thread, and only after a downloaded file passes the
     * signature check.
     */
    public interface UpdateListener {
        void onUpdateResult(String channel, boolean force);
    }

    private UpdateManager(Context context) {
        mContext = ContextUtils.getAppContext(context);
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
        }
        return sInstance;
    }

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once when UpdateUtils reports blocking; otherwise records the channel and queues
     * the check. It does not consult shouldCheckUpdate, so callers that want the stored delay
     * respected must call that first.
     */
    public void checkUpdate(String channel) {
        if (UpdateUtils.isUpdateBlocked(mContext, TAG)) {
            return;
        }

        Logger.info(TAG, "checkUpdate ");
        mChannel = channel;

        UpdateScheduler.schedule(mCheckRunnable);
    }

    /**
     * Hashes the package name plus a random long seeded from nanoTime, or the random long alone if
     * that throws. Each attempt of the check loop therefore sends a different nonce.
     */
    private String generateNonce() {
        Random random = new Random(System.nanoTime());
        String nonce;
        try {
            nonce = HashUtils.hash(mContext.getPackageName() + ":" + random.nextLong());
        } catch (Exception e) {
            nonce = HashUtils.hash("" + random.nextLong());
        }
        return nonce;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onUpdateResult(mChannel, mForce == 1);
        }
    }

    /**
     * 服务器返回下次的delay时间后做SP缓存，在一次delay周期内不再请求
     */
    public boolean shouldCheckUpdate() {
        if (UpdateUtils.isUpdateBlocked(mContext, TAG)) {
            return false;
        }
        if (!Analytics.isUpdateEnable()) {
            Logger.info(TAG, "Updating is disabled.");
            return false;
        }

        // The stored time is 0 when nothing was saved or after a failed check, so a first run or a
        // previous error lets this return true immediately.
        long nextCheckTime = getNextCheckTime();
        return System.currentTimeMillis() > nextCheckTime;
    }

    /**
     * Both accessors synchronize on the instance so that a write and a read of updateTime do not
     * interleave; apply persists the value asynchronously.
     */
    private synchronized void saveNextCheckTime(long nextCheckTime) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_UPDATE_TIME, nextCheckTime);
        editor.apply();
    }

    private synchronized long getNextCheckTime() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_UPDATE_TIME, 0);
    }

    /**
     * Builds a TLS socket factory whose only trust manager forwards server checks to the platform
     * default X509TrustManager, looked up on first use. Returns null if the SSLContext cannot be
     * created, in which case callers keep the connection's own factory.
     */
    private SSLSocketFactory createSslSocketFactory() {
        TrustManager[] tm = new TrustManager[]{new X509TrustManager() {
            public X509TrustManager delegate;

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                // delegate is cached inside this trust manager, so the lookup runs once per
                // factory; since every connection builds a new factory, it effectively runs once
                // per connection.
                if (delegate == null) {
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // A null KeyStore makes the factory use the platform default trust store.
                        tmf.init((KeyStore) null); // Normally uses trust store
                        TrustManager[] trustManagers = tmf.getTrustManagers();
                        // If several X509 managers are returned, the last one wins.
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                delegate = (X509TrustManager) trustManager;
                            }
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    }
                }
                // A failed lookup rejects the server chain instead of accepting it.
                if (delegate == null) {
                    throw new CertificateException("No X509TrustManager available");
                }
                delegate.checkServerTrusted(x509Certificates, authType);
            }
        }};
        SSLSocketFactory ssf = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tm, new SecureRandom());
            ssf = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssf;
    }

    private Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            final VersionInfo appVersion = Config.APP_VERSION;
            final VersionInfo configVersion = ConfigManager.getInstance(mContext).getVersionInfo();
            long time = System.currentTimeMillis();
            // At most two attempts. The second runs after an exception, or after a reply with code
            // -8, which replaces the request timestamp with one parsed from failMsg.
            for (int i = 0; i < 2; i ++) {
                try {
                    final String deviceString = DeviceInfo.getDevice();
                    final String flagString = DeviceInfo.getFlag();
                    final String modelString = DeviceInfo.getModel();
                    final String appCode = "" + AppInfo.getVersionCode(mContext);
                    final String nonce = generateNonce();
                    final String packageName = mContext.getPackageName();
                    final String randomString = DeviceInfo.getRandom();
                    final String versionString = DeviceInfo.getVersion();

                    // The signature input is each key immediately followed by its value, with no
                    // separators, in a fixed order ending with SIGN_SALT. The URL below sends the
                    // same values in the same order as key=value pairs plus sign; for example, a
                    // device value X appears as dX in the signed string and d=X in the query.
                    StringBuilder signBuilder = new StringBuilder();
                    signBuilder.append(PARAM_APP_VERSION + appVersion)
                            .append(PARAM_CONFIG_VERSION + configVersion)
                            .append(PARAM_DEVICE + deviceString)
                            .append(PARAM_FLAG + flagString)
                            .append(PARAM_MODEL + modelString)
                            .append(PARAM_APP_CODE + appCode)
                            .append(PARAM_NONCE + nonce)
                            .append(PARAM_PACKAGE + packageName)
                            .append(PARAM_RANDOM + randomString)
                            .append(PARAM_TIMESTAMP + time)
                            .append(PARAM_VERSION + versionString)
                            .append(SIGN_SALT);
                    String sign = HashUtils.hash(signBuilder.toString());
                    StringBuilder urlBuilder = new StringBuilder(CHECK_URL);
                    urlBuilder.append(PARAM_APP_VERSION + "=" + appVersion)
                            .append("&" + PARAM_CONFIG_VERSION + "=" + configVersion)
                            .append("&" + PARAM_DEVICE + "=" + deviceString)
                            .append("&" + PARAM_FLAG + "=" + flagString)
                            .append("&" + PARAM_MODEL + "=" + modelString)
                            .append("&" + PARAM_APP_CODE + "=" + appCode)
                            .append("&" + PARAM_NONCE + "=" + nonce)
                            .append("&" + PARAM_PACKAGE + "=" + packageName)
                            .append("&" + PARAM_RANDOM + "=" + randomString)
                            .append("&" + PARAM_TIMESTAMP + "=" + time)
                            .append("&" + PARAM_VERSION + "=" + versionString)
                            .append("&sign=" + sign);

                    Logger.info(TAG, urlBuilder.toString());
                    final URL url = new URL(urlBuilder.toString());
                    // The cast relies on CHECK_URL being an https address.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    SSLSocketFactory sslSocketFactory = createSslSocketFactory();
                    if (sslSocketFactory != null) {
                        connection.setSSLSocketFactory(sslSocketFactory);
                    }
                    // Delegates to the platform default hostname check and treats any exception as
                    // a mismatch.
                    connection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            try {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    });
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(Config.CONNECT_TIMEOUT);
                    connection.connect();

                    // The reply bytes are decoded with the platform default charset.
                    String result = new String(StreamUtils.readBytes(connection.getInputStream()));
                    Logger.info(TAG, "result " + result);

                    JSONObject response = new JSONObject(result);
                    String downloadUrl = response.optString("url");
                    // Missing fields fall back to defaults: code and force to 0, url and v to
                    // empty strings.
                    int failCode = response.optInt("code", 0);
                    String resultVer = response.optString("v");
                    mForce = response.optInt("force", 0);
                    // delay is given in seconds
                    long nextCheckTimeDelay = response.optInt("delay", 0) * 1000L;

                    // A zero or too-small delay becomes getMinDelay and a larger one is capped at
                    // getMaxDelay. For example, delay 5 gives 5000 ms, which is raised to the
                    // minimum if it falls below it.
                    if (nextCheckTimeDelay == 0) {
                        nextCheckTimeDelay = getMinDelay();
                    }
                    if (nextCheckTimeDelay < getMinDelay()) {
                        nextCheckTimeDelay = getMinDelay();
                    } else if (nextCheckTimeDelay > getMaxDelay()){
                        nextCheckTimeDelay = getMaxDelay();
                    }

                    long now = System.currentTimeMillis();
                    // The next check time is saved before the reply is examined further, so even a
                    // reply that offers no update defers later checks.
                    setNextCheckTime(now + nextCheckTimeDelay);
                    Logger.info(TAG, "saved, now=" + now + ", nextCheckTimeDelay=" + nextCheckTimeDelay);
                    // Without both url and v there is nothing to download. Only code -8 leads to
                    // another attempt; any other code ends the run.
                    if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(resultVer)) {
                        if (failCode == -8) {
                            time = parseServerTime(response.optString("failMsg"));
                            continue;
                        }
                        return;
                    }
                    VersionInfo versionInfo = new VersionInfo(resultVer);
                    // When UpdateUtils disallows the network, only a version whose code is 0 still
                    // proceeds to download.
                    if (!UpdateUtils.isNetworkAllowed() && versionInfo.code != 0) {
                        return;
                    }
                    mMd5 = response.optString("md5");
                    mDownloadUrl = downloadUrl;

                    UpdateScheduler.schedule(mDownloadRunnable);
                    return;
                } catch (Exception e) {
                    // Clearing the stored time lets shouldCheckUpdate allow the next request at
                    // once; the loop then retries if this was the first attempt.
                    setNextCheckTime(0);
                    Logger.error(TAG, "exception ", e);
                }
            }
        }
    };

    /**
     * Expects text of the form prefix-number and returns the part after the first dash, so x-12345
     * gives 12345. On empty text, no dash or a non-numeric part it returns the current time, and
     * the retry still runs with a fresh timestamp.
     */
    private long parseServerTime(String failMsg) {
        long retryTime = System.currentTimeMillis(); // 若解析不到服务时间，重试1次
        try {
            String[] parts = failMsg.split("-");
            retryTime = Long.parseLong(parts[1]);
        } catch (Exception e) {
        }
        return retryTime;
    }

    private void setNextCheckTime(long nextCheckTime) {
        saveNextCheckTime(nextCheckTime);
    }

    /**
     * Public so other code can read the same bounds that are applied to the server delay.
     */
    public static long getMinDelay() {
        return MIN_DELAY;
    }

    public static long getMaxDelay() {
        return MAX_DELAY;
    }

    /**
     * Expects mDownloadUrl and mMd5 to have been set by mCheckRunnable, which is the only place
     * that schedules it.
     */
    private Runnable mDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                final URL url = new URL(mDownloadUrl);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                SSLSocketFactory sslSocketFactory = createSslSocketFactory();
                if (sslSocketFactory != null) {
                    connection.setSSLSocketFactory(sslSocketFactory);
                }
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(Config.CONNECT_TIMEOUT);
                connection.connect();
                // Any status other than 200 ends the download without logging.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] data = StreamUtils.readBytes(connection.getInputStream());
                    // The hash is compared ignoring case and only when the reply supplied an md5;
                    // a mismatch discards the data.
                    if (!TextUtils.isEmpty(mMd5)) {
                        String md5 = HashUtils.hash(data);
                        if (!mMd5.equalsIgnoreCase(md5)) {
                            data = null;
                        }
                    }
                    if (data != null) {
                        Log.d(Logger.getTag(TAG), "download apk success.");
                        // Writing to a temp name first means the file named by mChannel is
                        // replaced only after the signature check passes.
                        File file = new File(mChannel + ".tmp");
                        FileOutputStream os = null;
                        try {
                            os = new FileOutputStream(file);
                            os.write(data);
                            os.flush();
                            // Closed and nulled here so the close in the finally block does
                            // nothing on success, while still covering a write that throws.
                            os.close();
                            os = null;

                            if (SignatureVerifier.verify(
                                    ContextUtils.getApkInfo(mContext, file))) {
                                Log.d(Logger.getTag(TAG), "verify signature success");
                                // This is the only path that notifies the listener; it reports
                                // mForce from the latest check.
                                file.renameTo(new File(mChannel));
                                notifyListener();
                            } else {
                                Log.e(Logger.getTag(TAG), "verify signature failed");
                            }
                        } catch (Exception e) {
                            Log.e(Logger.getTag(TAG), "mDownloader e", e);
                        } finally {
                            StreamUtils.close(os);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(Logger.getTag(TAG), "mDownloader exception", e);
            }
        }
    };
}
