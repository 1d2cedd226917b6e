package co.garvirex;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import co.garvirex.customviews.SlidingUpPanelLayout;
import co.garvirex.fragments.Fragment_AddCard;
import co.garvirex.fragments.Fragment_Nearby;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends FragmentActivity{
    View view_bottomloading;
    public static String ordered_item_choices;
    private static String ordered_item_name="";

    private static String ordered_item_desc="";

    private static String ordered_item_price;

    private static String ordereditem_vat;

    private static String ordered_item_choices_multiple;

    static View view_customizable;

    public static String delivery="";
    public static String ordernow="";

    public static SlidingUpPanelLayout mLayout;

    static Double totalpr=0.0;
    static double fees=0;
    static Double totaltva=0.0;

    static Handler handl;
    static Runnable handlR;

    private static Double mtotal=0.0;

    private static TextView expandialog_totalprice;
    static TextView tva;

    static boolean customizableview_active=false;
    private static String timer="";
    private static boolean cansendorder=true;
    static int preorderpeople=1;

    public static void calculateTotal(String currency){
        totalpr=0.0;
        totaltva=0.0;

        if(order_array!=null && order_array.optJSONObject(0)!=null)
        Log.e("price", order_array.optJSONObject(0).toString());
        for(int i=0;i<order_array.length();i++){
            try {
                if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                    totalpr+=(Double.parseDouble(order_array.getJSONObject(i).optString("it_price"))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                }
                else{
                    totalpr+=Double.parseDouble(order_array.getJSONObject(i).optString("it_price"));
                }



                if(!order_array.optJSONObject(i).optString("vat_percentage").equals("") && !order_array.optJSONObject(i).optString("it_price").equals("")){
                    if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                        //vat percentage
                        totaltva+=((Double.parseDouble(order_array.getJSONObject(i).optString("it_price").trim())*(Double.parseDouble(order_array.getJSONObject(i).optString("vat_percentage").trim())*0.01))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                    }
                    else{
                        totaltva+=((Double.parseDouble(order_array.getJSONObject(i).optString("it_price").trim())*(Double.parseDouble(order_array.getJSONObject(i).optString("vat_percentage").trim())*0.01)));
                    }
                }
            } catch (JSONException e) {
            }
        }

        Log.e("pre totl",totalpr+" ");

        if(!preordercash.equals("1")){
            if(ordernow.equals("ordernow")){
                fees=(garvirex_fee*preorderpeople)+pgateway_fee+(totalpr*(pgateway_perc*0.01));
            }
            else{
                fees=garvirex_fee+pgateway_fee+(totalpr*(pgateway_perc*0.01));
            }

            if(delivery.equals("delivery")){
                //get delivery fee
                fees+=delivery_amount;
            }

        }
        else{
            if(delivery.equals("delivery")) {
                fees=delivery_amount;
        }

        }

        totaltva=Math.round(totaltva*100)/100d;
        fees=Math.round(fees*100)/100d;
        mtotal=totalpr;
        DecimalFormat formater=new DecimalFormat("###,##0.00");

        if(delivery.equals("delivery") || ordernow.equals("ordernow")){
            totalpr += fees;
            mtotal=totalpr;
            if(currency.equals("USD")){
                transaction_fee.setText("$"+formater.format(fees)+" "+currency);
            }
            else {
                transaction_fee.setText(formater.format(fees)+" "+currency);
            }
        }

        if(delivery.equals("delivery")){
            //check if it's ok to proceed with order

            if(totalpr<min_delivery){
                slideorder_orderbtn.setText(GarviRex.getContext().getString(R.string.txt_minfee)+" "+formater.format(min_delivery)+" "+currency);
                slideorder_orderbtn.setEnabled(false);
                slideorder_orderbtn.setBackgroundResource(R.drawable.btn_proceed_disabled);
            }
            else{
                slideorder_orderbtn.setText(GarviRex.getContext().getString(R.string.btn_placeorder));
                slideorder_orderbtn.setEnabled(true);
                slideorder_orderbtn.setBackgroundResource(R.drawable.btn_proceed_active);
            }
        }


        if(preordercash.equals("1")){
            totalpr=totalpr-fees;
        }

        if(currency.equals("USD")){
            expandialog_totalprice.setText("$"+ formater.format(totalpr)+" "+currency);
            tva.setText("$"+ formater.format(totaltva)+" "+currency);

        }
        else{
            expandialog_totalprice.setText(formater.format(totalpr)+" "+currency);
            tva.setText(formater.format(totaltva) + " " + currency);

        }

    }
    public static void calculateTotalPrev(String currency){
        Double totalpr=0.0;
        for(int i=0;i<order_array.length();i++){
            try {
                if(!order_array.optJSONObject(i).optString("it_quantity").equals("") && !order_array.optJSONObject(i).optString("it_quantity").equals("1") && !order_array.optJSONObject(i).optString("it_quantity").equals("0")){
                    totalpr+=(Double.parseDouble(order_array.getJSONObject(i).optString("it_price"))*Integer.parseInt(order_array.getJSONObject(i).optString("it_quantity")));
                }
                else{
                    totalpr+=Double.parseDouble(order_array.getJSONObject(i).optString("it_price"));
                }

            } catch (JSONException e) {
            }
        }

        DecimalFormat formater=new DecimalFormat("###,##0.00");

        if(!preordercash.equals("1")){
            fees=garvirex_fee+pgateway_fee+(totalpr*(0.01*pgateway_perc));
            fees=Math.round(fees*100)/100d;

            totalpr += fees;
        }
        if(currency.equals("USD")){
            slideorder_totalprice.setText(GarviRex.getContext().getString(R.string.pm_total)+" $" + formater.format(totalpr) + " " + currency);
        }
        else{
            slideorder_totalprice.setText(GarviRex.getContext().getString(R.string.pm_total)+" " + formater.format(totalpr)+" "+currency);
        }

    }

    static Double pgateway_fee=0.0;
    static Double pgateway_perc=0.0;
    static Double garvirex_fee=0.0;

    private static String ordered_item_lastchoice;

    public static int preordertype=1;
    static String preordercash="0";
    private static Double ordered_item_singleoptionprice=0.0;
    private static Double ordererd_item_optionsprice=0.0;
    public static String UI_STATE="";

    private static String ordered_item_selected_option="";
    
    @Override
    public void onBackPressed() {
        if(UI_STATE.equals("")){
            /**
             * Here slide upper layout down
             * If nothing is down
             */

            if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        }
        else if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && !customizableview_active){
                Utils.getStringFromPref(getApplicationContext(), Utils.VAR_MY_IMEI_ID);
                if(order_array.length()>0){
                    openBackDialog(this);

                }
                else{
                    if(!Fragment_Nearby.hasPreordered){
                        Utils.storeInPref(getApplicationContext(), Utils.VAR_MY_ORDER_UNIQUEID, "");
                    }

                    ordered_item_choices="";
                    ordered_item_price="";
                    ordereditem_vat="";
                    ordered_item_desc="";
                    ordered_item_lastchoice="";
                    ordered_item_name="";
                    ordererd_item_optionsprice=0.0;
                    ordered_item_singleoptionprice=0.0;
                    ordered_item_choices_multiple="";
                    ordered_item_selected_option="";
                    timer="";
                    delivery="";
                    ordernow="";


                    super.onBackPressed();
                }
        }
        else if(customizableview_active){
                customizableview_active=false;
                mContainer.removeView(view_customizable);
        }
        }
        else if(UI_STATE.equals("mMenuPaymentme")){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mLayout.setTouchEnabled(true);
            UI_STATE="";
            getSupportFragmentManager().popBackStack();
        }
        else if(UI_STATE.equals("mMenuPaymentmethodfragbottom")){

            UI_STATE="mMenuPaymentmethodfrag";
            Fragment_AddCard.hideBottomDialog();
        }
        else if(UI_STATE.equals("mMenuPaymentmethodfrag")){
            UI_STATE="mMenuBottomopen";
            mLayout.setTouchEnabled(true);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getSupportFragmentManager().popBackStack();
        }

        else if(UI_STATE.equals("mMenuBottomopen")){
            removeBottomBluring();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UI_STATE="";

            Animation animer= AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_downwards);
            animer.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view_bottomloading.setVisibility(View.GONE);
                    mDimmer.setVisibility(View.GONE);
                    mLayout.setTouchEnabled(true);
                    if(bsimple_btn!=null){
                        helper_bsimplecontainer.setVisibility(View.GONE);
                        bsimple_btn.setVisibility(View.GONE);
                        bsimple_btn_cancel.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation alp=new AlphaAnimation(1.0F,0.0F);
            alp.setFillAfter(true);
            alp.setDuration(350);
            view_bottomloading.startAnimation(animer);
            mDimmer.startAnimation(alp);
        }
    }
    static TextView slideorder_totalprice;
    static TextView slideorder_orderbtn;
    static JSONArray order_array;
    static RelativeLayout mContainer;
    ImageView mDimmer;

    static Double min_delivery=0.0;
    static Double delivery_amount=0.0;

    public void callPreorder(){
        doPreOrder act=new doPreOrder();
        act.canprocedd=true;
        act.execute(new String[0]);
    }

    public void callDelivery(){
        doDeliveryOrder act=new doDeliveryOrder();
        act.canprocedd=true;
        act.execute(new String[0]);
    }

    static TextView transaction_fee;

    //sends the preorder items to the server
    private void uploadPreOrder(){
        String company_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_COMPANY_ID);
        String user_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_USER_ID);
        String order_unique_id=Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_MY_ORDER_UNIQUEID);
        String url=String.format(Utils.URL_SEND_PREORDER, company_id, timer, user_id, order_unique_id, String.valueOf(preordertype).trim(), String.valueOf(preorderpeople).trim(), preordercash.trim());
        Log.e("url",url);

        final JSONObject final_order = new JSONObject();
        try {
            final_order.put("data", order_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest jsonRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                cansendorder=true;
                Log.e("preordersent fb",response);

                try {
                    if(new JSONObject(response).optString("response").equals("true")){
                        slideorder_orderbtn.setEnabled(true);
                        handl.postDelayed(handlR,500);
                    }
                    else{
                        slideorder_orderbtn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    slideorder_orderbtn.setEnabled(true);
                    cansendorder=true;
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                slideorder_orderbtn.setEnabled(true);
                cansendorder=true;
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_order_array", final_order.toString());
                return params;
            }

        };

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);
    }

    JSONArray mCardsArray;

    RelativeLayout helper_bsimplecontainer;
    TextView bsimple_btn;
    TextView bsimple_btn_cancel;
    boolean hastried=false;
    private int totrycard=0;
    private void ExecutePayment(final String imei, final String ordernr, final String cpid, final String total, final String currency, final int type){
        JSONObject mypur=null;
        try {
            mCardsArray=new JSONArray(Utils.getStringFromPref(getApplicationContext(),Utils.VAR_CRD_CARDPARCEL));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!hastried){
            if(mCardsArray!=null){
                for(int i=0;i<mCardsArray.length();i++){
                    if(mCardsArray.optJSONObject(i).optString("selected").equals("1")){
                        mypur=mCardsArray.optJSONObject(i);
                    }
                }
            }
        }
        else{
            if(mCardsArray!=null){
                mypur=mCardsArray.optJSONObject(totrycard);
            }
        }

        if(mypur!=null){
            Card card = new Card(
                    mypur.optString("cardnr").trim(),
                    Integer.valueOf(Integer.parseInt(mypur.optString("month").trim())),
                    Integer.valueOf(Integer.parseInt(mypur.optString("year").trim())),
                    mypur.optString("cvv").trim()
            );
            card.setCurrency("chf");
            card.setName(mypur.optString("cardholdername"));

            Stripe stripe = new Stripe(this.getApplicationContext(), this.getString(R.string.txt_stripkey));
            stripe.createToken(
                    card,
                    this.getString(R.string.txt_stripkey),
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            String tok=token.getId();
                            chargePayment(tok,imei,ordernr,cpid, String.valueOf(mtotal),currency,type);
                        }

                        public void onError(Exception error) {
                            Log.d("Stripe", error.getLocalizedMessage());
                            //retry with the next stored card
                            doTryCard();
                            ExecutePayment(imei,ordernr,cpid,total,currency,type);
                        }
                    }
            );
        }
    }


    private void doTryCard(){
        hastried=true;
        totrycard++;
        if(totrycard>mCardsArray.length()-1){
            totrycard=0;
        }

    }
    private void chargePayment(String token,String uniqueid,String ordername,String companyid,String total,String currency,final int t){
        JSONObject final_order = new JSONObject();

        try {
            String mytype="";
            if(t==1){
                mytype="PRE_ORDER";
            }
            else if(t==2){
                mytype="DELIVERY";
            }

            DecimalFormat formater=new DecimalFormat("###,##0.00");
            JSONObject obj=new JSONObject();
            obj.put("amount", formater.format(totalpr).replace(",", "").replace(".", ""));
            obj.put("netAmount", formater.format((totalpr-fees)).replace(",", "").replace(".", ""));
            obj.put("method", "charge");
            obj.put("description","garviRex Payment");
            obj.put("source",token);
            obj.put("currency", currency.toLowerCase());
            obj.put("vat_value", totaltva);
            obj.put("payment_gateway_fees", String.valueOf(pgateway_fee+(totalpr*(0.01*pgateway_perc))).trim().replace(".","").replace(",",""));
            obj.put("transaction_type",mytype);
            obj.put("garvirex_fees",String.valueOf(garvirex_fee).trim().replace(".","").replace(",",""));
            obj.put("uniqueid",uniqueid);
            obj.put("orderNr", ordername);
            obj.put("company_uniqueid",companyid);
            Log.e("transaction amount",formater.format(totalpr).replace(",", "").replace(".", ""));
            final_order.put("data",obj);


        } catch (JSONException e) {
            e.printStackTrace();
        }



        String url="https://payments.example/appscripts/fintech/stripe/pay.php";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("transaction resp",response);

                try {
                    JSONObject resp=new JSONObject(response);
                    if(resp.optString("response").equals("1")){
                        //success
                        updateBottomDialog(getString(R.string.txt_paymentsuccesstitle),getString(R.string.txt_psuccessmessage),R.drawable.ic_transaction_s,true,1,t);

                    }
                    else if(resp.optString("response").equals("2")){
                        //insufficientfunds
                        updateBottomDialog(getString(R.string.txt_insufficientfundstitle),getString(R.string.txt_insufficienttxt),R.drawable.ic_transaction_nf,false,2,t);

                    }
                    else{
                        doTryCard();
                        cansendorder=true;
                        slideorder_orderbtn.setEnabled(true);
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                    }

                    if(resp==null){
                        doTryCard();
                        cansendorder=true;
                        slideorder_orderbtn.setEnabled(true);
                        updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    doTryCard();
                    cansendorder=true;
                    slideorder_orderbtn.setEnabled(true);
                    updateBottomDialog(getString(R.string.txt_transactionerrortitle),getString(R.string.txt_transactionerror),R.drawable.ic_transaction_e,false,3,t);

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                cansendorder=true;
                slideorder_orderbtn.setEnabled(true);
                doTryCard();
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("payment_info", final_order.toString());
                return params;
            }

        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

        VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(jsonRequest);

    }
}
