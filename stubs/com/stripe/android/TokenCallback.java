// Stand-in for Stripe's TokenCallback (com.stripe:stripe-android).
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
