/*
 * Lets the user enter or edit a payment card, checks it, and writes it as a JSON object into the
 * card list kept in preferences under Utils.VAR_CRD_CARDPARCEL. onCreateView reads the launch type
 * and an optional card to edit, pre-fills the fields, and wires one shared watcher that reruns
 * checkForm after each edit to dim or light the save button. Submitting runs checkForm again: a
 * failure slides up a bottom sheet with the matching message, and success stores the card and goes
 * back. setState and hideBottomDialog are static and work through static fields, so they act on
 * the most recently created view.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.MainActivity;
import co.garvirex.MenuActivity;
import co.garvirex.R;
import co.garvirex.customviews.CardHolderName;
import co.garvirex.customviews.GarviRexScrollView;
import co.garvirex.items.GarviRexCard;
import co.garvirex.items.GarviRexCreditCardFormater;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.OnCardFormFieldFocusedListener;
import co.garvirex.items.OnCardFormSubmitListener;
import co.garvirex.items.OnCardFormValidListener;
import co.garvirex.items.Utils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card form: stores the card in the Utils.VAR_CRD_CARDPARCEL list. The "type" argument names
 * the screen that opened it, a GarviRexCard under "garviRexCard" is edited in place.
 */
public class Fragment_AddCard extends Fragment implements OnCardFormValidListener, OnCardFormSubmitListener, OnCardFormFieldFocusedListener {

    View view;

    /**
     * This is public and static, so it holds the scroll view from the most recent onCreateView.
     */
    public static GarviRexScrollView mScrollView;

    /**
     * This is static so the static hideBottomDialog can reach the error sheet. It holds the sheet
     * from the most recent onCreateView.
     */
    static View view_bottomdialog;

    /**
     * setState reads this to choose which screen's UI_STATE to write. It comes from the "type"
     * argument and is empty when that argument is absent.
     */
    static String launch_type = "";

    EditText field_cardnr, field_month, field_year, field_cvv;
    CardHolderName field_name;
    TextView btn_save, mDialogMessage;
    ImageView btn_back;

