/*
 * Builds a dialog in which the user picks a violation from a spinner and types a description, then
 * broadcasts the report. newInstance stores the offender ID and a JSON string in the arguments,
 * and onCreateDialog reads them back. The positive button sends them, with the chosen type and
 * description, to receivers holding LiveMapService.BROADCAST_PERMISSION.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * DialogFragment used for letting the user pick the type of the violation and provide a description.
 */

public class ReportFragment extends DialogFragment {

    String offenderID, JSON;
    EditText description;
    Spinner spinner;

    static ReportFragment newInstance(String offenderID, String JSON) {
        ReportFragment reportFragment = new ReportFragment();
        Bundle args = new Bundle();
        args.putString("offenderID", offenderID);
        // Stored under "JSONObject" here but sent as the "JSON" extra below.
        args.putString("JSONObject", JSON);
        reportFragment.setArguments(args);
        return reportFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reading from the arguments rather than from constructor fields keeps these values when
        // the system recreates the fragment.
        offenderID = getArguments().getString("offenderID");
        JSON = getArguments().getString("JSONObject");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        spinner = new Spinner(getActivity());
        // Entries come from R.array.violations, and their order defines the type numbers that are
        // sent.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.violations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPopupBackgroundResource(R.color.appBackground);
        layout.addView(spinner);

        description = new EditText(getActivity());
        description.setHint(R.string.description);
        description.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
        // The same 150-character cap as the discussion description.
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        description.setTextColor(ContextCompat.getColor(getActivity(), R.color.appForeground));
        layout.addView(description);

        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.livemap.broadcast.report");
                intent.putExtra("offenderID",offenderID);
                // The type is the zero-based position in the spinner, so the first violation in
                // the array is sent as 0.
                intent.putExtra("type",spinner.getSelectedItemPosition());
                intent.putExtra("description",description.getText().toString());
                intent.putExtra("JSON",JSON);
                getActivity().sendBroadcast(intent, LiveMapService.BROADCAST_PERMISSION);
            }
        });

        // Cancel needs no action because AlertDialog buttons dismiss the dialog themselves.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        return dialogBuilder.create();
    }
}
