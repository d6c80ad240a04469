/*
 * Looks up every child view of one video tile once, at construction, so an adapter can bind the
 * thumbnail, score stars, lock state and progress by plain field access.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrizo.hptlibrary.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    /**
     * This is the inner view with id root_view, not the itemView passed to the constructor.
     */
    public View rootView;
    public ImageView thumbnailView;
    public TextView videoNumberView;
    public ImageView star1View;
    public ImageView star2View;
    public ImageView star3View;
    public ImageView star4View;
    public ImageView star5View;
    public View transparentOverlay;
    public ImageView lockView;
    public ProgressBar progressRing;

    public VideoViewHolder(View rootView) {
        super(rootView);
        // Every lookup searches the passed-in view, so the layout must contain each id; a missing
        // id leaves its field null.
        this.rootView = rootView.findViewById(R.id.root_view);
        thumbnailView = (ImageView) rootView.findViewById(R.id.video_thumbnail_imageview);
        videoNumberView = (TextView) rootView.findViewById(R.id.video_number_textview);
        star1View = (ImageView) rootView.findViewById(R.id.star_1);
        star2View = (ImageView) rootView.findViewById(R.id.star_2);
        star3View = (ImageView) rootView.findViewById(R.id.star_3);
        star4View = (ImageView) rootView.findViewById(R.id.star_4);
        star5View = (ImageView) rootView.findViewById(R.id.star_5);
        // Kept as a plain View, since only its visibility or alpha needs setting.
        transparentOverlay = rootView.findViewById(R.id.transparent_view_with_alpha);
        lockView = (ImageView) rootView.findViewById(R.id.lock_imageview);
        progressRing = (ProgressBar) rootView.findViewById(R.id.ring_progressbar);
    }
}
