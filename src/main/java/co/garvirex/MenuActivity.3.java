package co.garvirex;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.garvirex.adapters.Adapter_CustomizableList;
import co.garvirex.adapters.Adapter_CustomizableOptions;
import co.garvirex.adapters.Adapter_CustomizableOptions_MultiSelection;
import co.garvirex.adapters.Adapter_OrderDialog;
import co.garvirex.adapters.MenuFragAdapter;
import co.garvirex.customviews.GarviRex_Progress;
import co.garvirex.items.Utils;
import co.garvirex.networks.VolleyRequestQue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * The is the core part of the app. It contains all the "beef".
 * An activity linked to the menu. From here, the customers order their meals and can see the category's content.
 */

@SuppressWarnings("deprecation")
public class MenuActivity extends FragmentActivity{

	RecyclerView orderv;
	RelativeLayout slide_container;

	private BroadcastReceiver mReceiver;
	MenuFragAdapter mAdapter;
	GarviRex_Progress mPrg;

	public static ArrayList<JSONObject> mCurrentItems;

	static ArrayList<JSONObject> mCustomizableData;
	static GarviRex_Progress mCustomizable_Prg;
	static Adapter_CustomizableList mCustomizable_Adapter;
	static View view_customizable;
	static RecyclerView mCustomizableList;
	static Adapter_CustomizableOptions mCustomizable_Options;
	static Adapter_CustomizableOptions_MultiSelection mCustomizable_Options_Multi;
	static ImageView customizable_backbtn,blur_holder;
	private static LayoutInflater mInflater;
	static TextView customizable_orderbtn,mCustomizable_totalpr;
	static Animation bounce_scale;
	static String clicked_multiornot;
	static ArrayList<JSONObject> mCustomizableOptions;
	static OrderDialogListener mOrderDialogListener;
	static OnListCustomizableListener mCustomizableListener;

	public static String ordered_item_choices;
	private static String ordereditem_vat;
	private static String ordered_item_price;

	/**
	 * Chosen options keyed by cst_id, read when the order is placed.
	 */
	static JSONObject ordered_obj_choices = new JSONObject();
	/**
	 * Chosen option names keyed by item id, used to pre-select options when they are fetched
	 * again.
	 */
	static JSONObject ordered_obj_personalizablelist = new JSONObject();
	private static String temp_selection;
	private static String ordered_item_category ="";
	private static String ordered_item_name = "";
	private static String ordered_item_id = "";

	static JSONArray order_array;
	static Adapter_OrderDialog mOrderDialog_Adapter;
	static ArrayList<JSONObject> mOrderDialogData;

	static boolean customizableview_active = false;
	static String add = "";

	static RelativeLayout mContainer;

	ImageView btn_back;

	private RelativeLayout uis_container;
	private TextView uis_message;
	View slide_actionbar;
	TextView slide_orderbtn;
	static Bitmap initial_blur;






	/* DYNAMIC NAVIGATION BAR HEIGHT COMPENSATION | START */

	private static boolean hasNavBar() {
		boolean hasnavbar = false;

		// Devices with a menu button:
		boolean hasMenuKey = ViewConfiguration.get(GarviRex.getContext()).hasPermanentMenuKey();

		// Devices with a back button:
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		// A navigation bar is assumed only when the device has neither a permanent menu key nor a
		// back key.
		if (!hasMenuKey && !hasBackKey) {
			// Devices without physical Back and Menu buttons
			hasnavbar = true;
		}

		return hasnavbar;
	}

