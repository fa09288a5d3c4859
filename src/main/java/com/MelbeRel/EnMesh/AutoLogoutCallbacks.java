/*
 * Keeps a user session alive only while one of the app's screens is in the foreground. When the
 * last resumed activity stops while the user is logged in and auto logout is on, a 60-second
 * countdown starts, and its end sends a logout request over HTTP. Resuming any activity cancels
 * the countdown. The logout result comes back as message 100 on handler, which clears the login
 * state, releases connections and sets redirectToLogin, so the next resumed activity opens the
 * login screen.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.senao.util.Logger;

import connect.MeshHttpConnector;
import core.AppConfig;
import core.AppSettings;

public class AutoLogoutCallbacks implements Application.ActivityLifecycleCallbacks {
	private Context context;
	private CountDownTimer logoutTimer; 
	private boolean redirectToLogin = false;
	private boolean autoLogoutEnabled = true;
	/**
	 * Last resumed activity. On a screen switch A to B, B resumes before A stops, so A no longer
	 * matches here and its stop starts no timer.
	 */
	private Activity currentActivity = null;
	
	public AutoLogoutCallbacks(Context appContext) {
		context = appContext;
	}
	
	/**
	 * Turning auto logout off cancels any running countdown. Turning it on starts none; the next
	 * qualifying stop does.
	 */
	public void setAutoLogout(boolean enabled) {
		if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", "auto logout "+(enabled? "on": "off"));
        autoLogoutEnabled = enabled;
        
        if (!autoLogoutEnabled) {
        	cancelLogoutTimer();
        }
	}
	
	private void startLogoutTimer() {
    	if (!autoLogoutEnabled || !AppSettings.loggedIn) return;

    	// Drops any earlier countdown so at most one timer is ever pending.
    	cancelLogoutTimer();
    	if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", "auto logout counter start...(timeout:60 sec.)");
        // Runs for 60000 ms, ticking every 1000 ms only for debug logging; onFinish fires once the
        // full minute passes without a resume.
        logoutTimer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", "Auto Logout countdown: "+millisUntilFinished / 1000 + "/60");
            }
            @Override
            public void onFinish() {
                if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", "auto logout now...");
                logout();
            }
        };
        logoutTimer.start();
    }
	
	private void cancelLogoutTimer() {
		if (logoutTimer != null) {
            logoutTimer.cancel();
            logoutTimer = null;
        }
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", activity.getLocalClassName()+" resumed");
		currentActivity = activity;
		// Any resume inside the minute stops the logout.
		cancelLogoutTimer();
		
		// Set only after a logout result arrives. It is cleared before launching so the login
		// screen opens once, with the old task cleared.
		if (redirectToLogin) {
			redirectToLogin = false;
			context.startActivity(
					new Intent(context, Activity_Login.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		if (AppConfig.debug) Log.wtf("AppLifecycleCallbacks", activity.getLocalClassName()+" stopped");
		if (currentActivity == activity) {
			currentActivity = null;
			// Stopping on the login screen itself never arms the timer.
			if (!(activity instanceof Activity_Login)) {
				startLogoutTimer();
			}
		}
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
	}
	

    private void logout() {
    	// The result is posted to handler with what = 100, which dispatchUpdate routes to
    	// onLogoutResult.
    	MeshHttpConnector.Logout(AppSettings.getSession().sessionId, AppConfig.baseUrl, handler, 100);
    }
    
    private void dispatchUpdate(int messageId, Object data) {
        switch (messageId) {
        case 100:
        	// A null or non-Boolean payload becomes null and is logged as a failed logout.
        	Boolean result =  ((data == null) || !(data instanceof Boolean) ? null : (Boolean)data);
        	onLogoutResult(result);
        	break;
        default:
        	Logger.log("AppLifecycleCallbacks", "unknown update message: "+messageId+"!");
        }
    }
    
    private void onLogoutResult(Boolean result) {
    	// The session counts as ended even when the server call failed.
    	AppSettings.loggedIn = false;
    	if (result == null || !result) {
    		Log.e("AppLifecycleCallbacks", "background logout error - result: "+result);
    	}
    	MeshHttpConnector.releaseAll();
    	
    	redirectToLogin = true;
    }
    
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * results are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatchUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

}
