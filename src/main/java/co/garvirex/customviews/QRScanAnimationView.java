/*
 * Draws a pulsing ring effect: ten copies of the same pulse image are stacked at the centre of
 * this RelativeLayout, and each copy gets its own grow-and-fade animation that repeats without
 * end. Timing and size come from XML attributes when the two-argument constructor is used, and
 * from the defaults otherwise. They are read before the child views and animations are built.
 * startWaveAnimation starts the first copy at once and posts Handler messages that start the rest
 * at staggered delays, so the rings pulse out of phase. stopWaveAnimation clears them all.
 */
package co.garvirex.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.garvirex.R;

public class QRScanAnimationView extends RelativeLayout {

	/**
	 * Stagger unit in milliseconds. It is also multiplied by SIZE to give each ring's full cycle
	 * length, which is 200 * 10 = 2000 ms by default.
	 */
	private int show_spacing_time = SHOW_SPACING_TIME;// spacing time
	private static final int SHOW_SPACING_TIME = 200;// default spacing time
	/**
	 * Number of stacked pulse images and of animation sets; both arrays are sized from it.
	 */
	private static final int SIZE = 10;
	private static final int IMAMGEVIEW_SIZE = 580;
	/**
	 * Message codes for the delayed starts; handleMessage maps each value to one image.
	 */
	private static final int MSG_WAVE2_ANIMATION = 1;
	private static final int MSG_WAVE3_ANIMATION = 2;
	private static final int MSG_WAVE4_ANIMATION = 3;
	private static final int MSG_WAVE5_ANIMATION = 4;
	private static final int MSG_WAVE6_ANIMATION = 5;
	private static final int MSG_WAVE7_ANIMATION = 6;
	private static final int MSG_WAVE8_ANIMATION = 7;
	private static final int MSG_WAVE9_ANIMATION = 8;
	private static final int MSG_WAVE10_ANIMATION = 9;

	private ImageView img_bg;
	private AnimationSet[] mAnimationSet = new AnimationSet[SIZE];
	private ImageView[] imgs = new ImageView[SIZE];
	private float imageViewWidth = IMAMGEVIEW_SIZE;
	private float imageViewHeigth = IMAMGEVIEW_SIZE;

	public QRScanAnimationView(Context context) {
		super(context);
		initView(context);
	}

