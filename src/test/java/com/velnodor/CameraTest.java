/*
 * Drives the camera screen end to end under Robolectric, with a shadowed device camera whose
 * takePicture hands back a fixed JPEG. One test covers a picture taken for a discussion, which
 * comes back as the camera screen's result. The other covers a picture and a recorded video taken
 * for a pin, which are forwarded to DropPin and broadcast. The static photo bytes and the
 * PhotoCamera shadow are shared by both tests, and DiscussionTest reuses photo as its image.
 * openCamera starts Camera with a given intent, and postPin completes DropPin and returns the
 * broadcast it sent.
 */
package com.velnodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.PhotoCamera.class)
public class CameraTest {

    /**
     * JPEG bytes built once in the static initializer below. PhotoCamera delivers them from
     * takePicture, and the assertions compare against them.
     */
    static byte[] photo;

    /** The device: its camera takes a real 64x48 JPEG. */
    @Implements(android.hardware.Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Replaces Camera.takePicture: it ignores the shutter and raw callbacks and calls the JPEG
         * callback synchronously, so a capture completes inside performClick without any camera
         * hardware.
         */
        @Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter,
                android.hardware.Camera.PictureCallback raw, android.hardware.Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(photo, null);
        }
    }

    static {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // An all-black 64 wide by 48 high RGB image encoded as JPEG; the tests check this
            // 64x48 size after the app has handled the picture.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            photo = jpeg.toByteArray();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // rethrown unchecked and loading the test class fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and click handlers
     * are ready when this returns.
     */
    static Camera openCamera(Intent intent) {
        return Robolectric.buildActivity(Camera.class, intent).setup().get();
    }

    /**
     * Completes a DropPin screen built from Camera's intent: it fills in the description, presses
     * post, checks RESULT_OK and returns the dropPin broadcast captured by MainTest.lastSent.
     */
    static Intent postPin(Intent dropPinIntent) {
        DropPin dropPin = Robolectric.buildActivity(DropPin.class, dropPinIntent).setup().get();
        ((EditText) dropPin.findViewById(R.id.editText)).setText("street fair");
        // Runs the tasks queued on the main looper before the post button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dropPin.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
        assertEquals(Activity.RESULT_OK, shadowOf(dropPin).getResultCode());
        return MainTest.lastSent("com.livemap.broadcast.dropPin");
    }

    @Test
    public void photoForADiscussionIsShownAndPostedWithIt() {
        PostDiscussion post = Robolectric.buildActivity(PostDiscussion.class).setup().get();
        ImageButton imageBtn = post.findViewById(R.id.imageBtn);
        imageBtn.performClick();
        Intent cameraIntent = shadowOf(post).getNextStartedActivityForResult().intent;
        // The default is true, so this passes only when Camera was started with isPin present and
        // set to false.
        assertFalse(cameraIntent.getBooleanExtra("isPin", true));

        Camera camera = openCamera(cameraIntent);
        camera.findViewById(R.id.camera_btn).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Hands Camera's result intent back to PostDiscussion as the framework would; the idle
        // that follows runs the queued work that puts the picture on the button.
        shadowOf(post).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) imageBtn.getDrawable()).getBitmap();
        // The source is 64 wide and 48 high, so a shown width of 48 means the app swapped the
        // picture's width and height.
        assertEquals(48, shown.getWidth());

        ((EditText) post.findViewById(R.id.editText)).setText("who is around?");
        post.onOptionsItemSelected(new RoboMenuItem(R.id.post_btn));
        Intent sent = MainTest.lastSent("com.livemap.broadcast.postDiscussion");
        assertEquals("who is around?", sent.getStringExtra("description"));
        byte[] media = sent.getByteArrayExtra("media");
        // The posted media also decodes as 64 high, so the bytes sent carry the same swapped
        // dimensions as the preview.
        assertEquals(64, BitmapFactory.decodeByteArray(media, 0, media.length).getHeight());
    }

    @Test
    public void photoAndVideoForAPinReachDropPinAndArePosted() throws IOException {
        Intent pin = new Intent();
        pin.putExtra("isPin", true);
        Camera camera = openCamera(pin);
        camera.findViewById(R.id.camera_btn).performClick();
        Intent dropPin = shadowOf(camera).getNextStartedActivityForResult().intent;
        // In pin mode, Camera starts DropPin for a result with the captured bytes unchanged under
        // "pic".
        assertArrayEquals(photo, dropPin.getByteArrayExtra("pic"));
        Intent sent = postPin(dropPin);
        // A picture is sent as mediaType 1 and a video as 2; the default of 0 makes a missing
        // extra fail the check.
        assertEquals(1, sent.getIntExtra("mediaType", 0));
        assertNotNull(sent.getByteArrayExtra("media"));
        // A RESULT_OK answer from DropPin makes Camera finish.
        shadowOf(camera).receiveResult(dropPin, Activity.RESULT_OK, new Intent());
        assertTrue(camera.isFinishing());

        // holding the button records; the device writes the video; letting go sends it on
        camera = openCamera(pin);
        // The long click starts recording and the later ACTION_UP stops it; no plain click is
        // involved.
        CameraButton button = camera.findViewById(R.id.camera_btn);
        button.performLongClick();
        assertTrue(camera.recording);
        // Fixed bytes written to camera.videoFile in place of a recording; the same array must
        // reach both DropPin and the broadcast.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        FileOutputStream out = new FileOutputStream(camera.videoFile);
        out.write(video);
        out.close();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (0, 0) is enough for the button to end the recording and send the
        // file on.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(camera.recording);
        dropPin = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertArrayEquals(video, dropPin.getByteArrayExtra("vid"));
        sent = postPin(dropPin);
        // A video is posted as mediaType 2, with the file's bytes as media.
        assertEquals(2, sent.getIntExtra("mediaType", 0));
        assertArrayEquals(video, sent.getByteArrayExtra("media"));
    }
}
