/*
 * Shows the splash layout, asks for the location, storage, network, camera and audio permissions
 * through Dexter, and then opens either the terms screen or the main screen. The choice depends on
 * whether the "settings" preferences hold any entry. The terms screen's accept button writes those
 * entries, so only a first run, or a run after those preferences were cleared, lands on Terms.
 */
package com.velnodor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import java.util.List;
import java.util.Map;

public class Splash extends AppCompatActivity {

    /**
     * Delay in milliseconds between the permission result and leaving the splash screen.
     */
    static int SPLASH_TIME_OUT = 1000;
    View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        contentView = findViewById(android.R.id.content);

        // The composite listener reports to both the inline listener and a snackbar that appears
        // on any denial and offers to open the app settings.
        Dexter.withActivity(this)
                .withPermissions(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_WIFI_STATE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.CAMERA",
                        "android.permission.RECORD_AUDIO",
                        "android.permission.INTERNET"
                )
                .withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {

                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Only a permanent denial keeps the user on this screen with the snackbar.
                        // Granted permissions, and ones denied without the permanent flag, still
                        // lead on after the delay.
                        if(!report.isAnyPermissionPermanentlyDenied()){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //move to next activity on delay
                                    nextActivity();
                                }
                            }, SPLASH_TIME_OUT);
                        }
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { }

                }, SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                        .with(contentView, R.string.permissionsprompt)
                        .withOpenSettingsButton(R.string.settings)
                        .build()))
                .check();
    }

    //move to next activity
    void nextActivity(){
        //if new installation get terms agreement first
        Intent intent;
        Map map = getAppData();
        // Any saved key counts here, so a single leftover preference is enough to skip the terms
        // screen.
        if (map.isEmpty()) {
            intent = new Intent(Splash.this, Terms.class);
        } else {
            intent = new Intent(Splash.this, Main.class);
        }
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing Back on the next screen does
        // not return here.
        finish();
    }

    //fetch relevant app data and preferences
    Map getAppData(){
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getAll();
    }
}
