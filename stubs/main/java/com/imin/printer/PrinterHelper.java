/*
 * STAND-IN for the terminal's built-in thermal printer SDK (no registry serves it; the printer is
 * a device). It keeps what was "printed" where a run can read it: each bitmap as a PNG file
 * (001.png, 002.png, ...) and every call, in order, as a line of journal.txt, in the folder that
 * the system property imin.printer.dir names (default: the app's cache dir, folder printer).
 * Status: -1 (not connected) until initPrinterService has run, then 0 (ready), or the state that
 * the system property imin.printer.status names (3 cover open, 7 no paper, 8 paper running out).
 */
package com.imin.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class PrinterHelper {
    public static final String DIR_PROPERTY = "imin.printer.dir";
    public static final String STATUS_PROPERTY = "imin.printer.status";

    private static final PrinterHelper INSTANCE = new PrinterHelper();

    private File folder;
    private int printed;

    /** Told when a print job ended; 0 is success. */
    public interface PrintCallback {
        void onResult(int code);
    }

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void initPrinterService(Context context) {
        String dir = System.getProperty(DIR_PROPERTY);
        folder = dir != null ? new File(dir) : new File(context.getCacheDir(), "printer");
        folder.mkdirs();
        printed = 0;
    }

    public synchronized int getPrinterStatus() {
        if (folder == null) {
            return -1;
        }
        return Integer.parseInt(System.getProperty(STATUS_PROPERTY, "0"));
    }

    public synchronized void printBitmap(Bitmap bitmap, PrintCallback callback) {
        String name = String.format("%03d.png", ++printed);
        try (FileOutputStream out = new FileOutputStream(new File(checkReady(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("printer: " + e.getMessage(), e);
        }
        journal("bitmap " + name + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        done(callback);
    }

    public synchronized void printAndFeedPaper(int distance) {
        journal("feed " + distance);
    }

    public synchronized void setQrCodeSize(int size) {
        journal("qrsize " + size);
    }

    public synchronized void printQrCodeWithAlign(String text, int align, PrintCallback callback) {
        journal("qr " + align + " " + text);
        done(callback);
    }

    public synchronized void partialCut() {
        journal("cut");
    }

    private File checkReady() {
        if (getPrinterStatus() != 0) {
            throw new IllegalStateException("printer not ready: " + getPrinterStatus());
        }
        return folder;
    }

    private void journal(String line) {
        try (Writer out = new FileWriter(new File(checkReady(), "journal.txt"), true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("printer: " + e.getMessage(), e);
        }
    }

    private static void done(PrintCallback callback) {
        if (callback != null) {
            callback.onResult(0);
        }
    }
}
