/*
 * A TextWatcher that, after each edit, clears its old gap spans and marks every fourth digit with
 * a replacement span. That span draws the digit followed by extra blank width. Only the look
 * changes: the Editable's characters, and so getText(), stay as typed.
 */
package co.garvirex.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;

/**
 * Shows a card number in groups of four digits, with a gap of the given dp after each group. The
 * text itself is left as typed; the gaps are spans.
 */
public class GarviRexCreditCardFormater implements TextWatcher {

    private final float mGap;

    public GarviRexCreditCardFormater(Context context, float gapDp) {
        // The gap is converted from dp to pixels, so 8 dp at density 3 is 24 px.
        mGap = gapDp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Old spans are removed first so gaps do not pile up or stay on digits that have moved.
        for (GapSpan span : s.getSpans(0, s.length(), GapSpan.class)) {
            s.removeSpan(span);
        }
        int digits = 0;
        // Non-digits are skipped in the count, and the last character is never marked, so no gap
        // trails the text. For 16 digits, gaps follow indexes 3, 7 and 11.
        for (int i = 0; i < s.length() - 1; i++) {
            if (Character.isDigit(s.charAt(i)) && ++digits % 4 == 0) {
                s.setSpan(new GapSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private class GapSpan extends ReplacementSpan {

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Filling fm from the paint keeps the line height the same as for plain text.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            // The width is the digit's width plus the gap.
            return (int) (paint.measureText(text, start, end) + mGap);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The digit is drawn at x, and the extra width from getSize stays blank after it.
            canvas.drawText(text, start, end, x, y, paint);
        }
    }
}
