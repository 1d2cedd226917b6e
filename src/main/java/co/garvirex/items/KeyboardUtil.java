package co.garvirex.items;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * For a window laid out under the system bars, where the soft keyboard does not resize the
 * content: while the keyboard is up, the content view gets a bottom padding as tall as the
 * keyboard, so its fields stay above it.
 */
public class KeyboardUtil {

    public KeyboardUtil(Activity act, final View contentView) {
        final View decorView = act.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                int height = decorView.getRootView().getHeight();
                int covered = height - visible.bottom;
                // Less than a quarter of the window is the navigation bar, not a keyboard.
                int padding = covered > height / 4 ? covered : 0;
                if (contentView.getPaddingBottom() != padding) {
                    contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), padding);
                }
            }
        });
    }

    public static void showkeyb(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard(Activity act) {
        View focused = act.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow((focused != null ? focused : act.getWindow().getDecorView()).getWindowToken(), 0);
    }
}
