/*
 * Builds a dialog for one listed user that offers a new chat, a report carrying the given JSON,
 * or, once the chat list arrives, adding the user to an existing chat. onCreateDialog reads its
 * arguments, adds the new-chat button to a vertical layout and broadcasts a request for the
 * existing chats. showExistingChats later appends one button per chat to that same layout. The
 * chat and join choices dismiss this dialog after opening another one or sending a broadcast.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

//report or message dialog for a list item during a search
public class UserMenu extends DialogFragment {

    String userID;
    String JSON;
    LinearLayout linearLayout;

    /**
     * Arguments go in a Bundle rather than in fields, so the fragment framework can restore them
     * when it re-creates the dialog.
     */
    static UserMenu newInstance(String userID, String JSON) {
        UserMenu frag = new UserMenu();
        Bundle args = new Bundle();
        args.putString("userID", userID);
        args.putString("JSON", JSON);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fields are refilled from the arguments on every dialog creation, which keeps them
        // set after re-creation.
        userID = getArguments().getString("userID");
        JSON = getArguments().getString("JSON");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20,20,20,20);
        //option to start a new chat with the user
        Button chatButton = new Button(getActivity());
        chatButton.setText(R.string.newchat);
        chatButton.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        chatButton.setBackgroundResource(R.color.appBackground);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                NewChat dialogFragment = NewChat.newInstance(userID);
                dialogFragment.show(fm, "new_chat");
                // Dismissing after showing NewChat leaves only the new dialog on screen.
                dismiss();
            }
        });
        linearLayout.addView(chatButton);

        //request the existing chats so they can be offered as options
        getActivity().sendBroadcast(new Intent("com.livemap.broadcast.getChats"), LiveMapService.BROADCAST_PERMISSION);
        builder.setView(linearLayout)
                .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        ReportFragment dialogFragment = ReportFragment.newInstance(userID, JSON);
                        dialogFragment.show(fm, "report");
                        dismiss();
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            // An empty listener is enough, because an AlertDialog button dismisses the dialog
            // after its listener runs.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    //adds a button per existing chat to add the user to it
    @SuppressLint("SetTextI18n")
    void showExistingChats(final ArrayList<ChatObject> chatObjects){
        // Each call appends, so calling it twice shows each chat twice, and an empty list adds
        // nothing.
        for (final ChatObject object: chatObjects) {
            Button button = new Button(getActivity());
            button.setText("Add to '" + object.title + "'");
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
            button.setBackgroundResource(R.color.appBackground);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The joinChat broadcast carries the chosen chat's id and this dialog's
                    // userID.
                    Intent intent = new Intent("com.livemap.broadcast.joinChat");
                    intent.putExtra("chatID",object.chatID);
                    intent.putExtra("userID",userID);
                    getActivity().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                    dismiss();
                }
            });
            linearLayout.addView(button);
        }
    }
}
