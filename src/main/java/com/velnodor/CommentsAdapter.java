/*
 * Binds each Comment to a recycled list row showing its text, a relative age and a colored ID
 * badge. getView reuses a row's ViewHolder through the view tag, so every field set here must be
 * set again on each call or a recycled row would keep the previous comment's values. Tapping the
 * badge of a comment whose senderID differs from the UUID stored in the "settings" preferences
 * opens a UserMenu dialog for that sender, which needs the adapter's context to be an
 * AppCompatActivity.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment> {
    /**
     * Kept for the badge click handler, which casts it to AppCompatActivity to reach the support
     * fragment manager.
     */
    Context context;

    CommentsAdapter(Context context, int resource, List<Comment> items) {
        super(context, resource, items);
        this.context = context;
    }

    /**
     * Caches the row's three views so findViewById runs only when a row is first inflated; it is
     * attached to the row with setTag at the end of getView.
     */
    private class ViewHolder {
        private TextView contentTv;
        private TextView timeTv;
        private TextView IDTV;
    }

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final Comment comment = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.comments_layout, null);
            holder = new ViewHolder();
            holder.contentTv = convertView.findViewById(R.id.content_tv);
            holder.timeTv = convertView.findViewById(R.id.time_tv);
            holder.IDTV = convertView.findViewById(R.id.IDTV);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contentTv.setText(comment.comment);

        // Getting current time for screen
        Date currentTime = new Date();

        // If posted more than a day ago
        if (((currentTime.getTime() - comment.time.getTime()) / 1000 / 60) > 1440) {
            holder.timeTv.setText(DateFormat.format("MMM dd", comment.time));
            // If posted an hour or more ago
        } else if (((currentTime.getTime() - comment.time.getTime()) / 1000 / 60) >= 60) {
            holder.timeTv.setText((currentTime.getTime() - comment.time.getTime()) / 1000 / 3600 + " hr ago");
            // If posted today but less than hour ago
        } else if (((currentTime.getTime() - comment.time.getTime()) / 1000 / 60) > 0) {
            holder.timeTv.setText(((currentTime.getTime() - comment.time.getTime()) / 1000 / 60) + " min ago");
            // Display "just now"
        } else {
            holder.timeTv.setText(R.string.justnow);
        }
        // Set background for ID, using one of six colors in round pattern, 0-5
        Drawable IDBackground = holder.IDTV.getBackground();
        final int[] colorSelection = {R.color.blue, R.color.red, R.color.purple, R.color.orange, R.color.green, R.color.grey};
        // The ID picks a color cyclically, so ID 7 gives 7 % 6 = 1, red, and ID 0 gives blue.
        IDBackground.setColorFilter(ContextCompat.getColor(getContext(), colorSelection[comment.ID % 6]), PorterDuff.Mode.MULTIPLY);
        if (comment.ID == 0) {
            holder.IDTV.setText(R.string.op);
        } else {
            holder.IDTV.setText(Integer.toString(comment.ID));
        }
        if (comment.ID > 99) {
            holder.IDTV.setTextSize(30);
        } else {
            holder.IDTV.setTextSize(14);
        }
        // Verify that comment is from another user in order to use onClick
        SharedPreferences preferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!preferences.getString("UUID", "").equals(comment.senderID)) {
            holder.IDTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                    UserMenu userMenu = UserMenu.newInstance(comment.senderID, comment.toString());
                    userMenu.show(fm, "user_menu");
                }
            });
        } else {
            // Clears any listener left on a recycled row that showed another user's comment, so
            // the user's own badge does nothing when tapped.
            holder.IDTV.setOnClickListener(null);
        }
        convertView.setTag(holder);
        return convertView;
    }
}
