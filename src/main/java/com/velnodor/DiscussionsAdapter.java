/*
 * Binds each Discussion to a recycled list row: the description with highlighted hashtags,
 * relative age, media icon, reply label, vote counter and vote buttons. Tapping the text opens the
 * Comments screen for that discussion ID. The vote buttons change the Discussion object held in
 * the list, redraw the counter as score plus vote, and broadcast the new vote with
 * LiveMapService.BROADCAST_PERMISSION, so a later sort in Discussions sees the user's vote.
 * Because rows are recycled through the ViewHolder tag, every view and listener is reset on each
 * getView call.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscussionsAdapter extends ArrayAdapter<Discussion> {

    DiscussionsAdapter(Context context, int resource, List<Discussion> items) {
        super(context, resource,items);
    }

    /**
     * Caches the row's views; it is created only on first inflation and stored as the row's tag at
     * the end of getView.
     */
    private class ViewHolder {
        private TextView contentTv;
        private TextView timeTv;
        private ImageView hasMedia;
        private TextView numComments;
        private TextView counterTv;
        private RelativeLayout relativeLayout;
        private ImageButton upvote;
        private ImageButton downvote;
    }

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final Discussion discussion = getItem(position);
        // Final because the vote click listeners below capture it to update this row's buttons and
        // counter.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.discussions_layout, null);
            holder = new ViewHolder();
            holder.contentTv = convertView.findViewById(R.id.content_tv);
            holder.timeTv = convertView.findViewById(R.id.time_tv);
            holder.hasMedia = convertView.findViewById(R.id.has_media);
            holder.numComments = convertView.findViewById(R.id.num_comments);
            holder.counterTv = convertView.findViewById(R.id.counter_tv);
            holder.relativeLayout = convertView.findViewById(R.id.content_container);
            holder.upvote = convertView.findViewById(R.id.upvote_btn);
            holder.downvote = convertView.findViewById(R.id.downvote_btn);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Highlight hashtags in the description
        SpannableString ss = new SpannableString(discussion.description);
        // Colors from "#" through the last following letter, digit, underscore or hyphen, so
        // "#tea!" colors "#tea" and a lone "#" is not colored.
        Pattern p = Pattern.compile("#([A-Za-z0-9_-]+)");
        Matcher m = p.matcher(ss);
        while (m.find()) {
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)), m.start(), m.end(), 0);
        }

        holder.contentTv.setText(ss);

        // Getting current time for screen
        Date currentTime = new Date();

        // If posted more than a day ago
        if (((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60) > 1440) {
            holder.timeTv.setText(DateFormat.format("MMM dd", discussion.time));
            // If posted an hour or more ago
        } else if (((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60) >= 60) {
            holder.timeTv.setText((currentTime.getTime() - discussion.time.getTime()) / 1000 / 3600 + " hr ago");
            // If posted today but less than hour ago
        } else if (((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60) > 0) {
            holder.timeTv.setText(((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60) + " min ago");
            // Display "just now"
        } else {
            holder.timeTv.setText(R.string.justnow);
        }
        if (discussion.hasMedia) {
            holder.hasMedia.setImageResource(R.drawable.pic);
        } else {
            // Cleared so a recycled row does not keep the previous discussion's icon.
            holder.hasMedia.setImageDrawable(null);
        }
        // The label is empty for no replies.
        if (discussion.replyCount == 0) {
            holder.numComments.setText("");
        }
        // One reply gives the singular label; two or more, such as 3, give "3 replies".
        if (discussion.replyCount == 1) {
            holder.numComments.setText("1 reply");
        }
        if (discussion.replyCount > 1) {
            holder.numComments.setText(Integer.toString(discussion.replyCount) + " replies");
        }
        holder.counterTv.setText(Integer.toString((discussion.score + discussion.vote)));
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The discussion ID is passed to the Comments screen as the extra "discussionID".
                Intent intent = new Intent(v.getContext(), Comments.class);
                Bundle b = new Bundle();
                b.putString("discussionID", discussion.discussionID);
                intent.putExtras(b);
                v.getContext().startActivity(intent);
            }
        });
        // Each of the vote values -1, 0 and 1 sets both buttons, because a recycled row may still
        // show the other button highlighted.
        if (discussion.vote == 1) {
            holder.upvote.setBackgroundResource(R.drawable.up_highlight);
            holder.downvote.setBackgroundResource(R.drawable.down);
        }
        if (discussion.vote == -1) {
            holder.downvote.setBackgroundResource(R.drawable.down_highlight);
            holder.upvote.setBackgroundResource(R.drawable.up);
        }
        if (discussion.vote == 0) {
            holder.upvote.setBackgroundResource(R.drawable.up);
            holder.downvote.setBackgroundResource(R.drawable.down);
        }
        holder.upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upvote toggles: from 1 back to 0, otherwise to 1 while clearing any downvote
                // highlight. With score 10, votes of 0, then 1, then 0 show counters 10, 11, 10.
                if (discussion.vote == 1) {
                    discussion.vote = 0;
                    holder.upvote.setBackgroundResource(R.drawable.up);
                } else {
                    discussion.vote = 1;
                    holder.upvote.setBackgroundResource(R.drawable.up_highlight);
                    holder.downvote.setBackgroundResource(R.drawable.down);
                }
                // The score itself never changes here; only the user's vote of -1, 0 or 1 is added
                // to it.
                holder.counterTv.setText(Integer.toString((discussion.score + discussion.vote)));
                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.setPackage(v.getContext().getPackageName());
                intent.putExtra("discussionID", discussion.discussionID);
                // The vote is sent as text, "1", "0" or "-1", keyed by discussionID.
                intent.putExtra("vote", Integer.toString(discussion.vote));
                v.getContext().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });
        holder.downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors upvote: from -1 back to 0, otherwise to -1; with score 10 and vote 1, a
                // downvote shows 9.
                if (discussion.vote == -1) {
                    discussion.vote = 0;
                    holder.downvote.setBackgroundResource(R.drawable.down);
                } else {
                    discussion.vote = -1;
                    holder.downvote.setBackgroundResource(R.drawable.down_highlight);
                    holder.upvote.setBackgroundResource(R.drawable.up);
                }
                holder.counterTv.setText(Integer.toString((discussion.score + discussion.vote)));
                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.setPackage(v.getContext().getPackageName());
                intent.putExtra("discussionID", discussion.discussionID);
                intent.putExtra("vote", Integer.toString(discussion.vote));
                v.getContext().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });
        convertView.setTag(holder);
        return convertView;
    }


}
