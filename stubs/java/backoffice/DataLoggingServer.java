// Stand-in for the back office's data-logging server: the company's server cannot be had here.
// It takes the app's event lines (CRLF-ended text over plain TCP), appends them to a log file and
// keeps them in memory for tests.
package backoffice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataLoggingServer {

    public static final int PORT = 5140;
    public static final String LOG_FILE = "target/datalog.log";

    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private final File logFile = new File(LOG_FILE);
    private ServerSocket serverSocket;

    /**
     * Listens on 127.0.0.1:5140; each connection is read on its own thread.
     */
    public static DataLoggingServer start() throws IOException {
        final DataLoggingServer server = new DataLoggingServer();
        server.logFile.getParentFile().mkdirs();
        server.serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.accept();
            }
        }, "datalogging-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Data-logging server on 127.0.0.1:" + PORT + ", writing " + server.logFile);
        return server;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(socket);
                    }
                }, "datalogging-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (logFile) {
                    Writer out = new FileWriter(logFile, true);
                    out.write(line + "\r\n");
                    out.close();
                }
                System.out.println("datalog: " + line);
                lines.add(line);
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Every line received so far, oldest first. Synchronize on the list while iterating it.
     */
    public List<String> getLines() {
        return lines;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
