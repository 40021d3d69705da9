package com.velnodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app from its launcher activity against a running server stand-in and prints what its
 * screens show. Robolectric is the host here, so this does the host's part: it grants the
 * permissions that the app asks for, starts the service that Main asks for, gives the device a
 * location and lets time pass. Run: mvn test -Dtest=RunApp [-Dseconds=30]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7069);
        location.setLongitude(-73.9922);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        print("Splash");
        pass(100);
        //the permission prompt: the user allows all that it asks for
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        print("Permissions granted: " + request.requestedPermissions.length);
        pass(1500);

        Terms terms = Robolectric.buildActivity(Terms.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        print("Terms: " + ((TextView) terms.findViewById(R.id.statement_view)).getText());
        terms.findViewById(R.id.accept_btn).performClick();

        Main main = Robolectric.buildActivity(Main.class, shadowOf(terms).getNextStartedActivity()).setup().get();
        Robolectric.buildService(LiveMapService.class, shadowOf(main).getNextStartedService()).create();
        ListView results = main.findViewById(R.id.results_lv);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = -1;
        //a notification with the same tag replaces the one before: each new one is printed
        Set<Notification> printed = new HashSet<>();
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
             System.currentTimeMillis() < end; ) {
            pass(500);
            if (results.getAdapter().getCount() != shown) {
                shown = results.getAdapter().getCount();
                print("Main: " + ((TextView) main.findViewById(R.id.center_tv)).getText());
                for (int i = 0; i < shown; i++) {
                    print("  " + results.getAdapter().getItem(i));
                }
            }
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (printed.add(notification)) {
                    print("Notification: " + shadowOf(notification).getContentTitle() + ": "
                            + shadowOf(notification).getContentText());
                }
            }
        }
    }

    static void pass(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void print(String line) {
        System.out.println("[app] " + line);
    }
}