	private void showInternetAlert(boolean isInternet) {
		uis_container.setVisibility(View.VISIBLE);
		if (isInternet) {
			uis_container.setBackgroundResource(R.color.light_green);
			uis_message.setText(GarviRex.getContext().getString(R.string.txt_internet));
		} else {
			uis_container.setBackgroundResource(R.color.light_red);
			uis_message.setText(GarviRex.getContext().getString(R.string.txt_nointernet));
		}

		final Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards_inverse);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The banner stays fully shown for 3000 ms after sliding in, then slides back out
				// and is set to GONE when that animation ends.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Animation inverse = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.slide_actionbar_upwards);
						inverse.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								uis_container.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});

						uis_container.startAnimation(inverse);

					}
				}, 3000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		uis_container.startAnimation(anim);
	}

	@Override
	protected void onPause() {
		// The receiver is registered in onResume and unregistered here, so internet-state
		// broadcasts reach it only while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Utils.VAR_INTERNET_STATE));
	}

	/* DYNAMIC NAVIGATION BAR HEIGHT COMPENSATION | END */
	public void expandedSlide(){
		orderv = (RecyclerView) findViewById(R.id.slideorder_list);
		LinearLayoutManager mLmanager = new LinearLayoutManager(GarviRex.getContext());
		mOrderDialogData = new ArrayList<JSONObject>();
		mOrderDialog_Adapter = new Adapter_OrderDialog(order_array,mOrderDialogListener);
		orderv.setAdapter(mOrderDialog_Adapter);
		orderv.setLayoutManager(mLmanager);
		mOrderDialog_Adapter.notifyDataSetChanged();
		// The total is shown in the company currency stored in preferences.
		calculateTotal(Utils.getStringFromPref(GarviRex.getContext(), Utils.VAR_MY_COMPANY_CURRENCY));
	}

	public void setSlideViewAlpha(float alphancy){
		slide_actionbar.setAlpha(alphancy);
		slide_container.setAlpha(alphancy);
		slide_orderbtn.setAlpha(alphancy);
	}


	public void getCategoryListItems(String menuId) {
		String url = String.format(Utils.URL_GET_ITEMS, menuId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {
							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							mCurrentItems.clear();
							for (int i = 0; i < dataArr.length(); i++) {
								mCurrentItems.add(dataArr.optJSONObject(i));
							}

							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Something went wrong!");
				error.printStackTrace();
			}
		});
		VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
	}

	public void getItemOptions(final String itemId) {
		String url = String.format(Utils.URL_GET_CUSTOM_OPTIONS, itemId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {
							// The progress view is hidden before parsing, so it disappears even
							// when the response has no options and the method returns early.
							mPrg.stop();
							mPrg.setVisibility(View.GONE);

							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							if(dataArr==null)return;
							// A missing or empty "data" array leaves the previous options in
							// place.
							if(dataArr.length()==0) return;
							mCustomizableOptions.clear();
							for (int i = 0; i < dataArr.length(); i++) {

								Log.e("tempselect","abc - " +temp_selection );
								// Options already chosen for this item are marked as selected
								if(temp_selection!=null){
									// This is a substring match on the option name within the
									// item's stored choice string, so a name contained in a longer
									// chosen name is also marked selected.
									if(ordered_obj_personalizablelist.optString(itemId).contains(dataArr.optJSONObject(i).optString("co_name"))){
										JSONObject ob = dataArr.optJSONObject(i);
										ob.put("co_selected", "1");
										mCustomizableOptions.add(ob);
									}else{
										mCustomizableOptions.add(dataArr.optJSONObject(i));
									}
								}else{
									mCustomizableOptions.add(dataArr.optJSONObject(i));
								}
							}
							// Only "0" (single choice) and "1" (multiple choice) refresh an
							// adapter. Any other value updates the list without redrawing it.
							if (clicked_multiornot.equals("0")) {
								mCustomizable_Options.notifyDataSetChanged();
							} else if (clicked_multiornot.equals("1")) {
								mCustomizable_Options_Multi.notifyDataSetChanged();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Something went wrong!");
				error.printStackTrace();
			}
		});
		VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
	}


	//Blurring the background
	public static void doBluring(){

		initial_blur = getScreenshot();
		// The screenshot is shrunk twice, first to a third here and then by 0.32 in blur(). For
		// example, 1080x1920 becomes 360x640 and then 115x205, so the blur runs on about a
		// hundredth of the pixels.
		initial_blur = Bitmap.createScaledBitmap(initial_blur, (int) (initial_blur.getWidth()/3), (int) (initial_blur.getHeight()/3), false);
		initial_blur = blur(GarviRex.getContext(), initial_blur);
		blur_holder.setVisibility(View.VISIBLE);
		blur_holder.setImageBitmap(initial_blur);

		Animation anim = new AlphaAnimation(0,1); 
		anim.setDuration(350);
		blur_holder.startAnimation(anim);
	}

	public static void removeBluring(){

		Animation anim = new AlphaAnimation(1,0); 
		anim.setDuration(350);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bitmap is cleared and the view hidden only after the 350 ms fade, so the
				// blur stays visible while it fades out.
				blur_holder.setImageBitmap(null);
				blur_holder.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		blur_holder.startAnimation(anim);

	}

	public static Bitmap blur(Context ctx,Bitmap image) {
		int width = Math.round(image.getWidth() * 0.32f);
		int height = Math.round(image.getHeight() * 0.32f);

		Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);

		// The output bitmap starts as a copy of the input so it has the same size and config. The
		// blur then overwrites its pixels.
		Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);  

		RenderScript rs = RenderScript.create(ctx);
		// U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap, which both allocations are
		// made from.
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
		// ScriptIntrinsicBlur accepts a radius only in the range above 0 up to 25.
		theIntrinsic.setRadius(12.2f);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(outputBitmap);

		return outputBitmap;


	}

	public static Bitmap getScreenshot() {
		mContainer.setDrawingCacheEnabled(true);
		mContainer.buildDrawingCache();
		// The returned bitmap belongs to mContainer's drawing cache. doBluring draws a scaled
		// copy, not this bitmap.
		Bitmap b = mContainer.getDrawingCache();
		return b;
	}

	public static void openCustomizableView(String itemid,final Activity context){

		// The data list and the chosen-options object are replaced on every open, so earlier
		// selections never carry over to the next item.
		mCustomizableData = new ArrayList<JSONObject>();
		ordered_obj_personalizablelist = new JSONObject();
		// The screenshot for the blur is taken before the overlay is added to mContainer, so the
		// blurred backdrop shows the menu rather than the personalisation view.
		MenuActivity.doBluring();
		customizableview_active = true;
		mContainer.addView(view_customizable);

		mCustomizable_Prg = (GarviRex_Progress) view_customizable.findViewById(R.id.customizable_prg);
		mCustomizable_Prg.setVisibility(View.VISIBLE);
		mCustomizable_Prg.start();

		getCustomizableData(itemid);

		mCustomizableList = (RecyclerView) view_customizable.findViewById(R.id.customizable_mainlist);
		customizable_backbtn = (ImageView) view_customizable.findViewById(R.id.customizable_categorybar_backbtn);
		customizable_orderbtn = (TextView)view_customizable.findViewById(R.id.customizable_orderbtn);
		mCustomizable_totalpr = (TextView)view_customizable.findViewById(R.id.customizable_categorybar_totalpr);


		mCustomizable_Adapter = new Adapter_CustomizableList(mCustomizableData, mCustomizableListener);
		mCustomizableList.setAdapter(mCustomizable_Adapter);
		mCustomizableList.setLayoutManager(new LinearLayoutManager(GarviRex.getContext()));
		OverScrollDecoratorHelper.setUpOverScroll(mCustomizableList, 0);
		//Set default price
		mCustomizable_totalpr.setText("");

		customizable_backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MenuActivity.openBackCstDialog(context);
			}
		});

		customizable_orderbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All five fields still being "" means no item details were loaded, which is
				// reported as a connection problem.
				if(ordered_item_category.equals("") && ordered_item_name.equals("") && ordered_item_id.equals("") && ordered_item_choices.equals("") && ordered_item_price.equals("")){
					Toast.makeText(GarviRex.getContext(), GarviRex.getContext().getString(R.string.alert_connectionprb), Toast.LENGTH_SHORT).show();
				}else{
					String ordered_item_customized_choices = "";
					for(int i =0;i<mCustomizableData.size() ;i++ ){
						// optString gives "" for a cst_id with no stored choice, so unanswered
						// entries add nothing to the joined string.
						ordered_item_customized_choices += ordered_obj_choices.optString(mCustomizableData.get(i).optString("cst_id"));
					}
					// The choices count as customized only if their joined text holds at least one
					// lowercase a, e, i, o, u or y. A string of only digits, capitals or nothing
					// falls through to the non-customized dialog.
					if(!ordered_item_customized_choices.contains("a") &&
							!ordered_item_customized_choices.contains("e") &&
							!ordered_item_customized_choices.contains("i") &&
							!ordered_item_customized_choices.contains("o") &&
							!ordered_item_customized_choices.contains("u") &&
							!ordered_item_customized_choices.contains("y")){
						MenuActivity.openNonCustomedDialog(context);
					}else{
						MenuActivity.sendCustomizedOrder(context, ordered_item_id, ordered_item_category, ordered_item_name, ordered_item_id, ordered_item_customized_choices, ordered_item_price, ordereditem_vat);
						mContainer.removeView(view_customizable);
						removeBluring();
						showToolbar(context);
					}
				}
			}
		});


	}


	public static void getCustomizableData(String itemId) {
		String url = String.format(Utils.URL_GET_CUSTOMIZABLE, itemId);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						try {

							JSONObject main = new JSONObject(response);
							JSONArray dataArr = main.optJSONArray("data");
							if(dataArr==null)return;
							if(dataArr.length()==0) return;
							mCustomizableData.clear();
							for (int i = 0; i < dataArr.length(); i++) {
								mCustomizableData.add(dataArr.optJSONObject(i));
							}
							// The progress view stays visible when "data" is missing or empty,
							// because the early returns skip this step.
							mCustomizable_Prg.stop();
							mCustomizable_Prg.setVisibility(View.GONE);
							mCustomizable_Adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Something went wrong!");
				error.printStackTrace();
			}
		});

		VolleyRequestQue.getInstance(GarviRex.getContext()).addToRequestQueue(stringRequest);
	}

	public static void openBackCstDialog(final Context context){
		// The dialog blurs the screen again, and every dismissal path removes that blur through
		// the dismiss listener.
		doBluring();
		final Dialog builder = new Dialog(context);
		View dialog = mInflater.inflate(R.layout.util_alertdialog_simple, null);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(dialog);

		TextView title = (TextView) dialog.findViewById(R.id.simpledialog_title);
		TextView messageview = (TextView) dialog.findViewById(R.id.simpledialog_message);
		final TextView btn_cancel = (TextView) dialog.findViewById(R.id.simpledialog_cancel);
		final TextView btn_done = (TextView) dialog.findViewById(R.id.simpledialog_donebtn);

		btn_cancel.setText(R.string.btn_back);
		btn_done.setText(R.string.txt_continuebtn);
		title.setText(R.string.txt_gb_personalisationtitle);
		messageview.setText(R.string.txt_gbpersonalisationmsg);


		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				removeBluring();
			}
		});
		btn_cancel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_cancel.startAnimation(bounce_scale);
					break;
				case MotionEvent.ACTION_UP:
					builder.dismiss();
					break;
				}
				// Returning true consumes the whole touch, so the bounce plays on press and the
				// action runs on release.
				return true;
			}
		});
		btn_done.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_done.startAnimation(bounce_scale);
					break;
				case MotionEvent.ACTION_UP:
					// Continuing discards the personalisation: the overlay is removed and the
					// active flag cleared before the dialog closes.
					customizableview_active = false;
					mContainer.removeView(view_customizable);
					builder.dismiss();
					break;
				}
				return true;
			}
		});
		builder.getWindow().setDimAmount(.2f);
		// The transparent window background leaves only the inflated layout visible over the 0.2
		// dim.
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		builder.getWindow().getAttributes().windowAnimations = R.style.TapDialogTheme;
		builder.show();
	}

}
