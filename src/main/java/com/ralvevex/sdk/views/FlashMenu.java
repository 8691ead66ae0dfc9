/*
 * One FlashMenu object is the click listener for all three buttons and maps the clicked view's id
 * to a number for FlashMenuListener. The constructor looks the buttons up inside
 * flash_menu_container, so the activity's layout must already hold that container when it runs.
 */
package com.ralvevex.sdk.views;

import android.app.Activity;
import android.view.View;

import com.ralvevex.sdk.R;

/**
 * The auto / off / on choices inside flash_menu_container. A tap reports 0 (auto), 1 (off) or
 * 2 (on) to the listener.
 */
public class FlashMenu implements View.OnClickListener {

    public interface FlashMenuListener {
        void onFlashSelection(int selection);
    }

    private final FlashMenuListener mListener;

    public FlashMenu(Activity activity, FlashMenuListener listener) {
        mListener = listener;
        View menu = activity.findViewById(R.id.flash_menu_container);
        menu.findViewById(R.id.flash_auto).setOnClickListener(this);
        menu.findViewById(R.id.flash_off).setOnClickListener(this);
        menu.findViewById(R.id.flash_on).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click from any view other than the three falls through without calling the listener.
        int id = view.getId();
        if (id == R.id.flash_auto) {
            mListener.onFlashSelection(0);
        } else if (id == R.id.flash_off) {
            mListener.onFlashSelection(1);
        } else if (id == R.id.flash_on) {
            mListener.onFlashSelection(2);
        }
    }
}
