/*
 * Shows one of three screens in a single Activity, picked by an int extra on the launching Intent:
 * a fading splash image, a web page under a bar with a back button, or an update prompt. The
 * static factory methods build that Intent, and onCreate stores the type in the static
 * activityState and dispatches to runFlashScreen, runWebView or runUpdate. A static Handler on the
 * main looper carries two messages: the end of the splash fade triggers SDK init, and
 * finishActivityDelay schedules finish while an instance is live. The update path reads its
 * version and URL extras from the same Intent and ends in either the download service or process
 * exit.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lua.AppActivity;

/**
 * SDK支持类
 */
@SuppressLint("NewApi")
public class Cocos2dxSupportActivity extends Activity
{
	/**
	 * Intent extra key whose int value selects the screen in onCreate; 0 or any unknown value
	 * builds no content.
	 */
	private static final String ACTIVITY_TYPE = "activity_type";
	private static final int ACTIVITY_TYPE_FLASHSCREEN = 1000;
	private static final int ACTIVITY_TYPE_WEBVIEW = 1001;
	private static final int ACTIVITY_TYPE_UPDATE = 1002;
	
	public static final String URL = "url";
	
	private static final int WHAT_INITSDK = 2001;
	private static final int WHAT_FINISH_DELAY = 2002;
	
	/**
	 * Static so finishActivityDelay can reach it from outside; every onCreate replaces it, so it
	 * refers to the newest instance's handler.
	 */
	private static Handler mHandler;
	
	/**
	 * Filled by initWebViewMetrics before the title bar is built; zero until then.
	 */
	private int titleHeight;
	private int buttonHeight;
	private float textsize;
	
	/**
	 * Screen type of the live instance, or 0 when none; reset in onDestroy and checked by
	 * finishActivityDelay.
	 */
	private static int activityState = 0;
	
	/**
	 * Static so the back button listener and onDestroy share it; onDestroy clears it only when it
	 * belongs to the instance being destroyed.
	 */
	private static WebView mWebView;
	
	/**
	 * Splash bitmap and its view, recycled and cleared when the fade-out ends.
	 */
	public static Bitmap bitmap = null;
	public static ImageView view = null;
	
	/**
	 * Intent extra keys the update dialogs read for the title, download URL and info page.
	 */
	private static String VERSION = "version";
	private static String UPDATEURL = "update_url";
	private static String UPDATEINFOURL = "update_info_url";
	private static boolean UPDATEHADRUN = false;
	
	/**
	 * Finishes the Activity that AFSDK holds as its context, which need not be this one, then ends
	 * the whole process.
	 */
	private final void closeApplication()
	{
		((Activity) AFSDK.getInstance().getContext()).finish();
		System.exit(0);
	}
	
