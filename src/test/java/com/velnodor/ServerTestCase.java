/*
 * Runs the app's LiveMapService against a StubServer on loopback port 1111. Before each test it
 * seeds the settings, simulates a GPS fix, and records the app's broadcasts. It then builds the
 * service and blocks until the server has registered the service's id over an encrypted
 * connection. Subclasses push screen intents in with `send` and take the app's replies with
 * `awaitBroadcast`. Other users are added with `peer` and read back with `Peer.await`; all waiting
 * goes through the polling `await`, which advances the main looper's clock as it goes. After each
 * test the service is destroyed and the server closed, in that order, with the close guaranteed.
 */
package com.velnodor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app against the server stand-in on loopback: LiveMapService as the app creates it, other users
 * as other phones' SocketClients, and a clock that runs while a test waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    /**
     * The position `setLocation` reports during setup; tests can move it with further calls.
     */
    static final double LATITUDE = 40.706867, LONGITUDE = -73.992230;
    /**
     * Action names without their "com.livemap.broadcast." prefix; only these are recorded, so
     * `awaitBroadcast` for any other action times out.
     */
    static final String[] HEARD = {"searchResults", "centerMap", "newMsg", "receiveChatList", "leftChat",
            "receiveDiscussions", "receiveDiscussionThread", "discussionDeleted", "receivePinThread", "pinDeleted",
            "receiveDiscussionPic", "receivePinPic", "receivePinVid", "newComment", "dataDeleted", "receiveChats",
            "receiveMessages"};

    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ServiceController<LiveMapService> service;
    /**
     * Broadcasts in arrival order; `awaitBroadcast` removes the one it returns, so each broadcast
     * is taken at most once.
     */
    final List<Intent> heard = new ArrayList<>();

    @Before
    public void startServerAndApp() throws IOException {
        // If the ads file does not exist the server starts with no ads; Peer connects to the same
        // port.
        server = new StubServer(1111, "stubs/ads.txt");
        server.start();
        //what Terms writes on the first run
        app.getSharedPreferences("settings", 0).edit().putBoolean("showUserMatches", true)
                .putBoolean("showPins", true).putBoolean("notify", true)
                .putString("searches", new SearchContainer().toString()).apply();
        setLocation(LATITUDE, LONGITUDE);
        IntentFilter filter = new IntentFilter();
        for (String action : HEARD) {
            filter.addAction("com.livemap.broadcast." + action);
        }
        // Registered with the service's broadcast permission, so only broadcasts sent with it
        // reach this receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, LiveMapService.BROADCAST_PERMISSION, null);
        // The static helper instance is cleared before each service is built; ServiceTest does the
        // same, except between the two services of its restart test.
        DatabaseHelper.instance = null;
        service = Robolectric.buildService(LiveMapService.class).create();
        // Blocks until the server both knows this id, from the service's ident message, and has
        // switched the connection to encryption.
        awaitConnected(service.get().UUID);
    }

    @After
    public void stopAppAndServer() {
        // The finally closes the server even when destroying the service throws, which frees port
        // 1111 for the next test's bind.
        try {
            if (service != null) {
                service.destroy();
            }
        } finally {
            //the peers' connections end with the server
            server.close();
        }
    }

    void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets the app's main thread and clock run until the condition holds. */
    static void await(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, checked only after the condition fails, so a
        // condition already true returns at once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the main looper's clock 20 ms and runs what falls due, then sleeps 20 ms of
            // real time so the socket threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void awaitConnected(final String user) {
        await(() -> server.users.containsKey(user) && server.users.get(user).encrypted);
    }

    /** Waits for the app to broadcast this action (without its prefix) and takes that broadcast. */
    Intent awaitBroadcast(String action) {
        final String name = "com.livemap.broadcast." + action;
        final Intent[] found = new Intent[1];
        // The one-element array carries the match out of the lambda. Removing from `heard` inside
        // the for-each is followed at once by return, so the iteration never continues over the
        // changed list.
        await(() -> {
            for (Intent intent : heard) {
                if (name.equals(intent.getAction())) {
                    found[0] = intent;
                    heard.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** What a screen sends to the service. */
    void send(Intent intent) {
        // Idling afterwards lets the service's receiver handle the intent before this returns.
        app.sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Peer peer(String user) {
        // The connection starts in the constructor; waiting here means the peer has identified
        // itself and finished the key exchange before a test uses it.
        Peer peer = new Peer(user);
        awaitConnected(user);
        return peer;
    }

    /** Another user's phone: the app's SocketClient with its own id; this keeps what it hands on. */
    class Peer extends ContextWrapper {
        /**
         * SocketClient is given this wrapper as its context, so what it broadcasts lands in the
         * override below. Only "server.receive" broadcasts are turned back into SocketMessages,
         * and nothing is passed on to the application.
         */
        final String user;
        /**
         * Copy-on-write lets `await` remove a message while scanning, since iteration runs over a
         * snapshot, and it tolerates additions from another thread.
         */
        final List<SocketMessage> received = new CopyOnWriteArrayList<>();
        final SocketClient client;

        Peer(String user) {
            super(RuntimeEnvironment.getApplication());
            this.user = user;
            client = new SocketClient("localhost", 1111, user, this);
        }

        @Override
        public void sendBroadcast(Intent intent, String permission) {
            if ("com.livemap.broadcast.server.receive".equals(intent.getAction())) {
                SocketMessage message = new SocketMessage(intent.getStringExtra("content"));
                message.attachment = intent.getByteArrayExtra("attachment");
                received.add(message);
            }
        }

        void send(SocketMessage message) {
            client.send(message);
        }

        /** Waits for the server to send this type and takes that message. */
        SocketMessage await(final String type) {
            final SocketMessage[] found = new SocketMessage[1];
            // Qualified because this method's own name, `await`, hides the outer static one.
            ServerTestCase.await(() -> {
                for (SocketMessage message : received) {
                    if (type.equals(message.type)) {
                        found[0] = message;
                        received.remove(message);
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }
    }
}
