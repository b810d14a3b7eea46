// Starts the stand-ins for the back office's servers (config web server and data-logging server,
// which cannot be had here) and keeps them running until the process is stopped.
package backoffice;

import java.io.File;

public class StubServers {

    public static void main(String[] args) throws Exception {
        ConfigServer.start(new File(args.length > 0 ? args[0] : "stubs/data/web"));
        DataLoggingServer.start();
        System.out.println("Back-office stand-ins running; stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}
