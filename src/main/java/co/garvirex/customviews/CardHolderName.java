/*
 * Text field that handles the back key before the keyboard does: releasing back posts a task that
 * locks Fragment_AddCard's shared scroll view and scrolls it to the top.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ScrollView;

import co.garvirex.fragments.Fragment_AddCard;

public class CardHolderName extends AppCompatEditText {

    public CardHolderName(Context context) {
        super(context);
    }

    public CardHolderName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        boolean goOn = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {

            Fragment_AddCard.mScrollView.post(new Runnable(){
                public void run(){
                    Fragment_AddCard.mScrollView.setScrollingEnabled(false);
                    Fragment_AddCard.mScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });

            // Returning false lets the back key still reach the keyboard, so it closes as usual.
            goOn = false;

        } else {
            // Other events, including the back press itself, go through normal key dispatch and
            // its result is returned.
            goOn = super.dispatchKeyEvent(event);
        }


        return goOn;

    }

}
