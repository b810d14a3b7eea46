// Stand-in for the back office's config web server (user list, checklists, send buttons, hazards,
// driver events, driver scores over HTTPS): the company's server cannot be had here. It serves the
// files of a folder (stubs/data/web) to the app's basic-auth account. It reads requests itself
// rather than through com.sun.net.httpserver, because the app puts display names into URLs
// unencoded and that server drops whatever follows a space in the request line.
package backoffice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    private ServerSocket http;
    private ServerSocket https;

    private ConfigServer(File webRoot) {
        this.webRoot = webRoot;
    }

    /**
     * Starts HTTP on 127.0.0.1:8180 and HTTPS on 127.0.0.1:8443, and makes this JVM trust the
     * HTTPS key (the app runs in the same JVM in tests and in the start command).
     */
    public static ConfigServer start(File webRoot) throws Exception {
        ConfigServer server = new ConfigServer(webRoot);
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        server.http = new ServerSocket(HTTP_PORT, 50, localhost);
        server.serve(server.http);

        File keyStoreFile = new File(KEYSTORE);
        if (!keyStoreFile.exists()) {
            keyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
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
        server.https = sslContext.getServerSocketFactory().createServerSocket(HTTPS_PORT, 50, localhost);
        server.serve(server.https);

        // Read when this JVM first makes its default SSL context, so it must come before the
        // app's first HTTPS request.
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.out.println("Config server on http://127.0.0.1:" + HTTP_PORT + "/ and https://127.0.0.1:"
                + HTTPS_PORT + "/ serving " + webRoot);
        return server;
    }

    public void stop() {
        try {
            http.close();
            https.close();
        } catch (IOException e) {
        }
    }

    /**
     * Accepts on a daemon thread and answers each connection on its own thread.
     */
    private void serve(final ServerSocket serverSocket) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread answer = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(socket);
                            }
                        });
                        answer.setDaemon(true);
                        answer.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "config-server-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * One request per connection, GET and POST alike (a body is read and dropped).
     */
    private void answer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            String auth = null;
            int length = 0;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, Math.max(colon, 0)).trim();
                if (name.equalsIgnoreCase("Authorization")) {
                    auth = line.substring(colon + 1).trim();
                } else if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            for (int i = 0; i < length && in.read() != -1; i++) {
            }
            if (requestLine == null || requestLine.indexOf(' ') == requestLine.lastIndexOf(' ')) {
                return;
            }

            // Everything between the method and the protocol, spaces included.
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            String path = target;
            Map<String, String> query = new HashMap<>();
            int question = target.indexOf('?');
            if (question >= 0) {
                path = target.substring(0, question);
                for (String pair : target.substring(question + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && !query.containsKey(pair.substring(0, eq))) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            path = URLDecoder.decode(path, "UTF-8");

            String expected = "basic " + Base64.getEncoder().encodeToString(ACCOUNT.getBytes("UTF-8"));
            if (auth == null || !auth.equalsIgnoreCase(expected)) {
                send(socket, "401 Unauthorized", "text/plain", "Unauthorized\n".getBytes("UTF-8"));
                return;
            }

            File file;
            if (path.equals("/PTCRequest.php")) {
                file = new File(webRoot, "ptc/" + query.get("vehicle") + ("true".equals(query.get("day")) ? ".day" : ".xml"));
            } else {
                file = new File(webRoot, path);
            }
            if (!file.isFile()) {
                send(socket, "404 Not Found", "text/plain", "Not found\n".getBytes("UTF-8"));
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
            send(socket, "200 OK", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".xml") || path.startsWith("/drivers/") ? "text/xml" : "text/plain", content);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void send(Socket socket, String status, String type, byte[] content) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
                + (status.startsWith("401") ? "\r\nWWW-Authenticate: Basic realm=\"backoffice\"" : "")
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(content);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data/web"));
        Thread.currentThread().join();
    }
}
