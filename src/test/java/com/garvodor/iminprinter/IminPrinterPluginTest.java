/*
 * Calls the IminPrinter plugin through CapacitorApp's bridge and checks what PrinterHelper
 * records. Each test points PrinterHelper's directory property at a new temporary folder. Printed
 * receipts show up there as numbered PNG bitmaps, along with journal.txt, which lists the printer
 * commands in order. STATUS_PROPERTY sets the printer state the plugin sees. tearDown closes the
 * app and clears both properties, so no later test inherits the folder or a failing status.
 */
package com.garvodor.iminprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.imin.printer.PrinterHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import support.CapacitorApp;

/** The IminPrinter plugin's jobs, called through the Capacitor app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class IminPrinterPluginTest {
    /**
     * The plugin name used to call it through the bridge.
     */
    private static final String PLUGIN = "IminPrinter";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File printed;
    private CapacitorApp capacitor;

    @Before
    public void setUp() throws Exception {
        printed = temp.newFolder("printer");
        // The output folder is set before the app is launched.
        System.setProperty(PrinterHelper.DIR_PROPERTY, printed.getPath());
        capacitor = CapacitorApp.launch();
    }

    @After
    public void tearDown() {
        capacitor.close();
        System.clearProperty(PrinterHelper.DIR_PROPERTY);
        System.clearProperty(PrinterHelper.STATUS_PROPERTY);
    }

    private JSONObject print(String method, JSONObject options) {
        // callAndWait returns the whole call result; the plugin's answer (status, message, value)
        // is under "data".
        return capacitor.callAndWait(PLUGIN, method, options).optJSONObject("data");
    }

    private List<String> journal() throws Exception {
        return Files.readAllLines(new File(printed, "journal.txt").toPath());
    }

    private int printedHeight(String name) {
        Bitmap receipt = BitmapFactory.decodeFile(new File(printed, name).getPath());
        // Every receipt bitmap is 576 px wide; only the height depends on the content.
        assertEquals(576, receipt.getWidth());
        return receipt.getHeight();
    }

    @Test
    public void echoAnswersTheValue() throws Exception {
        assertEquals("hi", print("echo", new JSONObject().put("value", "hi")).getString("value"));
    }

    @Test
    public void printTextPrintsTheReceiptItsQrCodeAndCuts() throws Exception {
        JSONObject receipt = new JSONObject().put("storeName", "Main St").put("time_checkin", "2026-12-18 09:00")
                .put("customer_name", "Alice").put("app_id", "A1").put("shift", "2").put("match_amount", "12")
                .put("checkin_id", "CHK-42").put("countMatch", "3");
        JSONObject answer = print("printText", receipt);
        assertEquals(1, answer.getInt("status"));
        assertEquals("Print success", answer.getString("message"));
        // Without countMatch the second receipt is 44 px shorter, 439 against 483.
        receipt.remove("countMatch");
        assertEquals(1, print("printText", receipt).getInt("status"));

        // Each job journals its bitmap, a feed of 20, QR size 12, a QR code of the checkin_id, a
        // feed of 40 and a cut. The PNG numbering continues across jobs, from 001 to 002.
        assertEquals(List.of("bitmap 001.png 576x483", "feed 20", "qrsize 12", "qr 1 CHK-42", "feed 40", "cut",
                "bitmap 002.png 576x439", "feed 20", "qrsize 12", "qr 1 CHK-42", "feed 40", "cut"), journal());
        assertEquals(483, printedHeight("001.png"));
        assertEquals(439, printedHeight("002.png"));
    }

    @Test
    public void printClockInStaffPrintsTheSlipAndCuts() throws Exception {
        JSONObject answer = print("printClockInStaff", new JSONObject().put("storeName", "Main St")
                .put("time_checkin", "09:00").put("staff_name", "Bob").put("shiftName", "Morning"));
        assertEquals(1, answer.getInt("status"));
        assertEquals("Print success", answer.getString("message"));
        // Logo 100 + 30, divider 40, four rows of 44, 5 below the last: 351.
        assertEquals(List.of("bitmap 001.png 576x351", "feed 40", "cut"), journal());
        // The decoded PNG height matches the 351 recorded in the journal.
        assertEquals(351, printedHeight("001.png"));
    }

    @Test
    public void printerNotReadyIsReportedAndNothingPrinted() throws Exception {
        // Pairs of status code and expected message. Both -1 and 1 give the "not connected"
        // message, and an unlisted code such as 42 is echoed back in the text.
        String[][] states = {
                {"3", "Printer cover is open. Please close it."},
                {"7", "No Paper Feed. Please load new paper roll."},
                {"8", "Paper Running Out. Please load new paper roll."},
                {"-1", "The printer is not connected or powered on"},
                {"1", "The printer is not connected or powered on"},
                {"42", "Unknown printer status: 42. Please contact support."}};
        for (String[] state : states) {
            System.setProperty(PrinterHelper.STATUS_PROPERTY, state[0]);
            for (String method : new String[] {"printText", "printClockInStaff"}) {
                // Empty options are enough, since the not-ready status is answered with status 0
                // and nothing is printed.
                JSONObject answer = print(method, new JSONObject());
                assertEquals(0, answer.getInt("status"));
                assertEquals(state[1], answer.getString("message"));
            }
        }
        // No job under any of these states wrote a journal at all.
        assertFalse(new File(printed, "journal.txt").exists());
    }
}
