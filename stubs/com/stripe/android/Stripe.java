// Stand-in for Stripe's Stripe client (com.stripe:stripe-android), a billing service: it answers unpaid.
// createToken always calls onError, later, on the main thread, as the real one answers. Only tests may
// set paidForTests, which makes it answer with a token instead.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    /** Tests only: true makes createToken answer with a token. App code never sets it. */
    public static boolean paidForTests;

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        final boolean paid = paidForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
            } else {
                callback.onError(new Exception("Payment not made: no billing service"));
            }
        });
    }
}
