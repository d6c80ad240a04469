package com.lanrizo.theorytest.auxiliary.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.R;

public class AnswerViewHolder {
    public ImageView squareView;

    public ImageView answerImage;

    public TextView answerText;

    public AnswerViewHolder(View itemView) {
        squareView = (ImageView) itemView.findViewById(R.id.answer_square);
        answerImage = (ImageView) itemView.findViewById(R.id.answer_imageview);
        answerText = (TextView) itemView.findViewById(R.id.answer_textview);

    }

}
