/*
 * Lets the user compose a pin: a description of up to 150 characters, a duration picked on a
 * six-step slider, a public switch, and a preview of any picture or video passed in the launching
 * intent's extras. onCreate wires the views and loads media into the shared media and mediaType
 * fields. onOptionsItemSelected reads those fields and the views, sends them as one broadcast
 * limited to this app, then finishes. When there is a video, its bytes are kept in a temporary
 * file, which the lifecycle methods play, pause and finally delete in onDestroy.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DropPin extends AppCompatActivity {
    TextView sliderTv, counterTv;
    SeekBar slider;
    EditText editText;
    Switch publicToggle;
    VideoView videoView;
    ImageView imageView;
    File videoFile;
    int mediaType = 0; // 0: text only, 1: picture, 2: video
    /**
     * Bytes sent with the broadcast. For a picture, they are replaced by the rotated, recompressed
     * JPEG once the posted Runnable runs. For a video, they stay as received.
     */
    byte[] media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_pin);

        // inflate toolbar
        setupToolbar();

        counterTv = findViewById(R.id.counterTv);
        counterTv.setText(R.string.maxLength);

        editText = findViewById(R.id.editText);
        final int charLimit = 150;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left, so after 20 typed characters it reads 130; it reaches
                // 0 exactly when the LengthFilter stops accepting input.
                counterTv.setText("" + (charLimit - editText.getText().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sliderTv = findViewById(R.id.sliderTv);
        sliderTv.setText(R.string.duration30min);

        slider = findViewById(R.id.slider);
        // Progress runs from 0 to 5: 0 means 30 minutes, 1 means one hour, and 2 to 5 mean that
        // many hours.
        slider.setMax(5);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    sliderTv.setText(R.string.duration30min);
                } else if (progress == 1) {
                    sliderTv.setText(R.string.duration1hour);
                } else {
                    sliderTv.setText("Duration: " + Integer.toString(progress) + " hours");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        publicToggle = findViewById(R.id.publicToggle);
        publicToggle.setChecked(true);

        // inflate activity with media if available
        final Bundle bundle = this.getIntent().getExtras();
        // A picture takes precedence, so if both keys were present only pic would be used. With
        // neither key the pin stays text-only, with mediaType 0.
        if (bundle.containsKey("pic")) {
            media = bundle.getByteArray("pic");
            mediaType = 1;
            final Bitmap bMap = BitmapFactory.decodeByteArray(media, 0, media.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            final Bitmap rotatedBmp = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);

            imageView = findViewById(R.id.imageView);
            imageView.setImageBitmap(rotatedBmp);

            // Recompression waits for a later pass of the main thread's message loop, so the
            // preview is shown first. Until the Runnable runs, media still holds the original
            // bytes from the intent.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();
                    // Quality 20 out of 100 keeps the uploaded picture small. The result replaces
                    // the received bytes in media.
                    rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 20, blob);
                    media = blob.toByteArray();
                }
            });
        } else if (bundle.containsKey("vid")) {
            media = bundle.getByteArray("vid");
            mediaType = 2;
            videoView = findViewById(R.id.videoView);
            try {
                // VideoView plays from a URI, not from memory, so the bytes are written to a
                // temporary file first; onDestroy deletes it.
                videoFile = File.createTempFile("temp", ".mp4");
                try (FileOutputStream fos = new FileOutputStream(videoFile)) {
                    fos.write(media);
                }

                videoView.setVideoURI(Uri.fromFile(videoFile));
                videoView.start();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(true);
                    }
                });
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger lift toggles playback, so one tap pauses or resumes
                        // exactly once rather than on every move event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            } else {
                                videoView.start();
                            }
                        }
                        // Returning true consumes the down event, which is what lets the later
                        // ACTION_UP reach this listener.
                        return true;
                    }
                });
            } catch (Exception e) {
                // the video is still posted from its bytes; only the preview is missing
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // videoView is only assigned when a video was passed in, hence the null check here and in
        // onPause.
        if (videoView != null)
            videoView.start();
    }

    @Override
    protected void onPause() {
        if (videoView != null)
            videoView.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // destroy any played video files
        if (mediaType == 2) {
            // mediaType 2 implies that videoView was assigned in onCreate, but videoFile may still
            // be null if creating the temporary file threw.
            videoView.stopPlayback();
            if (videoFile != null)
                videoFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is treated as a post request, because the item is not checked. An empty
        // description blocks posting with a toast, even when media is attached.
        if (editText.getText().length() != 0) {

            Intent broadcastIntent = new Intent("com.livemap.broadcast.dropPin");
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("description", editText.getText().toString());
            // endTime carries the raw slider index from 0 to 5, not a computed time; index 3, for
            // example, is the three hours shown on the label.
            broadcastIntent.putExtra("endTime", slider.getProgress());
            broadcastIntent.putExtra("public", publicToggle.isChecked());
            broadcastIntent.putExtra("mediaType", mediaType);
            // The media extra is left out for text-only pins, so receivers see it only when
            // mediaType is 1 or 2.
            if (mediaType != 0)
                broadcastIntent.putExtra("media", media);
            // setPackage keeps the broadcast inside this app, and the permission limits which
            // receivers may get it.
            sendBroadcast(broadcastIntent, LiveMapService.BROADCAST_PERMISSION);

            // The caller gets RESULT_OK with an empty intent; the pin data travels only through
            // the broadcast.
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            Toast.makeText(this, R.string.descriptioncantbeempty, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    public void setupToolbar() {
        // inflate actionbar/toolbar
        Toolbar actionToolbar = findViewById(R.id.drop_pin_toolbar);
        setSupportActionBar(actionToolbar);

        // home button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        actionToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
    }
}
