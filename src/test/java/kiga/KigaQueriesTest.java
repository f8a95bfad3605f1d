/*
 * Starts stubs/NidaService.java in a child JVM on a free port and points the JVM's HTTP proxy
 * settings at it. It captures System.out while KigaQueries.test and nidaFetch run, then expects a
 * registry record's nida value on the first printed line and not found on the second.
 */
package kiga;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/* The NIDA look-up, against the stand-in in stubs/ reached through the JVM's proxy settings. */
class KigaQueriesTest {

    @Test
    void nidaFetchPrintsTheRegistryRecordOrNotFound() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed so the service can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process service = new ProcessBuilder(java, "stubs/NidaService.java", String.valueOf(port)).start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Waits for the service's single startup line, which is printed only after
            // server.start, so no request goes out before it listens.
            new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setOut(new PrintStream(printed));
            KigaQueries.test();
            KigaQueries.nidaFetch("0799999999", "John", "Smith");
        } finally {
            System.setOut(out);
            // The default proxy selector uses http.proxyPort only when http.proxyHost is set, so
            // clearing the host is enough to turn the proxy off.
            System.clearProperty("http.proxyHost");
            service.destroy();
        }
        String[] lines = printed.toString().split("\n");
        assertTrue(lines[0].contains("\"nida\":\"19900101-11111-00001-21\""), lines[0]);
        assertTrue(lines[1].contains("not found"), lines[1]);
    }
}
