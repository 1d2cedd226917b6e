package co.garvirex;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import co.garvirex.customviews.CircularTimer;
import co.garvirex.items.Utils;
import com.squareup.picasso.Picasso;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu screen. Selection and order state live in static fields so the static dialog helpers can
 * reach them. These values outlive any one instance and are only cleared where the code resets
 * them.
 */
public class MenuActivity extends FragmentActivity {
	
	static RelativeLayout mContainer;
	private static LayoutInflater mInflater;
	static Animation bounce_scale;
	static View view_customizable;
	static boolean toolbar_isOpen = false;
	
	private static String ordered_item_category = "",ordered_item_name = "", ordered_item_desc = "", ordered_item_id = "";
	private static String ordered_item_selected_option = "";
	private static String ordered_item_lastchoice;
	private static String ordered_item_choices_multiple;
	private static Double ordered_item_singleoptionprice = 0.0;
	private static Double ordererd_item_optionsprice = 0.0;
	private static String ordered_item_price,ordereditem_vat;
	public static String ordered_item_choices;
	
	static TextView slideorder_orderbtn;
	
	static JSONArray order_array;
	static Handler handl;
	static Runnable handlR;
	/**
	 * The string "1" switches the timer dialog to the confirm texts and to the upload calls. Any
	 * other value uses the caller's texts and the AsyncTask orders.
	 */
	static String preordercash = "0";
	private static String timer = "";
	public static String delivery = "", ordernow = "";
	/**
	 * Set back to true whenever the timer dialog is dismissed, whether by cancel, confirm or
	 * timeout.
	 */
	private static boolean cansendorder = true;
	ImageView btn_back;
	CountDownTimer mCtimer;
	
	/**
	 * Asks before leaving the menu. Continuing clears the pending item fields before the activity
	 * goes back.
	 */
	private void openBackDialog(Context context){
	    doBluring();
		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate( R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);	
		
		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);
		
