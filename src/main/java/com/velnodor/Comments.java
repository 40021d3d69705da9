/*
 * Shows one thread, either a discussion or a pin, with its text, score, vote buttons, an optional
 * picture or looping video, and its list of replies. The activity fetches nothing itself. It sends
 * broadcasts guarded by a permission to ask for the thread, its media, a vote change or a new
 * post. Replies come back through the receiver, which is registered only between onResume and
 * onPause and hands them to displayDiscussion or displayPin, displayMedia and updateListView.
 * threadID and isDiscussion are set once in onCreate and decide which requests are sent and which
 * incoming broadcasts are accepted.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Comments extends AppCompatActivity {


    /**
     * True when the launching intent carried a discussionID extra. It selects the discussion
     * actions and keys instead of the pin ones throughout the activity.
     */
    boolean isDiscussion;
    ListView listView;

    TextView contentTv;
    TextView timeTv;
    TextView numComments;
    TextView counterTv;
    ImageButton upvote;
    ImageButton downvote;
    ImageView content_iv;
    VideoView videoView;

    /**
     * Holds the latest comments. Each matching thread reply in the receiver replaces this list,
     * and updateListView then copies it into the adapter.
     */
    ArrayList<Comment> listData = new ArrayList<>();
    CommentsAdapter adapter;

    SwipeRefreshLayout swipeLayout;
    MenuItem notifyBtn;

    /**
     * The discussionID in discussion mode or the hostID in pin mode. Every incoming broadcast is
     * matched against this value before it changes the screen.
     */
    String threadID;
    /**
     * Temporary file that receives the video bytes so VideoView can play them from a file URI. It
     * stays null until a video is shown, and onDestroy deletes it.
     */
    File videoFile = null;
    /**
     * Current notification preference for this thread. Each thread reply overwrites it, and the
     * notify menu item toggles it.
     */
    boolean notify = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Bundle bundle = getIntent().getExtras();
        // The mode depends only on whether the discussionID key is present. Without that key, the
        // hostID extra is read as a pin's ID.
        if (bundle.containsKey("discussionID")) {
            isDiscussion = true;
            threadID = bundle.getString("discussionID");
        } else {
            isDiscussion =false;
            threadID = bundle.getString("hostID");
        }

        // setupListView must run before displayMedia below, because it binds videoView and
        // content_iv, which displayMedia dereferences.
        setupToolbar();
        setupListView();
        setupFAB();

        // Media that came with the launching intent is shown at once, without waiting for a reply
        // from the service.
        if (bundle.containsKey("pic")) {
            displayMedia(bundle.getByteArray("pic"), false);
        }
        if (bundle.containsKey("vid")) {
            displayMedia(bundle.getByteArray("vid"), true);
        }

        // Only pins ask for missing media here. Discussions already request their picture from
        // setupListView.
        if (!bundle.containsKey("pic") && !bundle.containsKey("vid")) {
            if (!isDiscussion) { //Request pic and vid if missing
                Intent intent = new Intent("com.livemap.broadcast.requestPinMedia");
                intent.putExtra("hostID", threadID);
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView!=null) {
            videoView.start();
        }
        // An action left out of this filter never reaches onReceive, so every action the receiver
        // tests must also be added here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.livemap.broadcast.receiveDiscussionThread");
        intentFilter.addAction("com.livemap.broadcast.receiveDiscussionPic");
        intentFilter.addAction("com.livemap.broadcast.discussionDeleted");
        intentFilter.addAction("com.livemap.broadcast.receivePinThread");
        intentFilter.addAction("com.livemap.broadcast.receivePinPic");
        intentFilter.addAction("com.livemap.broadcast.receivePinVid");
        intentFilter.addAction("com.livemap.broadcast.pinDeleted");
        intentFilter.addAction("com.livemap.broadcast.newComment");
        intentFilter.addAction("com.livemap.broadcast.receiveChats");
        // Passing the shared broadcast permission means only senders that hold it can reach the
        // receiver. This registration is paired with unregisterReceiver in onPause.
        registerReceiver(receiver, intentFilter, LiveMapService.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onPause() {

        // Pausing here stops playback while the activity is hidden, and onResume starts the video
        // again.
        if (videoView != null) {
            videoView.pause();
        }
        // Unregistering pairs with the registration in onResume. Android throws
        // IllegalArgumentException if a receiver is unregistered without being registered.
        unregisterReceiver(receiver);
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comments, menu);
        // The item is kept so the receiver can set its icon to match the notify flag in each
        // thread reply.
        notifyBtn = menu.findItem(R.id.notify);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.notify) {
            // The flag and icon change locally first, then the new value is broadcast under the
            // discussionID key with threadID, whichever mode is active.
            notify = !notify;
            if (notify) {
                item.setIcon(R.drawable.notify);
            } else {
                item.setIcon(R.drawable.notify_off);
            }

            Intent intent = new Intent("com.livemap.broadcast.updateThreadNotify");
            intent.putExtra("discussionID", threadID);
            intent.putExtra("notify", notify);
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        }

        if (item.getItemId() == R.id.report) {
            FragmentManager fm = getSupportFragmentManager();
            ReportFragment reportFragment;
            // Only the text before the first comma is reported. For example, an ID "a,b" is
            // reported as "a", and an ID without a comma is reported unchanged.
            if (isDiscussion) {
                //Report only the first part of the discussionID
                reportFragment = ReportFragment.newInstance(threadID.split(",")[0], "");
            } else {
                reportFragment = ReportFragment.newInstance(threadID, "");
            }
            reportFragment.show(fm, "report");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // videoFile is only set after a video has been written, so a screen that showed a picture
        // or nothing has no file to remove.
        if (videoFile != null) {
            videoFile.delete();
        }
        super.onDestroy();
    }

    public void setupToolbar() {
        Toolbar myChildToolbar =
                findViewById(R.id.discussion_toolbar);
        setSupportActionBar(myChildToolbar);

        // Get a support ActionBar corresponding to this toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation arrow simply finishes the activity, returning to whatever launched it.
        myChildToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish current activity when toolbar back arrow is clicked
                finish();
            }
        });
    }
    @SuppressLint("SetTextI18n")
    public void displayDiscussion(final Discussion discussion) {
        // The pattern matches "#" followed by letters, digits, underscores or hyphens. In "meet at
        // #park-2 now" only "#park-2" is coloured, and the space ends the match.
        SpannableString content = new SpannableString(discussion.description); //Highlight hashtags in the accent color
        Matcher matcher = Pattern.compile("#([A-Za-z0-9_-]+)").matcher(content);
        while (matcher.find()) {
            content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), matcher.start(), matcher.end(), 0);
        }
        contentTv.setText(content);

        Date currentTime = new Date();
        // The age in milliseconds picks one label. Over 86400 seconds it shows a date such as "Mar
        // 05". At 90 minutes, 5400 s fails the first test, 90 >= 60, and 90/60 truncates to "1 hr
        // ago". At 5 minutes it shows "5 min ago", and under one minute it shows the justnow
        // string.
        if ((currentTime.getTime() - discussion.time.getTime()) / 1000 > 86400) {
            timeTv.setText(DateFormat.format("MMM dd", discussion.time).toString());
        } else if ((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60 >= 60) {
            timeTv.setText((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60 / 60 + " hr ago");
        } else if ((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60 > 0) {
            timeTv.setText((currentTime.getTime() - discussion.time.getTime()) / 1000 / 60 + " min ago");
        } else {
            timeTv.setText(R.string.justnow);
        }
        // The displayed count adds the user's own vote to the score. For example, a score of 10
        // with vote -1 shows 9.
        counterTv.setText(Integer.toString(discussion.score + discussion.vote));
        // With zero replies neither branch runs, so numComments keeps its layout text.
        if (discussion.replyCount == 1) {
            numComments.setText("1 reply");
        }
        if (discussion.replyCount > 1) {
            numComments.setText(Integer.toString(discussion.replyCount) + " replies");
        }
        // Exactly one of these three branches matches the vote's sign. That keeps both buttons'
        // backgrounds consistent even when a refresh redraws a previously voted thread.
        if (discussion.vote > 0) {
            upvote.setBackgroundResource(R.drawable.up_highlight);
            downvote.setBackgroundResource(R.drawable.down);
        }
        if (discussion.vote < 0) {
            upvote.setBackgroundResource(R.drawable.up);
            downvote.setBackgroundResource(R.drawable.down_highlight);
        }
        if (discussion.vote == 0) {
            upvote.setBackgroundResource(R.drawable.up);
            downvote.setBackgroundResource(R.drawable.down);
        }

        upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing up again on an existing upvote clears it to 0. From 0 or -1 it becomes
                // 1 and the down highlight is removed, so at most one button is ever highlighted.
                if (discussion.vote == 1) {
                    discussion.vote = 0;
                    upvote.setBackgroundResource(R.drawable.up);
                } else {
                    discussion.vote = 1;
                    upvote.setBackgroundResource(R.drawable.up_highlight);
                    downvote.setBackgroundResource(R.drawable.down);
                }
                // The counter is recomputed from the unchanged score. For example, a score of 10
                // goes 9 → 11 when switching from a down vote to an up vote.
                counterTv.setText(Integer.toString(discussion.score+discussion.vote));

                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.putExtra("discussionID", discussion.discussionID);
                // The vote travels as the string "1", "0" or "-1", not as an int extra.
                intent.putExtra("vote", Integer.toString(discussion.vote));
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });
        downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the upvote handler: a second press clears -1 to 0, and otherwise
                // the vote becomes -1 and the up highlight is removed.
                if (discussion.vote == -1) {
                    discussion.vote = 0;
                    downvote.setBackgroundResource(R.drawable.down);
                } else {
                    discussion.vote = -1;
                    downvote.setBackgroundResource(R.drawable.down_highlight);
                    upvote.setBackgroundResource(R.drawable.up);
                }
                counterTv.setText(Integer.toString(discussion.score+discussion.vote));

                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.putExtra("discussionID", discussion.discussionID);
                intent.putExtra("vote", Integer.toString(discussion.vote));
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });

    }

    @SuppressLint("SetTextI18n")
    public void displayPin(final Pin pin) {
        SpannableString content = new SpannableString(pin.description); //Highlight hashtags in the accent color
        Matcher matcher = Pattern.compile("#([A-Za-z0-9_-]+)").matcher(content);
        while (matcher.find()) {
            content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), matcher.start(), matcher.end(), 0);
        }
        contentTv.setText(content);

        // Minutes left are truncated toward zero. An end time 125.9 minutes away gives 125.
        int timeLeft = Long.valueOf((pin.endTime.getTime() - (new Date()).getTime())/1000/60).intValue();
        // With 125 minutes, (125 − 5)/60 = 2 and 125 % 60 = 5, giving "2 hr 5 min left".
        timeTv.setText(Integer.toString((timeLeft-timeLeft%60)/60)+" hr "+Integer.toString(timeLeft%60)+" min left");
        // Five minutes or fewer turns the text red. The red colour stays even when the next check
        // replaces the text.
        if (timeLeft <= 5) {
            timeTv.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
        // This overrides the text set above once no time remains, so a pin at 0 or fewer minutes
        // reads "Pin Expired".
        if (timeLeft <= 0) {
            timeTv.setText("Pin Expired");
        }
        counterTv.setText(Integer.toString(pin.score + pin.vote));
        if (pin.replyCount == 1) {
            numComments.setText("1 reply");
        }
        if (pin.replyCount > 1) {
            numComments.setText(Integer.toString(pin.replyCount) + " replies");
        }
        if (pin.vote > 0) {
            upvote.setBackgroundResource(R.drawable.up_highlight);
            downvote.setBackgroundResource(R.drawable.down);
        }
        if (pin.vote < 0) {
            upvote.setBackgroundResource(R.drawable.up);
            downvote.setBackgroundResource(R.drawable.down_highlight);
        }
        if (pin.vote == 0) {
            upvote.setBackgroundResource(R.drawable.up);
            downvote.setBackgroundResource(R.drawable.down);
        }
        upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same toggle as the discussion buttons, but changes the Pin object
                // that later clicks read.
                if (pin.vote == 1) {
                    pin.vote = 0;
                    upvote.setBackgroundResource(R.drawable.up);
                } else {
                    pin.vote = 1;
                    upvote.setBackgroundResource(R.drawable.up_highlight);
                    downvote.setBackgroundResource(R.drawable.down);
                }
                counterTv.setText(Integer.toString(pin.score+pin.vote));

                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.putExtra("discussionID", pin.hostID); //Same solution for both types of voting
                intent.putExtra("vote", Integer.toString(pin.vote));
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });
        downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second down press clears the vote, and otherwise it switches to -1 and
                // unhighlights up.
                if (pin.vote == -1) {
                    pin.vote = 0;
                    downvote.setBackgroundResource(R.drawable.down);
                } else {
                    pin.vote = -1;
                    downvote.setBackgroundResource(R.drawable.down_highlight);
                    upvote.setBackgroundResource(R.drawable.up);
                }
                counterTv.setText(Integer.toString(pin.score+pin.vote));

                Intent intent = new Intent("com.livemap.broadcast.vote");
                intent.putExtra("discussionID", pin.hostID); //Same solution for both types of voting
                intent.putExtra("vote", Integer.toString(pin.vote));
                sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });
    }

    /**
     * Shows either a picture in content_iv or a video in videoView from raw bytes. The view not in
     * use is not shown.
     */
    public void displayMedia(byte[] content, final boolean isVideo) {

        if (!isVideo) {
            // Zeroing the video height hides the video view, so only the picture takes space.
            videoView.getLayoutParams().height = 0;
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            // The image height follows the bitmap's aspect ratio at the view's width. For example,
            // a width of 1080 with an 800×600 bitmap gives 1080 × 600 / 800 = 810.
            content_iv.getLayoutParams().height = content_iv.getLayoutParams().width * bitmap.getHeight() / bitmap.getWidth();
            content_iv.setImageBitmap(bitmap);
        }
        else try { //Use video view to display video

            // The bytes must be in a file because VideoView plays from a URI. The path is kept in
            // videoFile so onDestroy can delete it.
            videoFile = File.createTempFile("temp1", ".mp4");
            // Try-with-resources closes the stream before the URI is handed to the player, so the
            // file is complete when read.
            try (FileOutputStream fos = new FileOutputStream(videoFile)) {
                fos.write(content);
            }
            videoView.setVideoURI(Uri.fromFile(videoFile));
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The height can only be set here, once the player knows the video's size. It
                    // uses the same width × height / width scaling as the picture, then requests a
                    // layout so it takes effect.
                    videoView.getLayoutParams().height = videoView.getLayoutParams().width * mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth();
                    videoView.requestLayout();
                    // Looping makes the clip replay continuously until the user pauses it.
                    mediaPlayer.setLooping(true);
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up event toggles playback, so one tap pauses or resumes
                    // exactly once.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                    }
                    // Returning true consumes every touch on the video, including down and move
                    // events.
                    return true;
                }
            });
        } catch (Exception e) {
            //Error in writing or playing video
        }
    }

    /**
     * Asks the service for a fresh copy of the current thread. It is called from swipe-to-refresh,
     * after the post dialog closes, and when a new comment arrives. The reply lands in the
     * receiver, which also stops the refresh spinner.
     */
    private void onRefresh() {
        //If its a discussion, request the discussion thread, otherwise the pin thread
        if (isDiscussion) {
            Intent intent = new Intent("com.livemap.broadcast.requestDiscussionThread");
            intent.putExtra("discussionID", threadID);
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        } else {
            Intent intent = new Intent("com.livemap.broadcast.requestPinThread");
            intent.putExtra("hostID", threadID);
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        }
    }
    public void setupListView() {
        listView = findViewById(R.id.discussion_lv);
        swipeLayout = findViewById(R.id.discussion_swipe);

        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The qualified call is needed because a plain onRefresh() here would call
                        // this listener method itself and recurse.
                        Comments.this.onRefresh();
                    }
                }
        );

        // The thread's text, counter, buttons and media live in this header, so they scroll
        // together with the comments below them.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.comment_header, listView, false);
        listView.addHeaderView(header);

        // These header views are looked up only after the header has been added to the list.
        contentTv = findViewById(R.id.content_tv);
        timeTv = findViewById(R.id.time_tv);
        numComments = findViewById(R.id.num_comments);
        counterTv = findViewById(R.id.counter_tv);
        upvote = findViewById(R.id.upvote_btn);
        downvote = findViewById(R.id.downvote_btn);

        content_iv = findViewById(R.id.content_iv);

        videoView = findViewById(R.id.content_vv);

        // The adapter is built over the initial listData list, which updateListView later refills.
        adapter = new CommentsAdapter(this, R.layout.comments_layout, listData);
        listView.setAdapter(adapter);

        // This is the first load. A discussion requests both its thread and its picture, while a
        // pin requests only its thread here because onCreate asks for its media.
        if (isDiscussion) {
            Intent intent = new Intent("com.livemap.broadcast.requestDiscussionThread");
            intent.putExtra("discussionID", threadID);
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION); //Request thread

            Intent req = new Intent("com.livemap.broadcast.requestDiscussionPic");
            req.putExtra("discussionID", threadID);
            sendBroadcast(req, LiveMapService.BROADCAST_PERMISSION); //Request pic/vid
        } else {
            Intent intent = new Intent("com.livemap.broadcast.requestPinThread");
            intent.putExtra("hostID", threadID);
            sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
        }


    }

    /**
     * The receiver assigns a new list to listData, which alone would not reach the adapter. The
     * adapter's items are cleared and the new comments added, then the list is redrawn.
     */
    public void updateListView() {

        adapter.clear();
        adapter.addAll(listData);
        adapter.notifyDataSetChanged();
    }

    public void setupFAB() {
        FloatingActionButton fab = findViewById(R.id.discussion_view_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                PostFragment postFragment = PostFragment.newInstance(threadID);
                postFragment.show(fm, "post_fragment");
                // Forcing the pending transaction ensures the dialog exists, so getDialog() below
                // does not return null.
                fm.executePendingTransactions();
                // Setting this listener replaces the fragment's own dismiss handling, so
                // postFragment.onDismiss is called by hand. Only after that is the thread
                // refreshed so a new post shows up.
                postFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postFragment.onDismiss(dialog);
                        onRefresh();
                    }
                });
            }
        });
    }


    /**
     * A dialog with a text box of at most 150 characters and a remaining-character counter.
     * Pressing post broadcasts the text with the thread ID.
     */
    public static class PostFragment extends DialogFragment {
        static PostFragment newInstance(String threadID) {
            PostFragment frag = new PostFragment();
            Bundle args = new Bundle();
            // The thread ID is stored in the arguments bundle so it is still available if the
            // fragment is recreated.
            args.putString("threadID", threadID);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String threadID = getArguments().getString("threadID");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            alertDialogBuilder.setTitle(R.string.post);

            final LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(20, 20, 20, 20);
            final TextView counterTv = new TextView(getActivity());
            counterTv.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
            counterTv.setText(R.string.maxLength);

            final EditText editText = new EditText(getActivity());
            editText.setHint(R.string.description);
            // The length filter rejects input past 150 characters, so the counter below never goes
            // negative.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
            editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
            editText.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The counter shows characters remaining. For example, typing 40 characters
                    // shows 110.
                    counterTv.setText(Integer.toString(150 - editText.getText().length()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            linearLayout.addView(editText);
            linearLayout.addView(counterTv);

            alertDialogBuilder
                    .setView(linearLayout)
                    .setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // An empty box sends nothing, and the dialog simply closes.
                            if (!editText.getText().toString().isEmpty()) {
                                Intent intent = new Intent("com.livemap.broadcast.postComment");
                                intent.putExtra("comment", editText.getText().toString());
                                intent.putExtra("threadID", threadID);
                                getActivity().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            return alertDialogBuilder.create();
        }
    }

    /**
     * Each action is tested independently. A broadcast that carries a thread ID only changes the
     * screen when that ID equals threadID.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveDiscussionThread")) {
                // The spinner stops for any discussion thread reply, even one for another thread
                // that is then ignored.
                swipeLayout.setRefreshing(false);
                DiscussionThread thread = new DiscussionThread(intent.getStringExtra("content"));
                if (thread.discussion.discussionID.equals(threadID)) {
                    displayDiscussion(thread.discussion);
                    // Replacing listData alone does not refresh the list, so updateListView is
                    // called after the notify icon is set.
                    listData = thread.comments;
                    notify = thread.notify;
                    if (notify) {
                        // notifyBtn is the item captured in onCreateOptionsMenu, and its icon is
                        // synced to the notify flag from the reply.
                        notifyBtn.setIcon(R.drawable.notify);
                    } else {
                        notifyBtn.setIcon(R.drawable.notify_off);
                    }
                    updateListView();
                }
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveDiscussionPic")
                    && intent.getStringExtra("discussionID").equals(threadID)) {
                // A discussion's picture arrives under the "pic" key. Without one, the video view
                // is collapsed instead.
                if (intent.hasExtra("pic")) { //Display image if any
                    displayMedia(intent.getByteArrayExtra("pic"), false);
                    updateListView();
                } else {
                    videoView.getLayoutParams().height = 0; //Hide video if none
                    videoView.requestLayout();
                }

            }
            // Once its discussion is deleted, this screen shows a short notice and closes itself.
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.discussionDeleted")
                    && intent.getStringExtra("discussionID").equals(threadID)) {
                Toast.makeText(context, R.string.discussiondeleted, Toast.LENGTH_SHORT).show();
                finish();
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receivePinThread")) {
                // As with discussions, the spinner stops before the pin ID check.
                swipeLayout.setRefreshing(false);
                PinThread thread = new PinThread(intent.getStringExtra("content"));
                // Pin replies are matched by hostID, which is the value threadID holds in pin
                // mode.
                if (thread.pin.hostID.equals(threadID)) {
                    displayPin(thread.pin);
                    listData = thread.comments;
                    notify = thread.notify;
                    if (notify) {
                        notifyBtn.setIcon(R.drawable.notify);
                    } else {
                        notifyBtn.setIcon(R.drawable.notify_off);
                    }
                    updateListView();
                }
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receivePinPic")
                    && intent.getStringExtra("hostID").equals(threadID)) {
                // Pin media arrives under the "media" key, and the action alone decides whether it
                // is a picture or a video.
                displayMedia(intent.getByteArrayExtra("media"), false);
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receivePinVid")
                    && intent.getStringExtra("hostID").equals(threadID)) {
                displayMedia(intent.getByteArrayExtra("media"), true);
            }
            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.pinDeleted")
                    && intent.getStringExtra("hostID").equals(threadID)) {
                // An ended pin closes the screen after a short notice.
                Toast.makeText(context, R.string.pinended, Toast.LENGTH_SHORT).show();
                finish();
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.newComment")
                    && intent.getStringExtra("threadID").equals(threadID)) {
                onRefresh(); //Refresh when a new comment arrives for this thread
            }

            if (Objects.equals(intent.getAction(), "com.livemap.broadcast.receiveChats")) {
                // A separate ChatObject list is built for each UserMenu found. If no UserMenu is
                // open, the chats are ignored.
                for (Fragment fragment: getSupportFragmentManager().getFragments()) { //Pass existing chats to any open UserMenu
                    if (fragment instanceof UserMenu) {
                        ArrayList<ChatObject> chatObjects = new ArrayList<>();
                        for (String chat: intent.getStringArrayListExtra("chats")) {
                            chatObjects.add(new ChatObject(chat));
                        }
                        ((UserMenu) fragment).showExistingChats(chatObjects);
                    }
                }
            }

        }
    };

}
