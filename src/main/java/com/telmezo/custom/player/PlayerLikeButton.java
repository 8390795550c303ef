/*
 * Image button for the player's like action: all three constructors set the same like icon, so
 * inflation from XML and creation in code look the same. The liked state is kept in the view's
 * selected flag, which setHeartFull writes and isHeartFull reads, so no separate field is kept.
 */
package com.telmezo.custom.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.telmezo.custom.prod.app_52443.R;

public class PlayerLikeButton extends ImageButton {

    public PlayerLikeButton(Context context) {
        super(context);

        _initButton();
    }

    public PlayerLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        _initButton();
    }

    public PlayerLikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        _initButton();
    }

    public void setHeartFull(boolean isSelected) {
        setSelected(isSelected);
    }

    public boolean isHeartFull() {
        return isSelected();
    }

    private void _initButton() {
        setImageResource(R.drawable.ic_like);
    }
}
