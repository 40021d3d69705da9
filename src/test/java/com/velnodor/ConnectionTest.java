/*
 * Checks LiveMapService's socket link to the stub server: an encrypted connect followed by
 * map-centering and search broadcasts, reconnecting after the server closes or before it starts,
 * and ending the link when the service is destroyed. Each test replaces or nulls the inherited
 * service and server fields when it destroys or restarts them.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;

public class ConnectionTest extends ServerTestCase {

    @Test
    public void connectsEncryptedAndRefreshesTheSearch() {
        String user = service.get().UUID;
        assertTrue(server.users.get(user).encrypted);
        Intent center = awaitBroadcast("centerMap");
        // The centre is compared with a 1e-9 tolerance, since exact equality is unsafe for
        // doubles.
        assertEquals(LATITUDE, center.getDoubleExtra("latitude", 0), 1e-9);
        awaitBroadcast("searchResults");
        assertEquals(LONGITUDE, server.searches.get(user).longitude, 1e-9);
    }

    @Test
    public void comesBackAfterTheServerDropsIt() throws IOException {
        server.close();
        await(() -> !service.get().socketClient.running);
        // A new stub on the same port 1111 with the ads stub file; awaitConnected shows the client
        // reconnected by itself.
        server = new StubServer(1111, "stubs/ads.txt");
        server.start();
        awaitConnected(service.get().UUID);
    }

    @Test
    public void aServiceDestroyedWhileWaitingToReconnectDoesNot() {
        server.close();
        await(() -> !service.get().socketClient.running);
        // Runs the main-looper work queued by the disconnect before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        LiveMapService destroyed = service.destroy().get();
        SocketClient dropped = destroyed.socketClient;
        service = null;
        // Advancing four seconds passes any scheduled reconnect. The same client object afterwards
        // shows the destroyed service made no new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(dropped, destroyed.socketClient);
    }

    @Test
    public void retriesWhenTheServerIsNotUpYet() throws IOException {
        LiveMapService before = service.destroy().get();
        // Waits for the old client thread to end before closing the server, so the new service's
        // first attempt meets no server.
        await(() -> !before.socketClient.isAlive());
        server.close();
        service = Robolectric.buildService(LiveMapService.class).create();
        // The first connection attempt has failed and its thread ended. Starting the server
        // afterwards shows that the service retries.
        await(() -> !service.get().socketClient.isAlive());
        server = new StubServer(1111, "stubs/ads.txt");
        server.start();
        awaitConnected(service.get().UUID);
    }

    @Test
    public void endsItsConnectionWhenDestroyed() {
        LiveMapService destroyed = service.destroy().get();
        service = null;
        await(() -> !server.users.containsKey(destroyed.UUID));
        assertFalse(destroyed.socketClient.running);
    }
}
