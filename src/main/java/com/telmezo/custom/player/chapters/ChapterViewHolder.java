/*
 * Holds one chapter row's time, image, title and link views. ButterKnife.bind in the constructor
 * fills these package-private fields, which is why they cannot be private.
 */
package com.telmezo.custom.player.chapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * One row of chapter_list_item; the fields are bound by ChapterViewHolder_ViewBinding.
 */
public class ChapterViewHolder extends RecyclerView.ViewHolder {

    TextView time;
    ImageView image;
    TextView title;
    ImageButton link;

    public ChapterViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
