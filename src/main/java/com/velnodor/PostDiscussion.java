/*
 * Collects a discussion post (a description of up to 150 characters, a public switch and an
 * optional photo) and broadcasts it to receivers holding LiveMapService.BROADCAST_PERMISSION. The
 * image button starts Camera for a result. onActivityResult then rotates the returned picture,
 * shows it on the button and replaces media with a JPEG of the rotated image. Any options menu
 * item sends the broadcast through onOptionsItemSelected, while the toolbar's up arrow only closes
 * the screen.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class PostDiscussion extends AppCompatActivity {

    EditText editText;
    Switch publicToggle;
    ImageButton imageBtn;
    TextView counterTv;
    /**Image data sent with the discussion*/
    byte[] media = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_discussion);
        setupToolbar();

        counterTv = findViewById(R.id.counterTv);
        // The counter starts from a string resource and is recomputed from the text length on
        // every change.
        counterTv.setText(R.string.maxLength);

        editText = findViewById(R.id.editText);
        editText.setHint(R.string.description);
        // The filter caps input at 150 characters, the same number the counter subtracts from.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        editText.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left: with 30 characters typed the counter reads 120.
                counterTv.setText(Integer.toString(150 - editText.getText().length()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        publicToggle = findViewById(R.id.publicToggle);
        // Posts default to public; the switch state is sent as the "public" extra.
        publicToggle.setChecked(true);
        publicToggle.setText(R.string.public_string);
        publicToggle.setTextSize(20f);

        imageBtn = findViewById(R.id.imageBtn);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDiscussion.this, Camera.class);
                // Request code 1 is passed, but onActivityResult does not check it and reacts to
                // any OK result that carries a "pic" extra.
                intent.putExtra("isPin", false);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return true;
    }

    /**
     * Sends the discussion data with a broadcast and closes the activity.
     * An empty description is refused.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item reaches this method, so each one posts; the up arrow is handled
        // separately by the toolbar listener.
        if(editText.getText().length()!= 0) {
            Intent intent = new Intent("com.livemap.broadcast.postDiscussion");
            intent.putExtra("description", editText.getText().toString());
            intent.putExtra("public", publicToggle.isChecked());
            // The "media" extra is left out when no photo was taken.
            if(media!= null) {
                intent.putExtra("media", media);
            }
            // Only receivers holding this permission get the broadcast.
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            finish();
        } else {
            Toast.makeText(this, R.string.descriptioncantbeempty, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.post_discussion_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Up navigation closes the screen without posting.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**When the image from camera activity is received,
     * it is rotated and displayed as a bitmap.
     * The rotated image is then compressed as JPEG
     * and sent with the discussion.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK && data.hasExtra("pic")) {
            // Until the task posted below runs, media holds the received bytes unrotated, so a
            // post sent in that window carries those bytes.
            media = data.getByteArrayExtra("pic");
            Bitmap bmp = BitmapFactory.decodeByteArray(media, 0, media.length);

            Matrix matrix = new Matrix();
            // The picture is rotated 90 degrees before it is shown and re-encoded.
            matrix.postRotate(90);

            final Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            imageBtn.setImageBitmap(rotatedBmp);

            // The Handler is bound to the main thread's looper, so compression runs on the UI
            // thread after this callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream streamRotated = new ByteArrayOutputStream();
                    // Quality 20 out of 100 trades image quality for a small payload.
                    rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 20, streamRotated);
                    media = streamRotated.toByteArray();
                }
            });
        }
    }
}
