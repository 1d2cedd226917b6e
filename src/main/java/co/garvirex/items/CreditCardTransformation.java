/*
 * Keeps the password-method type but returns typed text unchanged, so card digits stay visible;
 * one instance is shared.
 */
package co.garvirex.items;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class CreditCardTransformation extends PasswordTransformationMethod {
    private static CreditCardTransformation sInstance;

    public static CreditCardTransformation getInstance() {
        // The first call creates the instance, and later calls return that same object.
        return sInstance != null ? sInstance : (sInstance = new CreditCardTransformation());
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source;
    }
}
