/*
 * Shows a three-image carousel, a statement with tappable Terms of Service and Privacy Policy
 * links, and an accept button. Each link opens WebBrowser with a title and URL taken from string
 * resources. Accepting writes the default "settings" preferences before opening Main, which also
 * makes Splash skip this screen from then on.
 */
package com.velnodor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

//displays terms needed for app usage
public class Terms extends AppCompatActivity {

    private int[] images = {R.drawable.tut1, R.drawable.tut2, R.drawable.tut4};
    //supplies the carousel images
    private ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setImageResource(images[position]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        CarouselView carouselView = findViewById(R.id.carousel_view);
        carouselView.setPageCount(images.length);
        carouselView.setImageListener(imageListener);

        TextView view = findViewById(R.id.statement_view);
        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text is
        // styled but does nothing when tapped.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(addClickablePart(), TextView.BufferType.SPANNABLE);

        Button button = findViewById(R.id.accept_btn);
        //allow access to main activity once user accepts terms of service
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        //create default preferences and save
                        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("showUserMatches", true);
                        editor.putBoolean("showPins", true);
                        editor.putBoolean("notify", true);
                        // The default coordinates are stored as string preferences rather than
                        // numeric ones.
                        editor.putString("latitude", "40.706867");
                        editor.putString("longitude", "-73.992230");
                        SearchContainer container = new SearchContainer();
                        editor.putString("searches",container.toString());
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so Splash sees a non-empty map on the next start.
                        editor.apply();
                        Intent main = new Intent(Terms.this, Main.class);
                        startActivity(main);
                        // finish drops this screen, so pressing Back on Main does not return to
                        // the terms.
                        finish();
                    }
                }
        );
    }

    //link to website content
    private SpannableStringBuilder addClickablePart() {
        // The span offsets below index into this exact text, so any change to the wording means
        // recomputing them.
        SpannableStringBuilder ssb = new SpannableStringBuilder("By tapping \"I Accept\", you agree to the Terms of Service and Privacy Policy");
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Terms.this, WebBrowser.class);
                Bundle b = new Bundle();
                b.putString("title", getResources().getString(R.string.terms));
                b.putString("URL", getResources().getString(R.string.termsurl));
                intent.putExtras(b);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Both spans recolour and underline their text so the links stand out from the
                // rest of the statement.
                ds.setColor(getResources().getColor(R.color.appForeground));
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Terms.this, WebBrowser.class);
                Bundle b = new Bundle();
                b.putString("title", getResources().getString(R.string.privacy));
                b.putString("URL", getResources().getString(R.string.privacyurl));
                intent.putExtras(b);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.appForeground));
                ds.setUnderlineText(true);
            }
        };
        // Worked count: the text before "Terms of Service" is 40 characters, so that phrase covers
        // indices 40 up to 56, exclusive. After " and " (56 to 61), "Privacy Policy" covers 61 up
        // to 75, which is the end of the text.
        ssb.setSpan(termsSpan, 40, 56, 0);
        ssb.setSpan(privacySpan, 61, 75, 0);
        return ssb;
    }
}
