/*
 * Looks up the title TextView of a list row once, so an adapter can set titles without searching
 * the layout each time.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;

    public TitleViewHolder(View rootView) {
        super(rootView);
        titleView = (TextView) rootView.findViewById(R.id.title_textview);
    }
}
