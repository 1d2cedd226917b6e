/*
 * Holds one payment card's country data, holder name, number, security code, expiry and integer
 * image values. It lets the card pass between Android components as a Parcelable. The parcel
 * constructor and writeToParcel read and write the ten fields in one fixed sequence. CREATOR
 * relies on that sequence to rebuild a card from a parcel. The getters return the stored values
 * unchanged, and no value is validated.
 */
package co.garvirex.items;

import android.os.Parcel;
import android.os.Parcelable;

public class GarviRexCard implements Parcelable {
    private String countrycode;
    private String country;
    private int countryflag;
    private String cardholdername;
    private String cardnr;
    private int cardimg;
    private int mcardimgwhite;
    private int expMonth;
    private int expYear;
    private String cvv;


    /**
     * The parameter order differs from the field order. The two image ints come before the card
     * number, and the cvv String comes before the expiry month and year ints.
     */
    public GarviRexCard(String countrycode, String country, int flag, String cardname, int cardimg, int cardimgwhite, String cardnr,
                      String cvv, int expmonth, int expyear) {
        this.countrycode = countrycode;
        this.country = country;
        this.countryflag = flag;
        this.cardholdername = cardname;
        this.cardimg = cardimg;
        this.mcardimgwhite = cardimgwhite;
        this.cardnr = cardnr;
        this.expMonth = expmonth;
        this.expYear = expyear;
        this.cvv = cvv;

    }

    /**
     * The reads must match the write order exactly. Swapping two reads of the same type would
     * silently exchange field values rather than fail.
     */
    protected GarviRexCard(Parcel in) {
        this.countrycode = in.readString();
        this.country = in.readString();
        this.countryflag = in.readInt();
        this.cardholdername = in.readString();
        this.cardimg = in.readInt();
        this.mcardimgwhite = in.readInt();
        this.cardnr = in.readString();
        this.expMonth = in.readInt();
        this.expYear = in.readInt();
        this.cvv = in.readString();
    }

    @Override
    public final int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.countrycode);
        dest.writeString(this.country);
        dest.writeInt(this.countryflag);
        dest.writeString(this.cardholdername);
        dest.writeInt(this.cardimg);
        dest.writeInt(this.mcardimgwhite);
        dest.writeString(this.cardnr);
        dest.writeInt(this.expMonth);
        dest.writeInt(this.expYear);
        dest.writeString(this.cvv);
    }

    /**
     * Android needs a static field named CREATOR to unmarshal this class. newArray supplies typed
     * arrays when a parcel holds a list of cards.
     */
    public static final Parcelable.Creator<GarviRexCard> CREATOR = new Parcelable.Creator<GarviRexCard>() {
        @Override
        public GarviRexCard createFromParcel(Parcel in) {
            return new GarviRexCard(in);
        }

        @Override
        public GarviRexCard[] newArray(int size) {
            return new GarviRexCard[size];
        }
    };

    public String getCountryCode() {
        return countrycode;
    }

    public String getCountry() {
        return country;
    }

    public int getCountryFlag() {
        return countryflag;
    }

    public String getCardholderName() {
        return cardholdername;
    }

    public String getCardNr() {
        return cardnr;
    }

    public int getCardImg() {
        return cardimg;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public String getCvv() {
        return cvv;
    }

}
