/*
 * Checks JXAuthen.getKey against a LicenseServer whose URL is passed through LICENSE_URL_PROPERTY.
 * The callback receives a code, a message and a key. While the server runs, the test checks that
 * the refusal comes back and that the request carries the device fingerprint as a JSON body. It
 * also checks the app id, a timestamp and a hash header. After the server is closed, the same call
 * reports -1.
 */
package com.lorbelor.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class JXAuthenTest {
    /**
     * Capacity 1: each getKey call waits for exactly one callback answer.
     */
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(1);

    @After
    public void tearDown() {
        // Cleared so that later tests do not try the server address set here.
        System.clearProperty(JXAuthen.LICENSE_URL_PROPERTY);
    }

    private Object[] getKey() throws InterruptedException {
        JXAuthen.getKey(RuntimeEnvironment.getApplication(), "app-1", "sign-1",
                (code, message, authen) -> answers.add(new Object[] {code, message, authen}));
        // The callback may come from another thread; a null after 10 s fails the test instead of
        // hanging it.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        return answer;
    }

    @Test
    public void theLicenceServerRefuses() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            System.setProperty(JXAuthen.LICENSE_URL_PROPERTY, server.url());
            Object[] answer = getKey();
            assertEquals(LicenseServer.REFUSED, answer[0]);
            assertEquals("no licence for this device", answer[1]);
            // A refusal comes with an empty key.
            assertEquals("", answer[2]);

            assertEquals(JXLicense.getFingerPrint(), server.lastBody);
            assertEquals("app-1", server.lastHeaders.getFirst("x-app-id"));
            String timestamp = server.lastHeaders.getFirst("x-timestamp");
            // x-hash is the SHA-256 of the timestamp header followed by the sign argument, for
            // example the timestamp text plus "sign-1".
            assertEquals(JXAuthen.getSHA256(timestamp + "sign-1"), server.lastHeaders.getFirst("x-hash"));
            // Throws, failing the test, if the fingerprint body is not valid JSON.
            new JSONObject(server.lastBody);
        }
        // The server is down now.
        assertEquals(-1, getKey()[0]);
    }
}
