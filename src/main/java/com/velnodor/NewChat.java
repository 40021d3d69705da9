/*
 * A dialog for starting a chat with a given partner. newInstance stores the partner ID in the
 * fragment arguments, and onCreateDialog reads it back and builds a title field and a message
 * field in code. When Send is pressed with both fields filled, it broadcasts a start-chat request
 * within the app.
 */
package com.velnodor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class NewChat extends DialogFragment {
    String partnerID;
    EditText title, message;

    /**
     * Passing the ID through arguments, rather than a constructor, lets the framework restore it
     * when it recreates the fragment.
     */
    static NewChat newInstance(String partnerID) {
        NewChat newChat = new NewChat();

        Bundle args = new Bundle();
        args.putString("partnerID", partnerID);
        newChat.setArguments(args);

        return newChat;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        partnerID = getArguments().getString("partnerID");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in pixels, so its on-screen size varies with screen density.
        ll.setPadding(20, 20, 20, 20);

        title = new EditText(getActivity());
        title.setHint(R.string.title);
        // Titles are capped at 20 characters and messages at 150, the same limit as the
        // description on the drop-pin screen.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        title.setHintTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        ll.addView(title);

        message = new EditText(getActivity());
        message.setHint(R.string.message);
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        message.setHintTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        message.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        ll.addView(message);

        builder.setView(ll).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both fields must be non-empty. The dialog still closes after the button, so when
                // the toast shows, the typed text is gone.
                if (title.getText().length() != 0 && message.getText().length() != 0) {
                    Intent intent = new Intent("com.livemap.broadcast.startChat");
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("partnerID", partnerID);
                    intent.putExtra("title", title.getText().toString());
                    intent.putExtra("message", message.getText().toString());

                    // The broadcast is limited to this package and to receivers covered by
                    // BROADCAST_PERMISSION.
                    getActivity().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
                } else {
                    Toast.makeText(getActivity(), R.string.pleasefillin, Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            // Nothing to do here: the dialog closes by itself when either button is pressed.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        return builder.create();
    }
}
