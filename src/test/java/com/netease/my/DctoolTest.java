/*
 * Checks that Dctool turns a JSON parameter string into an SDK start, read back through the SDK's
 * log, and that a set lacking a required key leaves the SDK untouched.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;

import com.netease.unisdk.dctool.unisdkdctool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DctoolTest {
    private static final String PARAMS = "{\"OpenLog\":\"true\",\"ProductName\":\"g18\","
            + "\"ChannelName\":\"c\",\"GroupId\":\"3\",\"UserName\":\"u1\",\"ServerName\":\"s\","
            + "\"ServerIP\":\"127.0.0.1\",\"ServerPort\":\"8080\",\"ServerListURL\":\"l\","
            + "\"PatchListURL\":\"pl\",\"PatchURL\":\"p\",\"StartType\":\"1\","
            + "\"ChannelSDKInitial\":1,\"ChannelSDKSignIn\":0,\"ChannelSDKPayment\":1,"
            + "\"Scene\":2,\"file_size\":1024}";

    @Test
    public void startDctoolHandsTheParametersToTheSdk() throws Exception {
        new Dctool(ClientTest.launch().get()).startDctool(PARAMS);
        // The log shows the types converted on the way: the string "true" for OpenLog becomes
        // LogOpen true, the string port 8080 becomes a number, ChannelSDKSignIn 0 becomes false,
        // and the numeric file_size 1024 becomes the string "1024".
        JSONObject log = new JSONObject(unisdkdctool.ntGetSDKLog());
        assertEquals(true, log.get("LogOpen"));
        assertEquals(8080, log.get("ServerPort"));
        assertEquals(false, log.get("ChannelSDKSignIn"));
        assertEquals(2, log.get("Scene"));
        assertEquals("1024", log.get("file_size"));
    }

    @Test
    public void aMissingRequiredKeySkipsTheStart() {
        Dctool dctool = new Dctool(ClientTest.launch().get());
        dctool.startDctool(PARAMS);
        String log = unisdkdctool.ntGetSDKLog();
        // Dropping Scene makes the set incomplete; the product name also changes, so a start that
        // went through would have altered the log.
        dctool.startDctool(PARAMS.replace("\"Scene\":2,", "").replace("g18", "g19"));
        assertEquals(log, unisdkdctool.ntGetSDKLog());
    }
}
