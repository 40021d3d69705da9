/*
 * Turns Message objects into chat rows of three kinds: announcements for negative IDs, the user's
 * own messages, and messages from others. Each kind has its own layout, and the view-type methods
 * keep a recycled row within its kind so the ViewHolder fields match the inflated layout. Each row
 * shows a relative time; sender rows also show a badge and bubble tinted by ID % 6.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<Message> {

    Context context;
    private int myID;

    ChatAdapter(Context context, int layout, List<Message> list, int myID) {
        super(context, layout, list);
        this.context = context;
        this.myID = myID;
    }

    // 0: announcement, 1: sent by me, 2: received
    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        // The announcement test comes first, so a negative ID is never compared with myID.
        if (message.ID < 0) return 0;

        if (message.ID == myID)
            return 1;
        else
            return 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of values getItemViewType returns; the list view then passes back
        // only convertViews of the same type.
        return 3;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        //Get message
        final Message message = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // The type chooses the layout only on first inflation; a reused row relies on
            // recycling by type.
            int type = getItemViewType(position);
            if (type == 0)
                convertView = inflater.inflate(R.layout.chat_layout_announcement, null);

            else if (type == 1)
                convertView = inflater.inflate(R.layout.chat_layout_sent, null);

            else
                convertView = inflater.inflate(R.layout.chat_layout_received, null);

            viewHolder.contentTv = convertView.findViewById(R.id.msg_content);
            viewHolder.timeTv = convertView.findViewById(R.id.msg_time);

            // Announcement layouts are not searched for a badge or container. Those holder fields
            // stay null and are touched only for IDs of 0 or more.
            if (message.ID >= 0) {
                viewHolder.IDTV = convertView.findViewById(R.id.IDTV);
                viewHolder.linearLayout = convertView.findViewById(R.id.msg_container);
            }

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.contentTv.setText(message.message);

        // Minutes elapsed use integer division. For example, 150 minutes takes the hour branch and
        // shows 2 hr ago; 45 seconds is 0 minutes and shows the just-now text, as does a time in
        // the future.
        Date currentTime = new Date();
        // older than a day (in minutes): show the date
        if ((currentTime.getTime() - message.time.getTime()) / 1000 / 60 > 1440)
            viewHolder.timeTv.setText(DateFormat.format("MMM dd", message.time));

        else if ((currentTime.getTime() - message.time.getTime()) / 1000 / 60 >= 60)
            viewHolder.timeTv.setText((currentTime.getTime() - message.time.getTime()) / 1000 / 3600 + " hr ago");

        else if ((currentTime.getTime() - message.time.getTime()) / 1000 / 60 > 0)
            viewHolder.timeTv.setText((currentTime.getTime() - message.time.getTime()) / 1000 / 60 + " min ago");

        else
            viewHolder.timeTv.setText(R.string.justnow);

        if (message.ID >= 0) {
            // Only other people's badges open a UserMenu, which gets the sender's ID and this
            // message's string form. The cast requires the adapter's context to be an
            // AppCompatActivity.
            if (message.ID != myID) {
                viewHolder.IDTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

                        UserMenu userMenu = UserMenu.newInstance(message.senderID, message.toString());
                        userMenu.show(fm, "user_menu");
                    }
                });
            }

            viewHolder.IDTV.setText(Integer.toString(message.ID));

            int[] colors = {R.color.blue, R.color.red, R.color.purple, R.color.orange, R.color.green, R.color.grey};
            // Palette slot from the ID; for example, ID 7 gives slot 1. The bubble container below
            // gets the same slot.
            viewHolder.IDTV.getBackground().setColorFilter(ContextCompat.getColor(getContext(), colors[message.ID % 6]), PorterDuff.Mode.MULTIPLY);

            if (message.ID == 0)
                viewHolder.IDTV.setText(R.string.op);

            else viewHolder.IDTV.setText(Integer.toString(message.ID));

            if (message.ID > 99)
                viewHolder.IDTV.setTextSize(20);

            viewHolder.linearLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), colors[message.ID % 6]), PorterDuff.Mode.MULTIPLY);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    private static class ViewHolder {
        private TextView contentTv;
        private TextView timeTv;
        private TextView IDTV;
        private LinearLayout linearLayout;
    }
}
