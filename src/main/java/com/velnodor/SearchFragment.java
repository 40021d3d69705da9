/*
 * Shows a dialog for adding a saved search or, when given a list index, for editing or deleting
 * the search stored there. Each button reads the "searches" string from the "settings" preferences
 * into a SearchContainer, changes it and writes the whole container back, so the host must reload
 * its list after the dialog closes. An index of -1 means a new search; any other index must exist
 * in the stored lists.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class SearchFragment extends DialogFragment {
    EditText queryEt;
    TextView queryCounterTv, descriptionCounterTv;
    EditText descriptionEt;
    Switch publicToggle;
    int index;
    /**
     * These limits set both the input filters and the remaining-character counters.
     */
    public static final int MAX_QUERY_LENGTH = 20, MAX_DESCRIPTION_LENGTH = 150;

    static SearchFragment newInstance(String query, int index) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        // -1 selects add mode; any other value picks the stored entry to edit.
        args.putInt("index", index);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keeping these in the arguments lets a recreated fragment restore its mode.
        final String query = getArguments().getString("query");
        index = getArguments().getInt("index");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        queryCounterTv = new TextView(getActivity());
        queryCounterTv.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        // The counter starts at the full 20 and drops as text is entered.
        queryCounterTv.setText(Integer.toString(MAX_QUERY_LENGTH));

        queryEt = new EditText(getActivity());
        queryEt.setHint(R.string.query);
        queryEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_QUERY_LENGTH)});
        queryEt.setHintTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        queryEt.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        // The watcher is added after this line, so appending here does not update the counter.
        queryEt.append(query);
        queryEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With "#food" entered, the counter shows 15.
                queryCounterTv.setText(Integer.toString(MAX_QUERY_LENGTH - queryEt.getText().length()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        layout.addView(queryEt);
        layout.addView(queryCounterTv);

        descriptionCounterTv = new TextView(getActivity());
        descriptionCounterTv.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        descriptionCounterTv.setText(Integer.toString(MAX_DESCRIPTION_LENGTH));

        descriptionEt = new EditText(getActivity());
        descriptionEt.setHint(R.string.description);
        descriptionEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DESCRIPTION_LENGTH)});
        descriptionEt.setHintTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        descriptionEt.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        descriptionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                descriptionCounterTv.setText(Integer.toString(MAX_DESCRIPTION_LENGTH - descriptionEt.getText().length()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        layout.addView(descriptionEt);
        layout.addView(descriptionCounterTv);

        publicToggle = new Switch(getActivity());
        // New searches default to private, unlike the discussion screen.
        publicToggle.setChecked(false);
        publicToggle.setText(R.string.public_string);
        publicToggle.setTextSize(20f);
        publicToggle.setTextColor(ContextCompat.getColor(getContext(), R.color.appForeground));
        layout.addView(publicToggle);

        if(index != -1) {
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String searchesJson = settings.getString("searches", "");
            SearchContainer container = new SearchContainer(searchesJson);

            // These setText calls run after the watchers were added, so the counters reflect the
            // loaded text.
            queryEt.setText(container.queries.get(index));
            descriptionEt.setText(container.descriptions.get(index));
            publicToggle.setChecked(container.publicToggles.get(index));

            // The query is locked while editing because add finds the entry by its query; a
            // changed query would be appended as a new search instead of updating this one.
            queryEt.setFocusable(false);
        }

        String positiveButtonLabel = getResources().getString(R.string.add);
        String negativeButtonLabel = getResources().getString(R.string.cancel);
        String title = getResources().getString(R.string.saveinterest);

        // Edit mode relabels the buttons so that the negative one deletes.
        if(index != -1) {
            positiveButtonLabel = getResources().getString(R.string.save);
            negativeButtonLabel = getResources().getString(R.string.delete);
            title = getResources().getString(R.string.editinterest);
        }

        dialogBuilder.setTitle(title);

        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty query is refused with a message, and the dialog still closes because
                // AlertDialog buttons dismiss it.
                if(queryEt.getText().length() != 0) {
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String searchesJson = settings.getString("searches", "");
                    // The latest stored copy is read again before writing, which keeps the fields
                    // this dialog does not show.
                    SearchContainer container = new SearchContainer(searchesJson);
                    // New searches are limited to 10
                    if(container.count >= 10 && index < 0) {
                        // Only add mode is refused at the limit. With 10 stored, editing still
                        // works, but an 11th search is refused, and so is an existing query
                        // entered from add mode.
                        Toast.makeText(getActivity(), R.string.maxinterests, Toast.LENGTH_SHORT).show();
                    } else {
                        // Queries are lowercased on save, so "Pizza" and "pizza" are the same key
                        // in add.
                        container.add(queryEt.getText().toString().toLowerCase(), descriptionEt.getText().toString(), publicToggle.isChecked());
                        SharedPreferences.Editor prefsEdit = settings.edit();
                        prefsEdit.putString("searches", container.toString());
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        prefsEdit.apply();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.querycantbeempty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialogBuilder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In add mode this button is Cancel and does nothing.
                if(index != -1) {
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String searchesJson = settings.getString("searches", "");
                    SearchContainer container = new SearchContainer(searchesJson);
                    // The index is the list position passed in; later entries shift down after the
                    // removal.
                    container.remove(index);

                    SharedPreferences.Editor prefsEdit = settings.edit();
                    prefsEdit.putString("searches", container.toString());
                    prefsEdit.apply();
                }
            }
        });

        return dialogBuilder.create();
    }
}
