/*
 * Tracks whether Wi-Fi or mobile data is connected, as a lazily built singleton that also receives
 * connectivity-change broadcasts. Construction reads the current state, registers the receiver and
 * creates a DownloadAutoController. Each broadcast rereads the state and passes the Wi-Fi and
 * mobile flags to that controller. destroy releases the singleton and drops it, so the next
 * getInstance builds and registers a new one; the static queries also create it on first use.
 */
package com.qm.browser.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qm.browser.download.DownloadAutoController;
import com.qm.browser.utils.DialogUtils;

public class NetworkManager extends BroadcastReceiver {
	private static NetworkManager instance = null;
	private DownloadAutoController downloadManager = null;
    private Context context = null;
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private boolean connected = false;
    
    private NetworkManager(Context context){
    	this.context = context;
    	updateNetworkState();
    	registerReceiver();
    	downloadManager = new DownloadAutoController();
    }
    
    public static NetworkManager getInstance(){
		if (instance == null){
			// This form takes DialogUtils.appContext, so that field must already hold a context
			// whenever this call creates the first instance.
			instance = new NetworkManager(DialogUtils.appContext);
		}
		return instance;
    }
    
    /**
     * The argument counts only when no instance exists yet; later calls return the existing one
     * and ignore it.
     */
    public static NetworkManager getInstance(Context context){
		if (instance == null){
			instance = new NetworkManager(context);
		}
		return instance;
    }
    
    public static void destroy(){
    	if (instance != null){
    		instance.release();
    		instance = null;
    	}
    }
    
	public static boolean isWifiConnected(){
		return getInstance().hasWifi();
	}
	
	public static boolean isMobileConnected(){
		return getInstance().hasMobile();
	}
	
	/**
	 * A flag changes only on CONNECTED or DISCONNECTED, so states such as CONNECTING keep the old
	 * value. A connected network clears the other flag, and mobile is checked second, so if both
	 * report CONNECTED the result is mobile true and Wi-Fi false.
	 */
	private void updateNetworkState(){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state = networkInfo.getState();		
		if (NetworkInfo.State.DISCONNECTED == state){
			wifiConnected = false;
		}
		
		if (NetworkInfo.State.CONNECTED == state){
			wifiConnected = true;
			connected = true;
			mobileConnected = false;
		}
		
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without a mobile radio has no mobile network info: no mobile link.
		state = networkInfo != null ? networkInfo.getState() : NetworkInfo.State.DISCONNECTED;
		if (NetworkInfo.State.DISCONNECTED == state){
			mobileConnected = false;
		}
		if (NetworkInfo.State.CONNECTED == state){
			mobileConnected = true;
			connected = true;
			wifiConnected = false;
		}
	}
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(this, filter);
	}
	
	private void unregisterReceiver(){
		context.unregisterReceiver(this);
	}
	
	public void release() {
		wifiConnected = false;
		mobileConnected = false;
		unregisterReceiver();
		downloadManager.reset();
	}
    
    public boolean hasWifi(){
    	return wifiConnected;
    }
    
    public boolean hasMobile(){
    	return mobileConnected;
    }
    
    public DownloadAutoController getDownloadManager(){
    	return downloadManager;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// State is refreshed first so the controller gets this broadcast's flags rather than the
		// previous ones.
		updateNetworkState();	
		downloadManager.onDownloadChanged(context, intent, wifiConnected, mobileConnected);
	}
    
}
