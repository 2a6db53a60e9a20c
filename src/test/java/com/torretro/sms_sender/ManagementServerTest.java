/*
 * Checks ManagementServer and Message against ManagementServerStub on a free port, with
 * management.url set to it. The saved licence is LIC&1, whose ampersand shows how the licence is
 * written into paths and query strings. Tests cover the JSON bodies, the order of requests, and
 * the results when no server answers.
 */
package com.torretro.sms_sender;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torretro.sms_sender.http.Client;
import com.torretro.sms_sender.http.Response;
import com.torretro.sms_sender.managementServer.ManagementServer;
import com.torretro.sms_sender.managementServer.model.Message;
import com.torretro.sms_sender.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.Arrays;

import stubs.ManagementServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManagementServerTest {

    private ManagementServerStub stub;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port; the property is set before any ManagementServer
        // is built.
        stub = new ManagementServerStub(0);
        System.setProperty("management.url", stub.url());
        new Settings(RuntimeEnvironment.getApplication()).setString("license_number", "LIC&1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void messageBodies() {
        Message message = new Message();
        message.setLicenseNumber("LIC-1");
        message.setExternal_id("ext-1");
        message.setPhone("+15550100001");
        message.setMessage("Hello");
        JsonObject created = new Gson().fromJson(message.toJson(), JsonObject.class);
        // id and send_at are unset, and Gson leaves null fields out by default, so four keys
        // remain.
        assertEquals(4, created.size());
        assertEquals("LIC-1", created.get("license_number").getAsString());
        assertEquals("ext-1", created.get("external_id").getAsString());
        assertEquals("+15550100001", created.get("phone").getAsString());
        assertEquals("Hello", created.get("message").getAsString());

        // The patch body holds only licence and time; send_at must parse as the ISO-8601 instant
        // that Instant.toString writes.
        JsonObject sent = new Gson().fromJson(message.toJsonPatchSentAt(), JsonObject.class);
        assertEquals(2, sent.size());
        assertEquals("LIC-1", sent.get("license_number").getAsString());
        assertNotNull(Instant.parse(sent.get("send_at").getAsString()));
    }

    @Test
    public void asksForTheLicencesMessagesAndPatchesOneByItsId() {
        ManagementServer server = new ManagementServer(RuntimeEnvironment.getApplication());
        // getMessages first asks whether the licence is active and then lists the messages; here
        // it gets an empty list back.
        assertTrue(server.getMessages().isEmpty());
        Message message = new Gson().fromJson("{\"id\": 7, \"phone\": \"1\", \"message\": \"m\"}", Message.class);
        // The stub answers the PATCH with 403, and the path uses the message id 7.
        assertEquals(403, server.patchMessageSendAt(message));
        // The licence stays raw in the path segment but is percent-encoded in the query, where
        // LIC&1 becomes LIC%261.
        assertEquals(Arrays.asList("GET /licenses/LIC&1/active", "GET /messages/?license__key=LIC%261",
                "PATCH /messages/7/"), stub.requests());
    }

    @Test
    public void aServerThatCannotBeReached() throws Exception {
        // Closing the socket frees a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("management.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
        // An unreachable server reads as an inactive licence and an empty message list, not as an
        // exception.
        assertFalse(new ManagementServer(RuntimeEnvironment.getApplication()).checkLicense());
        assertTrue(new ManagementServer(RuntimeEnvironment.getApplication()).getMessages().isEmpty());
        // A base URL that does not parse gives code -1 and an empty body, the same as a refused
        // connection.
        Response response = new Client("not an address").post("/messages/", "{}");
        assertEquals(-1, response.getCode());
        assertEquals("", response.getContent());
    }
}
