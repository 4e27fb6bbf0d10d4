/*
 * Exposes receipt printing to a Capacitor web app through a built-in thermal printer driven by the
 * SDK's PrinterHelper singleton. Each print method first checks the printer status. When the
 * status is 0 it draws the receipt text and logo onto a 576-pixel-wide bitmap, crops the bitmap to
 * the used height, and sends it to the printer, followed by paper feeds and a partial cut. Any
 * other status is mapped to a readable message. Every call resolves, never rejects, with a numeric
 * status (1 printed, 0 not printed) and a message, so callers must inspect status rather than rely
 * on promise rejection.
 */
package com.garvodor.iminprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.imin.printer.PrinterHelper;

@CapacitorPlugin(name = "IminPrinter")
public class IminPrinterPlugin extends Plugin {
    private static final String TAG = "TextPicFragment";

    public static int fontSize = 40, lineSpace = 1, font = 0, mAlignment = 0, textSpace = 0, carrierFont = 0;
    public static String carrierFontStr = "";

    /**
     * Only echo uses this delegate; its result is returned unchanged under the key "value".
     */
    private IminPrinter implementation = new IminPrinter();

    @Override
    public void load() {
        super.load();
        // Binds the printer service to the app context when Capacitor loads the plugin, so it is
        // in place before any plugin method asks PrinterHelper for status or sends print jobs.
        PrinterHelper.getInstance().initPrinterService(getContext());
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    /**
     * Prints a check-in receipt: logo, title, time, a divider, labelled rows, a large centred
     * match amount, then a QR code of checkin_id. Missing call options fall back to the defaults
     * below, so an absent field prints as an empty value rather than failing; countMatch is the
     * only optional row.
     */
    @PluginMethod
    public void printText(PluginCall call) {
        int status = PrinterHelper.getInstance().getPrinterStatus();
        String message = "";
        // Only status 0 proceeds to drawing; every other value takes the message branch and
        // nothing is sent to the printer.
        if(status == 0) {
            String storeName = call.getString("storeName", "");
            String time_checkin = call.getString("time_checkin", "");
            String customer_name = call.getString("customer_name", "");
            String app_id = call.getString("app_id", "");
            String shift = call.getString("shift", "1");
            String match_amount = call.getString("match_amount", "0");
            String checkin_id = call.getString("checkin_id", "");
            String countMatch = call.getString("countMatch", "");

            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                int printWidth = 576;
                int lineSpacing = 4;

                // Any exception from decoding, scaling, drawing or the printer calls is caught
                // below and reported as status 0.
                Bitmap logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.black_logo);
                Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap, 130, 100, true);
                int textHeight = 40;

                // The canvas is a fixed 1000 px tall and is cropped later to currentY; the rows
                // must stay within that height or the crop's createBitmap throws and the catch
                // reports failure.
                Bitmap resultBitmap = Bitmap.createBitmap(printWidth, 1000, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(resultBitmap);
                // A new bitmap starts zeroed, which is black in RGB_565, so it is filled white
                // first to leave the background blank on paper.
                canvas.drawColor(Color.WHITE);

                // Centres the 130x100 logo: (576 - 130) / 2 = 223, and the next baseline sits 30
                // px below it at y = 130.
                int logoX = (printWidth - scaledLogo.getWidth()) / 2;
                int currentY = 0;
                canvas.drawBitmap(scaledLogo, logoX, currentY, null);
                currentY += scaledLogo.getHeight() + 30;

                paint.setTextSize(50);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                float textWidth = paint.measureText("Northwind-Co");
                float textX = (printWidth - textWidth) / 2;
                // drawText's y is the text baseline, so each currentY is the baseline of its row,
                // not its top.
                canvas.drawText("Northwind-Co", textX, currentY, paint);

                paint.setTextSize(28);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));
                float textTimeWidth = paint.measureText(time_checkin);
                currentY += textHeight + lineSpacing;
                // Right-aligns a value by starting it at printWidth minus its measured width, so
                // it ends at the right edge; the same pattern is used for every labelled row
                // below.
                canvas.drawText(time_checkin, printWidth - textTimeWidth, currentY, paint);