		btn_cancel.setText(R.string.btn_cancel);
		btn_done.setText(R.string.txt_continuebtn);
		title.setText(R.string.txt_gb_menutitle);
		messageview.setText(R.string.txt_menubackmsg);
		
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				//remove Blur effect for background when dialog dismiss
				removeBluring();
			}
		});
		

		// Returning true consumes the gesture, so this listener also gets ACTION_UP when the
		// finger is lifted off the button. The action then runs on release wherever it happens.
		// ACTION_CANCEL does nothing.
		btn_cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_cancel.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:						
			        	builder.dismiss();
			    break;
				}
				return true;
			}
		});
		
		btn_done.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_done.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:
			    		// The static fields would otherwise carry this selection and mode into the
			    		// next MenuActivity.
			    		ordered_item_choices = "";
						ordered_item_price = "";
						ordereditem_vat = "";
						ordered_item_desc = "";
						ordered_item_lastchoice = "";
						ordered_item_name = "";
						ordererd_item_optionsprice = 0.0;
						ordered_item_singleoptionprice = 0.0;
						ordered_item_choices_multiple = "";
						ordered_item_selected_option = "";
						timer = ""; delivery = ""; ordernow = "";
						// The dialog is dismissed after the back press, so its dismiss listener
						// still removes the blur.
						MenuActivity.super.onBackPressed();  
						builder.dismiss();
			    break;
				}
				return true;
			}
		});
	
			
		builder.getWindow().setDimAmount(0.2f);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
		lp.windowAnimations = R.style.TapDialogTheme;
		builder.show();


	}
	
	/**
	 * Offers to order the item with its default options when no customization was made.
	 */
	public static void openNonCustomedDialog(final Activity context){
	    doBluring();
	    // The toolbar is closed while the dialog is up and reopened on confirm only if it is still
	    // closed.
	    if (toolbar_isOpen) {
	    	removeToolbar();
	    }

		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate( R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);	
		
		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);
		
		btn_cancel.setText(R.string.btn_back);
		btn_done.setText(R.string.txt_orderdefault);
		title.setText(R.string.txt_nocst);
		messageview.setText(R.string.txt_nocst_alert);
		
			
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					//remove Blur effect for background when dialog dismiss
					removeBluring();
				}
			});
		

		btn_cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_cancel.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:						
			        	builder.dismiss();
			    break;
				}
				return true;
			}
		});
		
		btn_done.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	btn_done.startAnimation(bounce_scale);	
			    	break;
			    case MotionEvent.ACTION_UP:
			    		//Add the default order to order list
			    		  CustomizableDefault(context,ordered_item_id,ordered_item_category,ordered_item_name,ordered_item_desc,ordered_item_price,ordereditem_vat);
						    
						    // Here the item is added before the toolbar is shown; the zoom
						    // dialog's customize-order button does the reverse.
						    if (!toolbar_isOpen)showToolbar(context);
						   
						
						builder.dismiss();
						//remove Customizable view
						mContainer.removeView(view_customizable);
			    break;
				}
				return true;
			}
		});
	
	
			
		builder.getWindow().setDimAmount(0.2f);
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
		lp.windowAnimations = R.style.TapDialogTheme;
		builder.show();

	}
	
	/**
	 * Shows one item and routes to default order, customization or plain order depending on
	 * it_customizable.
	 */
	public static void openZoomItem(final Activity context, final JSONObject obj){
		
		 // The blur runs 100 ms later, after this method has already called builder.show().
		 new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	doBluring();	

	            }
	        }, 100);
		   if (toolbar_isOpen) {
		    }
		   
		    // Stored statically because the button handlers and openCustomizableView read these
		    // fields later. ordered_item_category is not set here and keeps its earlier value.
		    ordered_item_name = obj.optString("it_name");
			ordered_item_desc = obj.optString("it_desc");
			ordered_item_id = obj.optString("it_id");
			ordered_item_price = obj.optString("it_price");
			ordereditem_vat = obj.optString("vat_percentage");
			final Dialog builder = new Dialog(context);
			View dialog = mInflater.inflate( R.layout.util_item_zoomed, null);
			builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			builder.setContentView(dialog);	
			
			ImageView mImg = (ImageView) dialog.findViewById(R.id.itemdialog_itemimg);
			TextView title = (TextView) dialog.findViewById(R.id.itemdialog_itemname);
			TextView messageview = (TextView) dialog.findViewById(R.id.itemdialog_itemdesc);
			TextView title_tl = (TextView) dialog.findViewById(R.id.itemdialog_itemname_tl);
			TextView messageview_tl = (TextView) dialog.findViewById(R.id.itemdialog_itemdesc_tl);
			messageview_tl.setMovementMethod(new ScrollingMovementMethod());
			TextView price = (TextView) dialog.findViewById(R.id.itemdialog_itemprice);
			final TextView btn_customize = (TextView) dialog.findViewById(R.id.itemdialog_cstcustomize);
			final TextView btn_cstorder = (TextView) dialog.findViewById(R.id.itemdialog_cstorderbtn);
			final TextView btn_order = (TextView) dialog.findViewById(R.id.itemdialog_orderbtn);
			
			Picasso.with(GarviRex.getContext())
			 .load(obj.optString("img_url"))
			 .into(mImg);
			
			builder.getWindow().setDimAmount(0.2f);
			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			builder.show();
			
			
		    
		   String translate = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE);
		   
			if (translate.equals(Utils.getStringFromPref(context, Utils.VAL_SET_TRANSLATE_ON))) {
				title.setAlpha(0.0f);
				messageview.setAlpha(0.0f);
				title_tl.setAlpha(1.0f);
				messageview_tl.setAlpha(0.4f);
				

					title.setText(obj.optString("it_name"));
					messageview.setText(obj.optString("it_desc"));
					
					title_tl.setText(obj.optString("it_name"));
					messageview_tl.setText(obj.optString("it_desc"));
					doTranslate(context , obj.optString("it_desc"), messageview_tl , "");
					
				
				
			 }

				title.setAlpha(1.0f);
				messageview.setAlpha(0.4f);
				title_tl.setAlpha(0.0f);
				messageview_tl.setAlpha(0.0f);
				
					title.setText(obj.optString("it_name"));
				    messageview.setText(obj.optString("it_desc"));
						
	
			

			String currency = Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY);
			
			// With it_price "12.50", USD shows "$12.50 USD" and EUR shows "12.50 EUR".
			if(currency.equals("USD")){  
				price.setText("$"+obj.optString("it_price") + " "  +currency);
			}
			else{
				price.setText(obj.optString("it_price") + " "  +currency);
			}
				
			
			
		
			// Only the exact string "1" counts as customizable. A missing key gives "" from
			// optString and falls to the plain order button.
			if(obj.optString("it_customizable").equals("1")){

				btn_customize.setVisibility(View.VISIBLE);
				btn_cstorder.setVisibility(View.VISIBLE);
				btn_order.setVisibility(View.GONE);
				
				btn_cstorder.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_cstorder.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP:
					    		    if (!toolbar_isOpen)showToolbar(context);
					    		    CustomizableDefault(context,ordered_item_id,ordered_item_category  ,ordered_item_name,ordered_item_desc,ordered_item_price,ordereditem_vat);
						
								    builder.dismiss();
					    break;
						}
						return true;
					}
				});
				
				
				
				btn_customize.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						switch 	(event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_customize.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP: 
					    			
									builder.dismiss();
									openCustomizableView(ordered_item_id,context);
					    break;
						}
						return true;
					}
				});
				
				
				
			}else{
				btn_customize.setVisibility(View.GONE);
				btn_cstorder.setVisibility(View.GONE);
				btn_order.setVisibility(View.VISIBLE);
				
				
				btn_order.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						switch (event.getAction()) {
					    case MotionEvent.ACTION_DOWN:
					    	btn_order.startAnimation(bounce_scale);	
					    	break;
					    case MotionEvent.ACTION_UP:
					    	//Add the default order to order list
					    	    if (!toolbar_isOpen)showToolbar(context);
					    		getDatafromHome(context,obj.optString("it_id"),"",obj.optString("it_name"),obj.optString("it_id"),obj.optString("it_desc"),obj.optString("it_price"),obj.optString("it_customizable"),obj.optString("vat_percentage"));
						
								    builder.dismiss();
					    break;
						}
						return true;
					}
				});
				
	
				
			}
	
				
			
		
			// Fires on every dismissal, including after ordering or opening customization.
			// order_array must be non-null by then, or length() throws.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					//remove Blur effect for background when dialog dismiss
					removeBluring();
					
					if (order_array.length() != 0) {
				    	showToolbar(context);
					}
				
				}
			});
		
		
	
	}

	//TIMER DIALOG
	private void openTimerDialog(Context context,final String type, String txt_title, String txt_message, String txt_cancelbtn, String txt_donebtn){
	    

			final Dialog builder = new Dialog(context);
			View dialog = mInflater.inflate( R.layout.util_alertdialog_timersimple, null);
			builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			builder.setContentView(dialog);	
			
			TextView title = (TextView) dialog.findViewById(R.id.stimer_title);
			
			//Timer
			final CircularTimer mPrg = (CircularTimer)dialog.findViewById(R.id.stimer_cprg);
			mPrg.setProgressWidth(10);
			mPrg.setProgressColor(getResources().getColor(R.color.light_red));
			final TextView ftimer = (TextView)dialog.findViewById(R.id.stimer_timeleft);	
			 // 60 s countdown with a tick each second. On finish it dismisses the dialog, and the
			 // dismiss listener re-enables sending.
			 mCtimer = new CountDownTimer(60000, 1000) {

			     public void onTick(long millisUntilFinished) {
			    	 // Seconds left times 1.666 maps 60 s to about 100. For example, 60000 ms
			    	 // gives 99 and 30000 ms gives 49.
			    	 mPrg.setProgress((int) ((millisUntilFinished/1000) * 1.666f));
			         // Minutes and the seconds within them. For example, 59000 ms shows "00 : 59".
			         ftimer.setText(""+String.format("%02d : %02d",
			                 TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
			                 TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
			                 TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
			     }

			     public void onFinish() {
			         ftimer.setText("00:00");
			         builder.dismiss();
			     }
			}.start();
			
			
			
			TextView messageview = (TextView) dialog.findViewById(R.id.stimer_message);
			final TextView btn_cancel = (TextView) dialog.findViewById(R.id.stimer_cancel);
			final TextView btn_done = (TextView) dialog.findViewById(R.id.stimer_donebtn);
			
			btn_cancel.setText(txt_cancelbtn);
			// The preorder case replaces the caller's title, message and done text. The cancel
			// text always comes from the caller.
			if(preordercash.equals("1")){
				title.setText(getString(R.string.txt_confirmorder));
				messageview.setText(R.string.txt_placeorderconfirm);
				btn_done.setText(getString(R.string.btn_placeorder));
			}
			else{
				title.setText(txt_title);
				messageview.setText(txt_message);
				btn_done.setText(txt_donebtn);
			}
	
		
	
			btn_cancel.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    	btn_cancel.startAnimation(bounce_scale);	
				    	break;
				    case MotionEvent.ACTION_UP:						
				        	if(mCtimer != null)mCtimer.cancel();
				        	builder.dismiss();
				    break;
					}
					return true;
				}
			});
			
			
			btn_done.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    	btn_done.startAnimation(bounce_scale);
				    	break;
				    case MotionEvent.ACTION_UP: 
				    		
				    		// ordernow is checked first, so when delivery and ordernow hold the
				    		// same string the ordernow branch is taken. If type matches neither,
				    		// the tap does nothing.
				    		if(type.equals(ordernow)){
				    			// Blocks a second tap while the order request runs. It is
				    			// re-enabled only inside handlR, and only when order_array is
				    			// non-null.
				    			btn_done.setEnabled(false);
								
								if(preordercash.equals("1")){
									uploadPreOrder();
								}else{
									new doPreOrder().execute();
								}
								// Cancelling stops onFinish from dismissing the dialog a second
								// time.
								mCtimer.cancel();
								
								// The runnable is only stored in handl and handlR here. It runs
								// when something posts it through handl.
								handl = new Handler();
								handlR = new Runnable() {
								    @Override
									public void run() {
								        Intent in = new Intent(MenuActivity.this, MainActivity.class);
										// FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
										// NEW_TASK. The two together start MainActivity in a fresh
										// task, so back cannot return to the menu.
										in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									    in.putExtra("fromorder", "1");
								        startActivity(in);
								        
								        
								        if(order_array != null){
											 for(int i =0; i < order_array.length(); i++) {
											
											 // JSONArray.remove exists only from API 19 (KITKAT),
											 // so older devices use the local remove helper.
											 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
												 remove (order_array,i); 
											 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												 order_array.remove(i);
											 }
											
											 }
											 // After the order is sent, the static selection and
											 // mode are cleared so the next menu session starts
											 // empty.
											 ordered_item_choices = "";
												ordered_item_price = "";
												ordereditem_vat = "";
												ordered_item_desc = "";
												ordered_item_lastchoice = "";
												ordered_item_name = "";
												ordererd_item_optionsprice = 0.0;
												ordered_item_singleoptionprice = 0.0;
												ordered_item_choices_multiple = "";
												ordered_item_selected_option = "";
												timer = ""; delivery = ""; ordernow = "";
												
												btn_done.setEnabled(true);
											 // Nulled after clearing. Later code that calls
											 // order_array.length() needs a new array assigned
											 // first.
											 order_array = null;
											 
											 }
								        
								        MenuActivity.this.finish();
								    }
								};
								
								
								
								builder.dismiss();
								
								
				    		}else if(type.equals(delivery)){
				    			
				    			if(preordercash.equals("1")){
									uploadDeliveryOrder();
								}else{
									new doDeliveryOrder().execute();
								}
								
								mCtimer.cancel();
								handl = new Handler();
								handlR = new Runnable() {
								    @Override
									public void run() {
								        Intent in = new Intent(MenuActivity.this, MainActivity.class);
										in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									    in.putExtra("fromorder", "1");
								        startActivity(in);
								        if(order_array != null){
											 for(int i =0; i < order_array.length(); i++) {
											
											 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
												 remove (order_array,i); 
											 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												 order_array.remove(i);
											 }
											
											 }
											 ordered_item_choices = "";
												ordered_item_price = "";
												ordereditem_vat = "";
												ordered_item_desc = "";
												ordered_item_lastchoice = "";
												ordered_item_name = "";
												ordererd_item_optionsprice = 0.0;
												ordered_item_singleoptionprice = 0.0;
												ordered_item_choices_multiple = "";
												ordered_item_selected_option = "";
												timer = ""; delivery = ""; ordernow = "";
												
												btn_done.setEnabled(true);
											 order_array = null;
											 
											 }
								        
								        
								        MenuActivity.this.finish();
								    }
								};
								
								
								builder.dismiss();
				    		}


				    
				    break;
					}
					return true;
				}
			});

				
			// Runs for cancel, confirm and timeout alike. It re-enables the order button and
			// sending, and stops the countdown if it is still running.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					slideorder_orderbtn.setEnabled(true);
					// activate view to send order
					cansendorder = true;
					if(mCtimer != null)mCtimer.cancel();
				
				}
			});
		
		
			
			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = builder.getWindow().getAttributes();
			lp.windowAnimations = R.style.TapDialogTheme;
			builder.show();

	
	}

}
