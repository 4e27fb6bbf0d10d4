/*
 * Runs the Cgi client against a local BaseHostServer. Features made from seeded palm images are
 * added under ids and then identified. A second test checks the replies when the server does not
 * serve a path and when it is gone.
 */
package com.example.palmaardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BaseHostServer;
import support.PalmImages;

@RunWith(RobolectricTestRunner.class)
public class CgiTest {

    /**
     * The same seed gives the same palm and the same feature. So feature(2) matches the one stored
     * as "p2", and seed 3 was never added and gets code 1.
     */
    private static String feature(long seed) {
        return Base64.encodeToString(PalmImages.feature(PalmImages.leftPalm(seed)), Base64.NO_WRAP);
    }

    @Test
    public void featuresAddedToTheBaseHostAreIdentified() throws Exception {
        try (BaseHostServer host = new BaseHostServer()) {
            assertEquals(0, new JSONObject(Cgi.INSTANCE.addFeature(host.address(), feature(1), "p1")).getInt("code"));
            assertEquals(0, new JSONObject(Cgi.INSTANCE.addFeature(host.address(), feature(2), "p2")).getInt("code"));

            JSONObject found = new JSONObject(Cgi.INSTANCE.getIdentification(host.address(), feature(2)));
            assertEquals(0, found.getInt("code"));
            assertEquals("p2", found.getString("palmId"));
            assertEquals(1, new JSONObject(Cgi.INSTANCE.getIdentification(host.address(), feature(3))).getInt("code"));
        }
    }

    @Test
    public void aFailedCallIsReported() throws Exception {
        String address;
        try (BaseHostServer host = new BaseHostServer()) {
            address = host.address();
            // The host does not serve the "/v9" path. The reply is still JSON, with the code given
            // as the string "200" and a msg that carries the 404 status.
            JSONObject notServed = new JSONObject(Cgi.INSTANCE.getIdentification(address + "/v9", feature(1)));
            assertEquals("200", notServed.getString("code"));
            assertEquals("接口异常:404", notServed.getString("msg"));
        }
        // The host is down now.
        assertNull(Cgi.INSTANCE.getIdentification(address, feature(1)));
        // Once the host is closed, getIdentification returns null, but addFeature returns the text
        // "null".
        assertEquals("null", Cgi.INSTANCE.addFeature(address, feature(1), "p1"));
    }
}
