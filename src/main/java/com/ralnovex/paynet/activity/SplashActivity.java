/*
 * Plays a bundled video while the app calls startUnimag, starts the notification poller and
 * connects to bluetooth. It moves on only after both the video and the bluetooth attempt report
 * that they are done. markComplete counts those two callbacks, and on the second one it either
 * hands off to handlePostLoginLaunch or opens MainMenuActivity. A first-run HTTP request carrying
 * the device id is sent once and recorded in the jumptapLogged preference so that later launches
 * skip it.
 */
package com.ralnovex.paynet.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.ui.PaynetBluetoothListener;
import com.ralnovex.paynet.util.HttpCallerThread;

public class SplashActivity extends BaseActivity implements MediaPlayer.OnCompletionListener  {
	
    private MediaController mc;
    private VideoView myVideo;
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.splash);
        
        myVideo = (VideoView)findViewById(R.id.video);
    	// The video is addressed as an android.resource URI built from the package name and the
    	// raw resource id.
    	myVideo.setVideoPath("android.resource://com.ralnovex.paynet/" + R.raw.ralnovex);
    	mc = new MediaController(this);
    	mc.setMediaPlayer(myVideo);
	    myVideo.setOnCompletionListener(SplashActivity.this);
	    myVideo.requestFocus(); 
	    myVideo.start(); 
     
    	// An empty preference means the request has not succeeded yet. Only processResponse sets
    	// it to "Y", so a failed request is tried again on the next launch.
    	if(getPaynetApplication().getPreference("jumptapLogged").length() == 0) {
	         TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	         String hid = tManager.getDeviceId();
	         
		     new HttpCallerThread(getPaynetApplication(), null, 
		    				new PaynetHttpListener() {
		    					public BaseActivity getActivity() { return SplashActivity.this; }   					
		    					public void processResponse(String resp)  {
		    						getPaynetApplication().setPreference("jumptapLogged", "Y");
		    					}
		    					public void processFailure(String resp) {}
		    				}, 
		    				"http://a.jumptap.com/a/conversion?hid=" + hid + "&app=com.ralnovex.paynet&event=download", 
		    				null, true).start(); 
    	}
	     
	     
    	getPaynetApplication().startUnimag();
    	
    	getPaynetApplication().startNotificationPoller();
    	
    	// The listener's onComplete is the second of the two calls that markComplete waits for.
    	connectToBluetooth(new SplashPaynetBluetoothListener(this));
    }
    
    /**
     * Number of finished prerequisites: the video ending and the bluetooth attempt ending. Only
     * markComplete changes it.
     */
    private int completeCount = 0;

    // Continues once both the splash video and the bluetooth connection have finished
    private synchronized void markComplete() {
    	completeCount++;
    	
    	if(completeCount == 2) {
    		PaynetApplication app = getPaynetApplication();
    		// After an existing user upgrades, the stored credentials are cleared. The username
    		// read below is then null, so the user is not logged in and lands on the main menu
    		// with show_whats_new set.
    		if(app.didExistingUserUpgrade()) {
        		getPaynetApplication().setPreference("username", null);
        		getPaynetApplication().setPreference("password", null);
        	}
    		
    		// Logged-in state comes from the stored username, so this must follow the clearing
    		// step above.
    		app.setLoggedInUsername(getPaynetApplication().getPreference("username"));
    		if(app.isLoggedIn()) {
    			getPaynetApplication().handlePostLoginLaunch(this);
    		} else {
    			Bundle b = new Bundle();
    			if(app.didExistingUserUpgrade()) {
    				b.putBoolean("show_whats_new", true);
    			}
    			startActivity(MainMenuActivity.class, b);
        	    finish();
    		}
    	}
    }
    
	@Override
	public void onCompletion(MediaPlayer mp) {
		markComplete();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private class SplashPaynetBluetoothListener implements PaynetBluetoothListener {
		private Activity activity;

	    public SplashPaynetBluetoothListener(Activity activity) {
	    	this.activity = activity;
	    }
	    
	    @Override
	    public Activity getActivity() {
	        return activity;
	    }

	    @Override
	    public void onComplete() {
	    	SplashActivity.this.markComplete();
	    }
	}
}