	public static final void createFlashScreenActivity(Context context)
	{
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_FLASHSCREEN);
		context.startActivity(intent);
	}
	
	private void createHandler()
	{
	    // Bound to the main looper so finish and SDK init run on the UI thread.
	    mHandler = new Handler(getMainLooper())
		{
			
			@Override
			public void handleMessage(Message msg)
			{
			    doHandleMessage(msg);
			}
		};
	}

	public static final void createUpdateActivity(Context context, String version, String updateUrl, String updateInfoUrl)
	{
	    AppActivity.createUpdateActivity(version, updateUrl, updateInfoUrl);
	}
	
	public static final void createWebViewActivity(Context context, String url)
	{
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_WEBVIEW);
		intent.putExtra(URL, url);
		context.startActivity(intent);
	}
	
	/**
	 * For WHAT_INITSDK, runs AF_Init when an SDK is attached; otherwise reports "INITRESULT/true"
	 * straight back for AFSDK.functionID.
	 */
	private void doHandleMessage(Message msg)
	{
	    Log.i("doHandleMessage", "doHandleMessage msg: " + msg);
	    switch(msg.what)
	    {
	    case WHAT_INITSDK:
		    if (AFSDK.isAttachSDK)
		    {
		        AFSDK.AF_Init();
		    }
		    else
		    {
			    Cocos2dxSupportClass.supportReturnResult(AFSDK.functionID, "INITRESULT/true");
		    }
		    break;
	    case WHAT_FINISH_DELAY:
		finish();
		break;
	    }
	}
	
	/**
	 * 延时关闭当前Activity
	 * */
	public static final void finishActivityDelay(long delayMillis) {
		// Nothing is scheduled when no handler exists or no instance is live.
		if (mHandler != null && activityState != 0) {
			mHandler.sendEmptyMessageDelayed(WHAT_FINISH_DELAY, delayMillis);
		}
	}
	
	private int getDialogTheme()
	{
		// Above API 11 uses the Holo light dialog theme; otherwise the device default light theme.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
	}
	
	private DisplayMetrics getDisplayMetrics()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// Real metrics include the system bar areas, so sizes cover the full screen.
		this.getWindowManager().getDefaultDisplay()
				.getRealMetrics(dm);
		return dm;
	}
	
	/**
	 * Scales the "flash_logo" drawable to the window height keeping its aspect ratio, then crops a
	 * centred strip of window width; narrower images keep their own width. Example: 1280x720 image
	 * on a 1080x1920 window gives scale 2.667, width 3413, crop x (3413-1080)/2 = 1166, width
	 * 1080. Each intermediate bitmap is recycled once the next is made.
	 */
	private final Bitmap getFlashScreenImage()
	{
	    int drawableId = getResources().getIdentifier("flash_logo", "drawable", getPackageName());
		InputStream is = getResources().openRawResource(drawableId);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}   
        float scale = (float) getWindowHeight() / bitmap.getHeight();
        Bitmap bt = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), getWindowHeight(), true);
        if (!bitmap.isRecycled()) {
        	bitmap.recycle();
        }        
        Bitmap out = Bitmap.createBitmap(bt, Math.max((bt.getWidth() - getWindowWidth()) / 2, 0), 0, Math.min(bt.getWidth(), getWindowWidth()), getWindowHeight());
        if (!bt.isRecycled()) {
			bt.recycle();
		}        
        return out;
	}
	
	private WebView getWebView()
	{
		WebView wv = new WebView(this);
		// Full display width; height fills the parent below the title bar.
		ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(getWindowWidth(), ViewGroup.LayoutParams.FILL_PARENT);
		wv.setLayoutParams(lps);
		wv.getSettings().setBuiltInZoomControls(false);
		wv.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loads every followed link inside this view and returns true so the system does
				// not open it elsewhere.
				view.loadUrl(url);
				return true;
			}
			
		});
		String url = getIntent().getStringExtra(URL);
		if (url != null && url.contains("assets/"))
		{
		    url = url.replace("assets/", "file:///android_asset/");
		}
		wv.loadUrl(url);
		return wv;
	}
	
	private View getWebViewDisplay()
	{
		// Metrics come first because the title bar reads titleHeight, buttonHeight and textsize;
		// the bar sits above the web view in the vertical layout.
		initWebViewMetrics();
		initWebView();
		LinearLayout llout = new LinearLayout(this);
		llout.setOrientation(LinearLayout.VERTICAL);
		llout.addView(getWebViewTitle());
		llout.addView(mWebView);
		return llout;
	}
	
	private RelativeLayout getWebViewTitle()
	{
		RelativeLayout title = new RelativeLayout(this);
		ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(getWindowWidth(), titleHeight);
		title.setLayoutParams(lps);
        title.setBackgroundColor(Color.WHITE);      
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.addView(getWebViewTitleButton());
		return title;
	}
	
	private Button getWebViewTitleButton()
	{
		Button button = new Button(this);
		// The button is one fifth of the window width.
		ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(getWindowWidth() / 5, buttonHeight);
		button.setLayoutParams(lps);
		button.setTextColor(Color.BLACK);
		button.setTextSize(textsize);
		button.setText("返回");
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View clickedView)
			{
				// Walks back through page history; at the first page clears the shared view and
				// closes the Activity.
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
				}
				else
				{
					mWebView = null;
					finish();
				}
			}
			
		});
		return button;
	}
	
	/**
	 * Each call builds fresh DisplayMetrics, so callers that need both sizes query the display
	 * more than once.
	 */
	private int getWindowHeight()
	{
		return getDisplayMetrics().heightPixels;
	}
	
	private int getWindowWidth()
	{
		return getDisplayMetrics().widthPixels;
	}
	
	private void initWebView()
	{
		mWebView = getWebView();
	}
	
	private void initWebViewMetrics()
	{
		// Title height is a tenth of the window height clamped to 50..150; button is 6 px shorter
		// and text a tenth of that, at least 12. Example: 1080 gives 108, 102 and 10 raised to 12;
		// 1920 gives 192 capped to 150, 144 and 14.
		titleHeight = getWindowHeight() / 10;
		titleHeight = titleHeight > 50 ? titleHeight : 50;
		titleHeight = titleHeight < 150 ? titleHeight : 150;
		buttonHeight = titleHeight - 6;
		textsize = buttonHeight / 10;
		textsize = textsize > 12 ? textsize : 12;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Cocos2dxSupportClass.supportSetImmersive(this);
		createHandler();
		activityState = getIntent().getIntExtra(ACTIVITY_TYPE, 0);
		switch(activityState)
		{
		case ACTIVITY_TYPE_FLASHSCREEN:
			// The splash tells AFSDK to move to game startup before the image is shown.
			AFSDK.getInstance().sendEmptyMessage(Const.TOGAMESTARTUP);
			runFlashScreen();
			break;
		case ACTIVITY_TYPE_WEBVIEW:
			runWebView();
			break;
		case ACTIVITY_TYPE_UPDATE:
		    runUpdate();
		default:
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		activityState = 0;
		if (mWebView != null && mWebView.getContext() == this) mWebView = null;
		super.onDestroy();
	}

	private final void runFlashScreen()
	{
		view = new ImageView(this);
		bitmap = getFlashScreenImage();
        view.setImageBitmap(bitmap);
		setContentView(view);
		// Fade-out starts when the 1500 ms fade-in ends; its own end releases the bitmap and posts
		// WHAT_INITSDK, so SDK init waits for the whole splash.
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setStartTime(500);
		out.setDuration(1500);
		out.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation)
			{
				Log.i("runFlashScreen", "!!!out end");
				// The drawable is cleared first so the view never draws the recycled bitmap.
				view.setImageDrawable(null);
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}        
		        System.gc();
		        mHandler.sendEmptyMessage(WHAT_INITSDK);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation)
			{
				Log.i("runFlashScreen", "!!!out start");
			}
			
		});
		Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setStartTime(500);
		in.setDuration(1500);
		in.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation)
			{
				Log.i("runFlashScreen", "!!!in end");
				view.startAnimation(out);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation)
			{
				Log.i("runFlashScreen", "!!!in start");
			}
			
		});
		view.startAnimation(in);
	}
    
    /**
     * With an attached SDK shows the forced update dialog; otherwise shows a debug chooser.
     */
    private final void runUpdate()
    {
        if (AFSDK.isAttachSDK)
        {
            UpdateDialog();
        }
        else {
		    testUpdateDialog();
		}
    }
	
	private final void runWebView()
	{
		View view = getWebViewDisplay();
		setContentView(view);
		// Grows the page from 30% to full size about its centre over 300 ms.
		Animation anim = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(300);
		view.startAnimation(anim);
	}

	/**
	 * 窗口焦点改变事件监听器方法
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Immersive mode is applied again whenever the window regains focus, as in onCreate.
			Cocos2dxSupportClass.supportSetImmersive(this);
		}
	}
    
    /**
     * Shows the info page at a width of two thirds of the window height, e.g. 1080 gives 720. Not
     * cancelable; both buttons end in closeApplication, "更新" after starting the download.
     */
    private final void showUpdateDialog()
    {
        WebView wv = new WebView(this);
        int h = getWindowHeight();
        int w = 2 * (h / 3);
        ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
        wv.setLayoutParams(lps);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.loadUrl(getIntent().getStringExtra(UPDATEINFOURL));
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxSupportActivity.this, getDialogTheme());
        builder.setView(wv);
        builder.setTitle("版本升级: " + getIntent().getStringExtra(VERSION));
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownLoadService();
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeApplication();
            }
        });
        builder.show();
    }
    
    /**
     * Starts the download service with the update URL, then exits the process.
     */
    private final void startDownLoadService()
    {
        Cocos2dxSupportService.createDownloadService(Cocos2dxSupportActivity.this, getIntent().getStringExtra(UPDATEURL));
	    closeApplication();
    }
	
    /**
     * "Run update" opens the full update dialog; "Run normally" only finishes this Activity and
     * leaves the app running.
     */
    private final void testUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxSupportActivity.this, getDialogTheme());
	    builder.setTitle("DEBUG");
        builder.setMessage("update test");
        builder.setCancelable(false);
        builder.setPositiveButton("Run update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showUpdateDialog();
            }
        });
	    builder.setNegativeButton("Run normally", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }
    
    /**
     * Not cancelable and has one button, so the only way out is the download followed by process
     * exit.
     */
    private final void UpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxSupportActivity.this, getDialogTheme());
        builder.setTitle("版本升级: " + getIntent().getStringExtra(VERSION));
        builder.setMessage("       发现新版本，请立即升级！");
        builder.setCancelable(false);
        builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownLoadService();
            }
        });
        builder.show();
    }
}
