/*
 * Renders one row per chat: the title, the age of the last message, the first 40 characters of its
 * text, and a coloured badge with the sender's number. Rows reuse recycled views through a
 * ViewHolder stored as the view's tag. For that reason getView resets every style it sets (bold or
 * normal, colour, size) on each call.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class MessagesAdapter extends ArrayAdapter<ChatObject> {
    MessagesAdapter(Context context, int resource, List<ChatObject> objects) {
        super(context, resource, objects);
    }

    /**
     * Caches the four looked-up TextViews so that a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView title_tv;
        TextView time_tv;
        TextView content_tv;
        TextView IDTV;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ChatObject data = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.messages_layout, null);

            viewHolder = new ViewHolder();

            viewHolder.title_tv = convertView.findViewById(R.id.title_tv);
            viewHolder.time_tv = convertView.findViewById(R.id.time_tv);
            viewHolder.content_tv = convertView.findViewById(R.id.content_tv);
            viewHolder.IDTV = convertView.findViewById(R.id.IDTV);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title_tv.setText(data.title);

        //display time
        if ((new Date().getTime() - data.lastMessage.time.getTime()) / 1000 / 60 > 60 * 24) {
            viewHolder.time_tv.setText(DateFormat.format("MMM dd", data.lastMessage.time));
        } else if ((new Date().getTime() - data.lastMessage.time.getTime()) / 1000 / 60 >= 60) {
            // Hours are rounded down: 150 minutes is 9,000,000 ms, and 9,000,000 / 1000 / 3600 =
            // 2, shown as 2 hr ago.
            viewHolder.time_tv.setText((new Date().getTime() - data.lastMessage.time.getTime()) / 1000 / 3600 + " hr ago");
        } else if ((new Date().getTime() - data.lastMessage.time.getTime()) / 1000 / 60 > 0) {
            viewHolder.time_tv.setText((new Date().getTime() - data.lastMessage.time.getTime()) / 1000 / 60 + " min ago");
        } else {
            viewHolder.time_tv.setText(R.string.justnow);
        }

        // display content
        if (data.lastMessage.message.length() <= 40) {
            viewHolder.content_tv.setText(data.lastMessage.message);
        } else {
            // A 41-character message shows its first 40 characters followed by an ellipsis.
            viewHolder.content_tv.setText(data.lastMessage.message.substring(0, 40) + "...");
        }

        // setup background colour
        int[] colourList = new int[6];
        colourList[0] = R.color.blue;
        colourList[1] = R.color.red;
        colourList[2] = R.color.purple;
        colourList[3] = R.color.orange;
        colourList[4] = R.color.green;
        colourList[5] = R.color.grey;

        // ID -1 shares colour index 0 with ID 0. Other IDs cycle through the colours every six, so
        // ID 8 uses 8 % 6 = 2, purple.
        if (data.lastMessage.ID == -1) {
            viewHolder.IDTV.getBackground().setColorFilter(ContextCompat.getColor(getContext(), colourList[0]), PorterDuff.Mode.MULTIPLY);
        } else {
            viewHolder.IDTV.getBackground().setColorFilter(ContextCompat.getColor(getContext(), colourList[data.lastMessage.ID % 6]), PorterDuff.Mode.MULTIPLY);
        }

        // ID displayed
        if (data.lastMessage.ID == 0 || data.lastMessage.ID == -1) {
            viewHolder.IDTV.setText(R.string.op);
        } else {
            viewHolder.IDTV.setText(Integer.toString(data.lastMessage.ID));
        }

        // IDs above 99 get text size 30, and smaller ones get 14.
        if (data.lastMessage.ID > 99) {
            viewHolder.IDTV.setTextSize(30);
        } else {
            viewHolder.IDTV.setTextSize(14);
        }

        // if is new message
        if (data.unRead) {
            viewHolder.title_tv.setTypeface(null, Typeface.BOLD);
            viewHolder.content_tv.setTypeface(null, Typeface.BOLD);
            viewHolder.time_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            viewHolder.title_tv.setTypeface(null, Typeface.NORMAL);
            viewHolder.content_tv.setTypeface(null, Typeface.NORMAL);
            viewHolder.time_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        }

        // Setting the tag after both branches keeps the holder attached for the next recycle.
        convertView.setTag(viewHolder);
        return convertView;
    }
    
}
