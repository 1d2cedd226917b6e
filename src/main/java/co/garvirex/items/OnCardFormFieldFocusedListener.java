package co.garvirex.items;

import android.view.View;

/**
 * When an input view is focused, field focused listeners receive a callback with the focused view.
 */
public interface OnCardFormFieldFocusedListener {
    /**
     * Called when a view is focused.
     *
     * @param view The view that was focused.
     */
    public void onCardFormFieldFocused(View view);
}