    GarviRexCard mCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_addcard, null);

        Bundle bnd = getArguments();
        launch_type = bnd != null && bnd.getString("type") != null ? bnd.getString("type") : "";
        mCard = bnd != null ? (GarviRexCard) bnd.getParcelable("garviRexCard") : null;
        // launch_type must be set before this call, because setState picks its target from it.
        // false marks the form as showing with no sheet.
        setState(false);

        mScrollView = (GarviRexScrollView) view.findViewById(R.id.addcard_scrollview);
        field_cardnr = (EditText) view.findViewById(R.id.addcard_cardnr);
        field_month = (EditText) view.findViewById(R.id.addcard_month);
        field_year = (EditText) view.findViewById(R.id.addcard_year);
        field_cvv = (EditText) view.findViewById(R.id.addcard_cvv);
        field_name = (CardHolderName) view.findViewById(R.id.addcard_cardholdername);
        btn_save = (TextView) view.findViewById(R.id.addcard_savebtn);
        btn_back = (ImageView) view.findViewById(R.id.addcard_backbtn);
        view_bottomdialog = view.findViewById(R.id.addcard_dialog);
        mDialogMessage = (TextView) view.findViewById(R.id.addcard_dialogmessage);

        // The formatter is added before the pre-fill below so an edited card's number also gets
        // its 8 dp group gaps.
        field_cardnr.addTextChangedListener(new GarviRexCreditCardFormater(getActivity(), 8.0f));

        if (mCard != null) {
            field_cardnr.setText(mCard.getCardNr());
            field_month.setText(String.valueOf(mCard.getExpMonth()));
            field_year.setText(String.valueOf(mCard.getExpYear()));
            field_cvv.setText(mCard.getCvv());
            field_name.setText(mCard.getCardholderName());
        }

        // All five fields share this one watcher, so after any edit the whole form is rechecked,
        // not just the changed field.
        TextWatcher validator = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onCardFormValid(checkForm() == 0);
            }
        };
        View.OnFocusChangeListener focuser = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    onCardFormFieldFocused(v);
            }
        };
        for (EditText field : new EditText[]{field_cardnr, field_month, field_year, field_cvv, field_name}) {
            field.addTextChangedListener(validator);
            field.setOnFocusChangeListener(focuser);
        }
        // Attaching the watcher does not fire it for text that is already set, so the button's
        // starting alpha is set here. A pre-filled valid card starts lit.
        onCardFormValid(checkForm() == 0);

        // Any editor action on the name field, such as the keyboard's done key, submits the form.
        field_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onCardFormSubmit();
                return true;
            }
        });

        btn_save.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The button bounces on press and acts on release. Returning true claims the
                // gesture so the ACTION_UP reaches this listener.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(btn_save);
                        break;
                    case MotionEvent.ACTION_UP:
                        onCardFormSubmit();
                        break;
                }
                return true;
            }
        });

        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BounceAnimate(btn_back);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The host's back handler pops this screen and restores its own state.
                        getActivity().onBackPressed();
                        break;
                }
                return true;
            }
        });

        view_bottomdialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Any release on the error sheet dismisses it. Returning true keeps the touch from
                // reaching the views beneath.
                if (ev.getAction() == MotionEvent.ACTION_UP)
                    hideBottomDialog();
                return true;
            }
        });

        return view;
    }

    /**
     * 0 when every field holds a valid value, else the string telling what is wrong.
     */
    int checkForm() {
        // Only digits count, so spaces or dashes the user types are ignored. The number needs 13
        // to 19 digits and must pass the Luhn check.
        String nr = field_cardnr.getText().toString().replaceAll("\\D", "");
        if (nr.length() < 13 || nr.length() > 19 || !isLuhnValid(nr))
            return R.string.txt_invalidcardnr;
        // The leading "0" makes an empty field parse as 0 instead of throwing, and 0 then fails
        // the month range.
        int month = Integer.parseInt("0" + field_month.getText().toString().replaceAll("\\D", ""));
        int year = Integer.parseInt("0" + field_year.getText().toString().replaceAll("\\D", ""));
        // A year below 100 gets 2000 added.
        if (year < 100)
            year += 2000;
        Calendar now = Calendar.getInstance();
        // Expiry and today are compared as year*12+month. Calendar.MONTH starts at 0, hence the
        // +1, so a card expiring in the current month passes and one from the month before fails.
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            return R.string.txt_invalidexpiry;
        // The CVV must be exactly 3 or 4 digits and nothing else.
        if (!field_cvv.getText().toString().matches("\\d{3,4}"))
            return R.string.txt_invalidcvv;
        if (field_name.getText().toString().trim().equals(""))
            return R.string.txt_invalidname;
        return 0;
    }

    /**
     * Luhn checksum: counting from the right, every second digit is doubled, with 9 subtracted
     * when the double exceeds 9, and the total must end in 0. For "18", 8 stays, 1 doubles to 2,
     * the sum is 10, and the number is valid.
     */
    static boolean isLuhnValid(String nr) {
        int sum = 0;
        for (int i = 0; i < nr.length(); i++) {
            int digit = nr.charAt(nr.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    @Override
    public void onCardFormValid(boolean valid) {
        // The alpha is only a hint: the button stays active and submit rechecks the form.
        btn_save.setAlpha(valid ? 1.0f : 0.4f);
    }

    @Override
    public void onCardFormFieldFocused(View field) {
        mScrollView.setScrollingEnabled(true);
        // Scrolls to the field's top offset, which is measured within the field's parent.
        mScrollView.smoothScrollTo(0, field.getTop());
    }

    @Override
    public void onCardFormSubmit() {
        int error = checkForm();
        if (error != 0) {
            // error is a string resource id, so setText loads the message text.
            mDialogMessage.setText(error);
            view_bottomdialog.setVisibility(View.VISIBLE);
            view_bottomdialog.startAnimation(AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_upwards));
            // Marks the sheet as up for the opening screen; see setState.
            setState(true);
            return;
        }
        saveCard();
        // A payment methods screen below shows the stored list again.
        for (Fragment frag : getFragmentManager().getFragments())
            if (frag instanceof Fragment_PaymentMethod && frag.getView() != null)
                ((Fragment_PaymentMethod) frag).checkforCard(getActivity());
        // Leaves through the host's back handling, as the back button does.
        getActivity().onBackPressed();
    }

    /**
     * Appends the card (or replaces the edited one); a card stored into an empty list is the selected one.
     */
    private void saveCard() {
        JSONArray cards;
        try {
            // A stored value that is not a JSON array gives a new empty list.
            cards = new JSONArray(Utils.getStringFromPref(getActivity(), Utils.VAR_CRD_CARDPARCEL));
        } catch (JSONException e) {
            cards = new JSONArray();
        }
        // By default the card is appended. When editing, the position of an entry with the same
        // stored number is used instead, and the last match wins.
        int position = cards.length();
        for (int i = 0; mCard != null && i < cards.length(); i++)
            if (cards.optJSONObject(i).optString("cardnr").equals(mCard.getCardNr()))
                position = i;
        try {
            JSONObject card = new JSONObject();
            card.put("cardnr", field_cardnr.getText().toString().replaceAll("\\D", ""));
            card.put("month", field_month.getText().toString());
            card.put("year", field_year.getText().toString());
            // the security code is checked on the form but not kept: the token is made without it
            card.put("cvv", "");
            card.put("cardholdername", field_name.getText().toString().trim());
            // An edited card keeps its old selected flag. A new card gets "1" only when the list
            // was empty, so the first card becomes the selected one.
            card.put("selected", position < cards.length() ? cards.optJSONObject(position).optString("selected") : cards.length() == 0 ? "1" : "0");
            // The country is the display name of the device locale, not something derived from the
            // card.
            card.put("country", Locale.getDefault().getDisplayCountry());
            card.put("countryimg", "0");
            card.put("cardtypewhite", String.valueOf(R.drawable.ic_card));
            // put at index length appends, and put at an existing index replaces that entry.
            cards.put(position, card);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.storeInPref(getActivity(), Utils.VAR_CRD_CARDPARCEL, cards.toString());
    }

    /**
     * Sets the state that the opening screen's back handler reads for this form or its bottom sheet.
     */
    private static void setState(boolean bottom) {
        // Only explore, payment and types starting with "menu" get a separate sheet state.
        // exploretutorial always writes the same value, and any other type writes to
        // Fragment_MainMenu_Down.
        String sheet = bottom ? "bottom" : "";
        if (launch_type.equals("explore"))
            MainActivity.UI_STATE = "mAddfrag" + sheet;
        else if (launch_type.equals("exploretutorial"))
            MainActivity.UI_STATE = "mMenuPaymentmethodfrag";
        else if (launch_type.equals("payment"))
            Fragment_Payment.UI_STATE = "mPayPaymentmefrag" + sheet;
        else if (launch_type.startsWith("menu"))
            MenuActivity.UI_STATE = "mMenuPaymentmethodfrag" + sheet;
        else
            Fragment_MainMenu_Down.UI_STATE = bottom ? "maddcardbottomloading" : "maddcard";
    }

    public static void hideBottomDialog() {
        // Returns early when there is no sheet or it is already hidden, so repeated calls neither
        // replay the slide nor reset the state.
        if (view_bottomdialog == null || view_bottomdialog.getVisibility() != View.VISIBLE)
            return;
        view_bottomdialog.startAnimation(AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards));
        view_bottomdialog.setVisibility(View.GONE);
        // Returns to the no-sheet state for the opening screen.
        setState(false);
    }

    private void BounceAnimate(View btn) {
        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.button_bounce);
        // Puts the custom bounce interpolator on the shared button_bounce animation, which both
        // the save and back buttons use.
        anim.setInterpolator(new MyCustomBounceInterpolator());
        btn.startAnimation(anim);
    }
}
