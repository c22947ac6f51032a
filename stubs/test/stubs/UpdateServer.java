// Stand-in for the update server that UpdateManager asks, which can't be had here. It serves
// https://config.update.example on 127.0.0.1:443 (stubs/hosts points the name here) with the key
// in stubs/server.p12, and works each answer out from the request and the packages in FOLDER.
// Run alone: java stubs/test/stubs/UpdateServer.java FOLDER [DELAY_SECONDS] [CLOCK_OFFSET_MS]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final long MAX_CLOCK_SKEW = 5 * 60 * 1000L;

    private final File mFolder;
    private final long mDelaySeconds;
    private final long mClockOffset;
    private HttpsServer mServer;
    public String mKeyStore = "stubs/server.p12";
    public String mDownloadHost = "config.update.example";

    public UpdateServer(File folder, long delaySeconds, long clockOffset) {
        mFolder = folder;
        mDelaySeconds = delaySeconds;
        mClockOffset = clockOffset;
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 24 * 60 * 60,
                args.length > 2 ? Long.parseLong(args[2]) : 0).start();
        System.out.println("UpdateServer serving " + args[0] + " on https://config.update.example");
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(mKeyStore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/api/checkupdate/lastusefulversion2", this::check);
        mServer.createContext("/download/", this::download);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String sign = params.remove("sign");
        StringBuilder signed = new StringBuilder();
        params.forEach((name, value) -> signed.append(name).append(value));
        long now = System.currentTimeMillis() + mClockOffset;
        if (!md5((signed + SIGN_SALT).getBytes(StandardCharsets.UTF_8)).equals(sign)) {
            reply(exchange, "{\"code\":-1,\"failMsg\":\"sign\"}");
        } else if (Math.abs(Long.parseLong(params.get("ts")) - now) > MAX_CLOCK_SKEW) {
            reply(exchange, "{\"code\":-8,\"failMsg\":\"ts-" + now + "\"}");
        } else {
            long current = version(params.get("cv"));
            File newest = null;
            long newestVersion = current;
            File[] files = mFolder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                if (name.matches("\\d+\\.\\d+\\.\\d+\\.apk") && version(name) > newestVersion) {
                    newest = file;
                    newestVersion = version(name);
                }
            }
            if (newest == null) {
                reply(exchange, "{\"delay\":" + mDelaySeconds + "}");
                return;
            }
            String v = newest.getName().substring(0, newest.getName().length() - ".apk".length());
            reply(exchange, "{\"url\":\"https://" + mDownloadHost + "/download/" + newest.getName()
                    + "\",\"v\":\"" + v + "\",\"md5\":\"" + md5(Files.readAllBytes(newest.toPath()))
                    + "\",\"force\":" + ((newestVersion >> 40) > (current >> 40) ? 1 : 0) + ",\"delay\":" + mDelaySeconds + "}");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, exchange.getRequestURI().getPath().substring("/download/".length()));
        if (!file.isFile() || !file.getParentFile().equals(mFolder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    /** major.minor.code as one number that orders versions; a part that is missing or not a number is 0. */
    private static long version(String text) {
        String[] parts = text.split("\\.");
        long version = 0;
        for (int i = 0; i < 3; i++) {
            long part = 0;
            try {
                part = Long.parseLong(parts[i]);
            } catch (RuntimeException e) {
                // stays 0
            }
            version = version << 20 | part;
        }
        return version;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
