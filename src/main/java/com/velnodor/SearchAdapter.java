/*
 * Renders each SearchObject as a row of the searches layout and caches the row's views in a
 * ViewHolder stored as its tag. The first character of the query selects the icon, and it is
 * hidden from the text when it is one of @, #, $ or &.
 */
package com.velnodor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<SearchObject> {


    SearchAdapter(Context context, int resource, List<SearchObject> searches) {
        super(context, resource, searches);
    }

    private class ViewHolder {
        private TextView queryTv, descriptionTv, publicTv;
        private ImageView searchIv;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        ViewHolder holder;

        final SearchObject searchObject = getItem(position);

        if (convertView == null) {

            // With no parent given, the layout parameters of the row's root from the XML are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.searches_layout, null);

            holder = new ViewHolder();
            holder.queryTv = convertView.findViewById(R.id.query_tv);
            holder.descriptionTv = convertView.findViewById(R.id.description_tv);
            holder.publicTv = convertView.findViewById(R.id.public_tv);
            holder.searchIv = convertView.findViewById(R.id.search_iv);

        } else {
            // A recycled row always carries a holder, because every call sets the tag before
            // returning.
            holder = (ViewHolder) convertView.getTag();
        }

        String query = searchObject.query;
        // Expects a non-empty query; SearchFragment refuses to save an empty one.
        char firstChar = query.charAt(0);
        if(firstChar == '@' || firstChar == '#' || firstChar == '$' || firstChar == '&'){
            // Strips the marker, so "#food" is shown as "food" while its icon still shows the
            // hashtag.
            query = query.substring(1, query.length());
        }
        holder.queryTv.setText(query);
        holder.descriptionTv.setText(searchObject.description);
        if(searchObject.publicToggle) {
            holder.publicTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            // Private searches paint the public label in the background color, so it does not
            // stand out.
            holder.publicTv.setTextColor(ContextCompat.getColor(getContext(), R.color.appBackground));
        }
        if(searchObject.query.charAt(0) == '@') {
            holder.searchIv.setImageResource(R.drawable.at);
        } else if(searchObject.query.charAt(0) == '&') {
            holder.searchIv.setImageResource(R.drawable.buy);
        } else if(searchObject.query.charAt(0) == '$') {
            holder.searchIv.setImageResource(R.drawable.sell);
        } else if(searchObject.query.charAt(0) == '#'){
            holder.searchIv.setImageResource(R.drawable.hashtag);
        } else {
            // A query with no marker, such as "pizza", gets the plain search icon.
            holder.searchIv.setImageResource(R.drawable.search);
        }

        convertView.setTag(holder);
        return convertView;
    }
}
