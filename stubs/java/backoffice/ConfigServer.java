// Stand-in for the back office's config web server (user list, checklists, send buttons, hazards,
// driver events, driver scores over HTTPS): the company's server cannot be had here. It serves the
// files of a folder (stubs/data/web) to the app's basic-auth account.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

    public static final int HTTP_PORT = 8180;
    public static final int HTTPS_PORT = 8443;
    public static final String KEYSTORE = "target/stub-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "stub-pass";
    /**
     * The defaults of data_logging_server_username / _password in res/xml/preference.xml.
     */
    private static final String ACCOUNT = "driverapp:fleet-pass";
    /**
     * In driver event files, {now-N} stands for N minutes before now, written as the app reads
     * Datetime (dd/MM/yyyy HH:mm:ss at UTC+11), so the events are always recent.
     */
    private static final Pattern MINUTES_AGO = Pattern.compile("\\{now-(\\d+)\\}");

    private final File webRoot;
    private HttpServer http;
    private HttpsServer https;

    private ConfigServer(File webRoot) {
        this.webRoot = webRoot;
    }

    /**
     * Starts HTTP on 127.0.0.1:8180 and HTTPS on 127.0.0.1:8443, and makes this JVM trust the
     * HTTPS key (the app runs in the same JVM in tests and in the start command).
     */
    public static ConfigServer start(File webRoot) throws Exception {
        ConfigServer server = new ConfigServer(webRoot);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        };
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        server.http.createContext("/", handler);
        server.http.start();

        File keyStoreFile = new File(KEYSTORE);
        if (!keyStoreFile.exists()) {
            keyStoreFile.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backoffice",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                    "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.https.createContext("/", handler);
        server.https.start();

        // Read when this JVM first makes its default SSL context, so it must come before the
        // app's first HTTPS request.
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.out.println("Config server on http://127.0.0.1:" + HTTP_PORT + "/ and https://127.0.0.1:" + HTTPS_PORT + "/ serving " + webRoot);
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // GET and POST alike; a body, if any, is read and dropped.
        InputStream body = exchange.getRequestBody();
        while (body.read() != -1) {
        }
        body.close();

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "basic " + Base64.getEncoder().encodeToString(ACCOUNT.getBytes("UTF-8"));
        if (auth == null || !auth.trim().equalsIgnoreCase(expected)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backoffice\"");
            send(exchange, 401, "Unauthorized\n".getBytes("UTF-8"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // The app puts display names into URLs unencoded: a space splits the request line, and
        // the rest of the path arrives in front of the protocol.
        String protocol = exchange.getProtocol();
        if (protocol.indexOf(' ') > 0) {
            path += " " + protocol.substring(0, protocol.lastIndexOf(' '));
        }

        File file;
        if (path.equals("/PTCRequest.php")) {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && !query.containsKey(pair.substring(0, eq))) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String vehicle = query.get("vehicle");
            file = new File(webRoot, "ptc/" + vehicle + ("true".equals(query.get("day")) ? ".day" : ".xml"));
        } else {
            file = new File(webRoot, path);
        }
        if (!file.isFile()) {
            send(exchange, 404, "Not found\n".getBytes("UTF-8"));
            return;
        }

        byte[] content = Files.readAllBytes(file.toPath());
        if (path.startsWith("/drivers/")) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT+11:00"));
            Matcher matcher = MINUTES_AGO.matcher(new String(content, "UTF-8"));
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                long minutes = Long.parseLong(matcher.group(1));
                matcher.appendReplacement(text, format.format(new Date(System.currentTimeMillis() - minutes * 60000)));
            }
            matcher.appendTail(text);
            content = text.toString().getBytes("UTF-8");
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".xml") || path.startsWith("/drivers/") ? "text/xml" : "text/plain");
        send(exchange, 200, content);
    }

    private static void send(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data/web"));
    }
}
