/*
 * Looks up the icon, image and text views of one answer item once by id and keeps them in public
 * fields, so an adapter can reuse them without searching again.
 */
package com.lanrizo.theorytest.auxiliary.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

public class AnswerViewHolder {
    public ImageView iconView;

    public ImageView imageView;

    public TextView textView;

    public AnswerViewHolder(View itemView) {
        iconView = (ImageView) itemView.findViewById(R.id.answer_square);
        imageView = (ImageView) itemView.findViewById(R.id.answer_imageview);
        textView = (TextView) itemView.findViewById(R.id.answer_textview);

    }

}
