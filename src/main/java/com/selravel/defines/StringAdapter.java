/*
 * List adapter that shows each SvrUrlItem as one row of text. getView inflates the given layout
 * only when no recycled row is passed, and caches the row's text view in a ViewHolder stored as
 * its tag. It then fills that view with the item's getText value.
 */
package com.selravel.defines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

public class StringAdapter extends ArrayAdapter<SvrUrlItem> {
    LayoutInflater inflater;

    // Adapter context
    private Context context;

    // Resource Id for the layout used.
    private int mResourceId;

    public StringAdapter(Context context, int resourceId, List<SvrUrlItem> objects) {
        super(context, resourceId, objects);

        mResourceId = resourceId;
        this.context = context;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Don't reinflate if it isn't necessary.
        if (convertView == null) {
            convertView = inflater.inflate(mResourceId, parent, false);

            ViewHolder holder = new ViewHolder();
            // The layout passed as resourceId must contain a CheckedTextView with id
            // android.R.id.text1, or this cast fails.
            holder.textView = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }


        // Runs for both new and recycled rows, so every row gets the text of its current position.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.textView
                .setText(this.getItem(position).getText());

        return convertView;
    }

    static class ViewHolder {
        public TextView textView;
    }
}
