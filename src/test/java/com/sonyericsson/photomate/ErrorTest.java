/*
 * Checks the error code the app shows in state 11 when a download fails: 2 with no server on port
 * 8347, 3 when the package is cut short, and 6 when it exceeds the free space. It also checks that
 * RIGHT_SOFT on the progress screen cancels without installing. Tests run in name order on one
 * app.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import host.ModuleServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrorTest {
    private static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start(Harness.home("error"), "en");
        gui = Gui.getInstance();
        // Module 1 is not installed, so SELECT on it offers a download and a second SELECT starts
        // it.
        gui.selected = 1;
    }

    /** Asks to download the selected module 1 and waits for the error screen's code. */
    private static int downloadError() throws Exception {
        Harness.press(Harness.SELECT);
        gui.keyPressed(Harness.SELECT);
        Harness.waitFor(() -> gui.state == 11);
        int code = gui.getErrorCode();
        Harness.press(Harness.SELECT);
        assertEquals(0, gui.state);
        assertFalse(gui.moduleList.isActive(1));
        return code;
    }

    @Test
    public void a_withTheServerStoppedNothingConnects() throws Exception {
        assertEquals(2, downloadError());
        // The update check fails with the same code.
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> gui.state == 11);
        assertEquals(2, gui.getErrorCode());
        Harness.press(Harness.SELECT);
    }

    @Test
    public void b_packageCutShortLosesTheConnection() throws Exception {
        // Only one connection is served: the reply promises 5000 bytes but sends 1000 and closes,
        // so the download loses its connection.
        try (ServerSocket server = new ServerSocket(8347, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reads the request first so the reply follows it.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes("US-ASCII"));
                    out.write(new byte[1000]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
            assertEquals(3, downloadError());
        }
    }

    @Test
    public void c_packageLargerThanTheFreeSpaceIsRefused() throws Exception {
        // The emulator's record stores report 1 MiB free.
        File content = new File("target/home/error-content");
        new File(content, "module_1").mkdirs();
        // This one file alone fills the 1 MiB the record stores report as free.
        Files.write(new File(content, "module_1/big.png").toPath(), new byte[1024 * 1024]);
        HttpServer server = ModuleServer.start(8347, content);
        try {
            assertEquals(6, downloadError());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void d_backOnTheProgressScreenCancelsTheDownload() throws Exception {
        HttpServer server = ModuleServer.start(8347, new File("stubs/modules"));
        try {
            Harness.press(Harness.SELECT);
            gui.keyPressed(Harness.SELECT);
            // State 6 is the progress screen; after 150 ms of downloading, RIGHT_SOFT returns to
            // the grid, and the second wait shows the download does not finish in the background.
            assertEquals(6, gui.state);
            Thread.sleep(150);
            Harness.press(Harness.RIGHT_SOFT);
            assertEquals(0, gui.state);
            Thread.sleep(1000);
            assertFalse(gui.moduleList.isActive(1));
            assertEquals(0, gui.state);
        } finally {
            server.stop(0);
        }
    }
}