	public QRScanAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before initView, because the child sizes and the animation
		// durations are fixed while the children are built.
		getAttributeSet(context, attrs);
		initView(context);
	}

	/*
	 * get attributes values
	 */
	private void getAttributeSet(Context context, AttributeSet attrs){
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,R.styleable.my_pulseqr_animation);
		show_spacing_time = mTypedArray.getInt(R.styleable.my_pulseqr_animation_show_spacing_time,SHOW_SPACING_TIME);
		imageViewWidth = mTypedArray.getDimension(R.styleable.my_pulseqr_animation_image_width,IMAMGEVIEW_SIZE);
		imageViewHeigth = mTypedArray.getDimension(R.styleable.my_pulseqr_animation_image_height,IMAMGEVIEW_SIZE);
		//release res
		mTypedArray.recycle();
	}
	
	private void initView(Context context) {
		setLayout(context);// set parameter
		for (int i = 0; i < imgs.length; i++) {
			mAnimationSet[i] = initAnimationSet();
		}
	}

	/*
	 * set parameter
	 */
	private void setLayout(Context context) {
		// Each pulse image is a quarter of the configured size, e.g. 580 / 4 = 145 before density
		// scaling. This one LayoutParams object is shared by all ten children.
		LayoutParams lp = new LayoutParams(dip2px(context,imageViewWidth / 4),dip2px(context,imageViewHeigth / 4));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		for (int i = 0; i < SIZE; i++) {
			imgs[i] = new ImageView(context);
			imgs[i].setImageResource(R.drawable.bg_pulse);
			imgs[i].setBackgroundResource(R.color.transparent);
			addView(imgs[i], lp);
		}
		// The background view is five times the configured size. It is added after the pulse
		// images, so it comes later in drawing order, and no image is set on it here.
		LayoutParams lp_bg = new LayoutParams(dip2px(context,imageViewWidth) * 5,dip2px(context,imageViewHeigth) * 5);
		lp_bg.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		img_bg = new ImageView(context);
		addView(img_bg, lp_bg);
	}

	private AnimationSet initAnimationSet() {
		AnimationSet as = new AnimationSet(true);
		// set zoom animation
		ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Duration is computed once, here, so a later setShow_spacing_time changes only the start
		// delays, not the cycle length.
		sa.setDuration(show_spacing_time * SIZE);
		sa.setRepeatCount(Animation.INFINITE);
		// set alpha animation
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(show_spacing_time * SIZE);
		aa.setRepeatCount(Animation.INFINITE);
		// 两个动画效果的叠加
		as.addAnimation(sa);
		as.addAnimation(aa);
		return as;
	}

	/**
	 * 根据手机的分辨率从 dip(像素) 转成为 px(像素)
	 */
	private static int dip2px(Context context, float dipValue) {
		// Rounds to the nearest pixel: 145 at density 2.0 gives 290.0 + 0.5, which the cast
		// truncates to 290.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Activity or Fragment call function when it starts
	 */
	public void startWaveAnimation() {
		// The delays are not evenly spaced. With 200 ms the posts land at 200, 400 and 800 ms,
		// then every 400 ms up to 3200 ms. Each code starts the image chosen in handleMessage, not
		// the one its number suggests.
		imgs[0].startAnimation(mAnimationSet[0]);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION,
				show_spacing_time * 1);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE3_ANIMATION,
				show_spacing_time * 2);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE4_ANIMATION,
				show_spacing_time * 4);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE5_ANIMATION,
				show_spacing_time * 6);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE6_ANIMATION,
				show_spacing_time * 8);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE7_ANIMATION,
				show_spacing_time * 10);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE8_ANIMATION,
				show_spacing_time * 12);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE9_ANIMATION,
				show_spacing_time * 14);
		mHandler.sendEmptyMessageDelayed(MSG_WAVE10_ANIMATION,
				show_spacing_time * 16);
	}

	/**
	 * Created during construction with no Looper argument, so it runs on the thread that builds
	 * the view; each message starts one image's animation set.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WAVE2_ANIMATION:
				imgs[1].startAnimation(mAnimationSet[1]);
				break;
			case MSG_WAVE3_ANIMATION:
				imgs[2].startAnimation(mAnimationSet[2]);
				break;
			case MSG_WAVE4_ANIMATION:
				// The third delayed message, at four spacing units, starts the last image; imgs[3]
				// to imgs[8] follow it in order.
				imgs[9].startAnimation(mAnimationSet[9]);
				break;
			case MSG_WAVE5_ANIMATION:
				imgs[3].startAnimation(mAnimationSet[3]);
				break;
			case MSG_WAVE6_ANIMATION:
				imgs[4].startAnimation(mAnimationSet[4]);
				break;
			case MSG_WAVE7_ANIMATION:
				imgs[5].startAnimation(mAnimationSet[5]);
				break;
			case MSG_WAVE8_ANIMATION:
				imgs[6].startAnimation(mAnimationSet[6]);
				break;
			case MSG_WAVE9_ANIMATION:
				imgs[7].startAnimation(mAnimationSet[7]);
				break;
			case MSG_WAVE10_ANIMATION:
				imgs[8].startAnimation(mAnimationSet[8]);
				break;
			}
		}

	};

	/**
	 * method when it finishes
	 */
	public void stopWaveAnimation() {
		// Clearing stops every ring; a later startWaveAnimation starts them again from the first
		// image with fresh delays.
		for (int i = 0; i < imgs.length; i++) {
			imgs[i].clearAnimation();
		}
	}

	public int getShow_spacing_time() {
		return show_spacing_time;
	}

	/**
	 * Affects only the delays posted by later startWaveAnimation calls, because the animation
	 * durations were fixed at construction.
	 */
	public void setShow_spacing_time(int show_spacing_time) {
		this.show_spacing_time = show_spacing_time;
	}
}
