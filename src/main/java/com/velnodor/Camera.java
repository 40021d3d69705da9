/*
 * Runs a camera screen with a live preview that either returns a photo to its caller or hands a
 * photo or short video on to DropPin. The camera is opened in onResume and released in onPause.
 * The preview starts from whichever of onResume and surfaceCreated finds both the camera and the
 * surface ready. The recording flag is checked by the touch listener, the ring's end and onPause,
 * so whichever of them comes first ends a recording and the others then do nothing.
 */
package com.velnodor;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The device camera. A tap on the button takes a photo: for a discussion ("isPin" false) it comes
 * back as the "pic" result; for a pin it goes on to DropPin. For a pin, holding the button records
 * a video while the button's ring fills; letting go, or a full ring, sends it to DropPin as "vid".
 */
public class Camera extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * This is also the longest video: the ring animation runs for this long, ten seconds, and its
     * end stops the recording.
     */
    static final int MAX_VIDEO_TIME = 10000; //ms, one turn of the ring

    android.hardware.Camera camera;
    MediaRecorder mediaRecorder;
    SurfaceHolder holder;
    CameraButton cameraButton;
    File videoFile;
    boolean isPin;
    boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Defaults to false, so a caller that sets no extra gets the photo back as its result
        // instead of opening DropPin.
        isPin = getIntent().getBooleanExtra("isPin", false);

        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(this);

        cameraButton = findViewById(R.id.camera_btn);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        if (isPin) {
            cameraButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startRecording();
                    // Returning true consumes the long press, so lifting the finger afterwards
                    // does not also fire the click listener's takePicture.
                    return true;
                }
            });
            cameraButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the button still handle the touch, so its click and
                    // long-click listeners keep working; only a lift during a recording ends it.
                    if (event.getAction() == MotionEvent.ACTION_UP && recording) {
                        stopRecording();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while resumed. Camera.open returns null on a device without a
        // back-facing camera, which is why the methods below check for null before use.
        camera = android.hardware.Camera.open();
        startPreview();
    }

    @Override
    protected void onPause() {
        // A recording cut off by pausing is dropped: the flag and the ring are cleared, and
        // releaseRecorder resets the recorder without stopping it, so nothing goes to DropPin.
        if (recording) {
            recording = false;
            cameraButton.clearAnimation();
            cameraButton.clearDrawing();
        }
        // Must run before camera.release, because releaseRecorder locks the camera again.
        releaseRecorder();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    //a pin is posted once DropPin answers RESULT_OK
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from DropPin closes the camera as well; any other result keeps it open for
        // another try.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may appear after onResume has already opened the camera, so the preview is
        // started from both places; a call with only one of them ready does nothing.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    void startPreview() {
        // A missing camera or a surface that is not yet valid is skipped quietly, and the other
        // callback tries again.
        if (camera != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                //no preview
            }
        }
    }

    void takePicture() {
        // No photo is taken while recording, since the MediaRecorder holds the unlocked camera
        // then.
        if (camera == null || recording) {
            return;
        }
        camera.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                // The JPEG bytes travel as the "pic" intent extra in both branches.
                if (isPin) {
                    Intent intent = new Intent(Camera.this, DropPin.class);
                    intent.putExtra("pic", data);
                    startActivityForResult(intent, 1);
                } else {
                    Intent result = new Intent();
                    result.putExtra("pic", data);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
    }

    void startRecording() {
        if (camera == null) {
            return;
        }
        try {
            videoFile = File.createTempFile("pin", ".mp4", getCacheDir());
            // The camera must be unlocked before setCamera so the MediaRecorder can drive it;
            // releaseRecorder locks it again afterwards.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(videoFile.getPath());
            mediaRecorder.setPreviewDisplay(holder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // Any setup failure frees the recorder and leaves recording false, so the button
            // behaves as if nothing had started.
            releaseRecorder();
            return;
        }
        // Set only after start succeeds, so neither the touch listener nor the ring's end ever
        // stops a recorder that did not start.
        recording = true;
        //the ring fills while recording; a full ring ends the video
        CircleAngleAnimation animation = new CircleAngleAnimation(cameraButton);
        animation.setDuration(MAX_VIDEO_TIME);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // A lift or onPause may have ended the recording already; then the ring's end does
                // nothing.
                if (recording) {
                    stopRecording();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        cameraButton.startAnimation(animation);
    }

    void stopRecording() {
        // The flag is cleared first so that any later end of the ring's animation does not call
        // this again.
        recording = false;
        cameraButton.clearAnimation();
        cameraButton.clearDrawing();
        try {
            mediaRecorder.stop();
            // The whole file is read into memory and passed as the "vid" extra, so its length must
            // fit an int. The finally block frees the recorder and deletes the temporary file
            // whether or not this worked.
            byte[] video = new byte[(int) videoFile.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(videoFile));
            in.readFully(video);
            in.close();
            Intent intent = new Intent(this, DropPin.class);
            intent.putExtra("vid", video);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            //too short to hold a video, or unreadable: nothing to post
        } finally {
            releaseRecorder();
            videoFile.delete();
        }
    }

    void releaseRecorder() {
        if (mediaRecorder != null) {
            // Does nothing when no recorder exists, so both onPause and the setup failure path can
            // call it. Locking returns the camera to this activity for photos and previews.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }
}
