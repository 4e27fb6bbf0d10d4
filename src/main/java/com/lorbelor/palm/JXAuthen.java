/*
 * Requests a licence from a remote server on a background thread and reports the outcome through
 * AuthenListener. getKey POSTs the device fingerprint from JXLicense as the body, with headers for
 * the app id, a millisecond timestamp, and the SHA-256 hex of that timestamp joined with signKey.
 * A JSON reply with code 0 yields its data string. Any other code yields the server's message, a
 * non-200 status yields that status with "network error", and any exception yields -1 with the
 * exception text.
 */
package com.lorbelor.palm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 认证秘钥
 */
public class JXAuthen {
    /** Names the licence server's address; the given one is the default. */
    public static final String LICENSE_URL_PROPERTY = "jx.license.url";

    /**
     * Copies the stream into memory until read returns zero or less. It returns null if reading
     * fails, and it closes the caller's stream on the way out.
     */
    private static byte[] getBytesByInputStream(InputStream fis) {
        byte[] output_bytes = null;
        BufferedInputStream bis = new BufferedInputStream(fis);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        byte[] buffer = new byte[8 * 1024];
        try {
            int c = 0;
            while ((c = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, c);
            }
            bos.flush();
            output_bytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output_bytes;
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if SHA-256 or UTF-8 is unavailable.
     */
    public static String getSHA256(String str) {
        MessageDigest messageDigest;
        String encodestr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes("UTF-8"));
            encodestr = byte2Hex(messageDigest.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodestr;
    }

    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 gives 255 and "ff" rather than
            // "ffffffff", and byte 10 gives "a", which is padded to "0a".
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }


    /**
     * Returns as soon as the worker thread starts; the listener is called later on that worker
     * thread.
     */
    public static void getKey(Context context, final String appId, final String signKey, final AuthenListener listener) {
        Thread getThread = new Thread(() -> {
            try {
                // Setting the system property replaces the built-in server address.
                String fingerPrintUrl = System.getProperty(LICENSE_URL_PROPERTY, "http://203.0.113.10:9001/common/license/v1/checkLicense");

                String fingerPrint = JXLicense.getFingerPrint();

                URL url = new URL(fingerPrintUrl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);


                // The same timestamp string goes into both the header and the hash, so the server
                // can recompute x-hash from it and its copy of signKey.
                String timestamp = String.valueOf(System.currentTimeMillis());
                httpURLConnection.setRequestProperty("x-app-id", appId);
                httpURLConnection.setRequestProperty("x-timestamp", timestamp);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // Both the length header and the body use getBytes() with the platform default
                // charset, so the declared length matches the bytes written.
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(fingerPrint.getBytes().length));


                String xhash = String.valueOf(timestamp) + signKey;
                xhash = getSHA256(xhash);
                httpURLConnection.setRequestProperty("x-hash", xhash);
                httpURLConnection.setRequestMethod("POST");
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(fingerPrint.getBytes());
                int responseCode = httpURLConnection.getResponseCode();
                // On any status other than 200, the response body is not read and the status code
                // is reported as the result code.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.complete(responseCode, "network error", "");
                    return;
                }

                InputStream inputStream = httpURLConnection.getInputStream();
                // If getBytesByInputStream returns null, this constructor throws and the catch
                // below reports -1.
                String resource = new String(getBytesByInputStream(inputStream));
                JSONObject respInfo = new JSONObject(resource);

                // Going through toString lets "code" be a JSON number or a numeric string; any
                // other value throws and is reported as -1.
                int code = Integer.parseInt(respInfo.get("code").toString());
                if (code == 0) {

                    String licenseBase64 = respInfo.get("data").toString();
                    if (listener != null) {
                        listener.complete(0, "", licenseBase64);
                    }

                } else {
                    String message = respInfo.get("message").toString();
                    if (listener != null) {
                        listener.complete(code, message, "");
                    }
                }
            } catch (Exception ex) {
                if (listener != null) {
                    listener.complete(-1, ex.toString(), "");
                }
            }
        });
        getThread.start();
    }

    /**
     * code is 0 only on success, when authen holds the server's data string. Otherwise authen is
     * empty and message explains the failure.
     */
    public interface  AuthenListener {
        void complete(int code, String message, String authen);
    }
}