                currentY += textHeight;
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                String lineText = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
                float lineWidth = paint.measureText(lineText);
                float lineX = (printWidth - lineWidth) / 2;
                // The divider is drawn at the 28 px size set just before, centred by its measured
                // width.
                canvas.drawText(lineText, lineX, currentY, paint);

                paint.setTextSize(28);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

                // Each row advances by textHeight + lineSpacing = 44 px; from y = 214 after the
                // divider, the store, customer, app ID and shift baselines fall at 258, 302, 346
                // and 390.
                currentY += textHeight + lineSpacing;
                canvas.drawText("Store Name:", 0, currentY, paint);
                float storeNameWidth = paint.measureText(storeName);
                canvas.drawText(storeName, printWidth - storeNameWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("Customer:", 0, currentY, paint);
                float customerNameWidth = paint.measureText(customer_name);
                canvas.drawText(customer_name, printWidth - customerNameWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("App ID:", 0, currentY, paint);
                float appIdWidth = paint.measureText(app_id);
                canvas.drawText(app_id, printWidth - appIdWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("Shift:", 0, currentY, paint);
                float shiftWidth = paint.measureText(shift);
                canvas.drawText(shift, printWidth - shiftWidth, currentY, paint);

                // The row is skipped for a null or empty countMatch, which shifts the amount and
                // everything after it up by 44 px.
                if(!TextUtils.isEmpty(countMatch)) {
                    currentY += textHeight + lineSpacing;
                    canvas.drawText("Matching Count:", 0, currentY, paint);
                    float countMatchWidth = paint.measureText(countMatch);
                    canvas.drawText(countMatch, printWidth - countMatchWidth, currentY, paint);
                }

                paint.setTextSize(70);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                // This is a 44 px step even though the text is 70 px, so the amount baseline is
                // 434 without the count row or 478 with it.
                currentY += textHeight + lineSpacing;
                float matchAmountWidth = paint.measureText(match_amount);
                float matchAmountX = (printWidth - matchAmountWidth) / 2;
                canvas.drawText(match_amount, matchAmountX, currentY, paint);

                // Adds 5 px below the last baseline for descenders; the crop height is then 439 or
                // 483.
                currentY += 5;
                Bitmap croppedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, printWidth, currentY);

                // Prints the image, then feeds paper, prints the QR code and cuts, in that order.
                PrinterHelper.getInstance().printBitmap(croppedBitmap, null);
                PrinterHelper.getInstance().printAndFeedPaper(20);

                // The size is set before the QR call so it applies to this code; the QR content is
                // checkin_id, which defaults to an empty string.
                PrinterHelper.getInstance().setQrCodeSize(12);
                PrinterHelper.getInstance().printQrCodeWithAlign(checkin_id, 1, null);
                PrinterHelper.getInstance().printAndFeedPaper(40);

                PrinterHelper.getInstance().partialCut();

                JSObject ret = new JSObject();
                ret.put("status", 1);
                ret.put("message", "Print success");
                // Resolved with status 1 once the printer calls return.
                call.resolve(ret);
            } catch (Exception ex) {
                Log.e(TAG, "Print failed", ex);
                JSObject ret = new JSObject();
                ret.put("status", 0);
                ret.put("message", "Print failed");
                // Failure is also resolved rather than rejected, with status 0 and a fixed
                // message; the exception detail goes only to the log.
                call.resolve(ret);
            }

        } else {
            // Statuses 1 and -1 share one message; any value not listed gets a generic message
            // that includes the raw code.
            switch (status) {
                case 1:
                case -1:
                    message = "The printer is not connected or powered on";
                    break;
                case 3:
                    message = "Printer cover is open. Please close it.";
                    break;
                case 7:
                    message = "No Paper Feed. Please load new paper roll.";
                    break;
                case 8:
                    message = "Paper Running Out. Please load new paper roll.";
                    break;
                default:
                    message = "Unknown printer status: " + status + ". Please contact support.";
            }
            Log.e("Printer", "Cannot print: Status = " + status);
            JSObject ret = new JSObject();
            ret.put("message", message);
            ret.put("status", 0);
            // The response carries status 0 with the mapped message.
            call.resolve(ret);
        }


    }

    /**
     * Prints a staff clock-in slip with the same status check, canvas setup and response shape as
     * printText. It has fewer rows, no amount, no QR code and a single 40-line feed before the
     * cut. Unlike printText, the catch here does not log the exception.
     */
    @PluginMethod
    public void printClockInStaff(PluginCall call) {
        int status = PrinterHelper.getInstance().getPrinterStatus();
        Log.e("printClockInStaff: ", "status" + status);
        String message;
        if(status == 0) {
            String storeName = call.getString("storeName", "");
            String time_checkin = call.getString("time_checkin", "");
            String staff_name = call.getString("staff_name", "");
            String shiftName = call.getString("shiftName", "");

            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                int printWidth = 576;
                int lineSpacing = 4;

                // Logo placement matches printText: the logo is centred at x = 223 and the title
                // baseline falls at y = 130.
                Bitmap logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.black_logo);
                Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap, 130, 100, true);
                int textHeight = 40;

                Bitmap resultBitmap = Bitmap.createBitmap(printWidth, 1000, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawColor(Color.WHITE);

                int logoX = (printWidth - scaledLogo.getWidth()) / 2;
                int currentY = 0;
                canvas.drawBitmap(scaledLogo, logoX, currentY, null);
                currentY += scaledLogo.getHeight() + 30;

                paint.setTextSize(50);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                float textWidth = paint.measureText("Northwind-Co");
                float textX = (printWidth - textWidth) / 2;
                canvas.drawText("Northwind-Co", textX, currentY, paint);

                // The divider is drawn while the paint is still at the title's 50 px size, so it
                // is measured wider than in printText; if it exceeds 576 px, lineX goes negative
                // and both ends are clipped.
                currentY += textHeight;
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                String lineText = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
                float lineWidth = paint.measureText(lineText);
                float lineX = (printWidth - lineWidth) / 2;
                canvas.drawText(lineText, lineX, currentY, paint);

                // The rows below use 28 px bold, each 44 px apart. Starting at y = 170 after the
                // divider, the baselines fall at 214, 258, 302 and 346.
                paint.setTextSize(28);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

                currentY += textHeight + lineSpacing;
                canvas.drawText("Store Name:", 0, currentY, paint);
                float storeNameWidth = paint.measureText(storeName);
                canvas.drawText(storeName, printWidth - storeNameWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("Staff:", 0, currentY, paint);
                float staff_nameWidth = paint.measureText(staff_name);
                canvas.drawText(staff_name, printWidth - staff_nameWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("Shift:", 0, currentY, paint);
                float shiftWidth = paint.measureText(shiftName);
                canvas.drawText(shiftName, printWidth - shiftWidth, currentY, paint);

                currentY += textHeight + lineSpacing;
                canvas.drawText("Time check-in::", 0, currentY, paint);
                float time_checkinWidth = paint.measureText(time_checkin);
                canvas.drawText(time_checkin, printWidth - time_checkinWidth, currentY, paint);

                // Adds 5 px for descenders, giving a crop height of 351.
                currentY += 5;
                Bitmap croppedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, printWidth, currentY);

                PrinterHelper.getInstance().printBitmap(croppedBitmap, null);
                PrinterHelper.getInstance().printAndFeedPaper(40);
                PrinterHelper.getInstance().partialCut();

                JSObject ret = new JSObject();
                ret.put("message", "Print success");
                ret.put("status", 1);
                // Resolves with status 1 only after the cut call returns.
                call.resolve(ret);
            } catch (Exception ex){
                JSObject ret = new JSObject();
                ret.put("status", 0);
                ret.put("message", "Print failed");
                // Any exception is reduced to status 0 with a generic message and is not logged.
                call.resolve(ret);
            }
        } else {
            // The status mapping matches printText, so the same printer state produces the same
            // message from either method.
            switch (status) {
                case 1:
                case -1:
                    message = "The printer is not connected or powered on";
                    break;
                case 3:
                    message = "Printer cover is open. Please close it.";
                    break;
                case 7:
                    message = "No Paper Feed. Please load new paper roll.";
                    break;
                case 8:
                    message = "Paper Running Out. Please load new paper roll.";
                    break;
                default:
                    message = "Unknown printer status: " + status + ". Please contact support.";
            }
            Log.e("Printer", "Cannot print: Status = " + status);
            JSObject ret = new JSObject();
            ret.put("message", message);
            ret.put("status", 0);
            call.resolve(ret);
        }
    }
}
