package com.privenex.kineticscroll.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Registry of dismiss listeners for an action-params dialog. addListener skips a listener that is
 * already present (by equals), so each one is notified at most once per dismiss.
 */
public class ActionParamsDialog {
	private ArrayList<Listener> mListeners = new ArrayList<Listener>() ;
	
	/**
	 * A class with empty bodies rather than an interface, so callers override only the callbacks
	 * they need.
	 */
	public static class Listener{
		public void onDismiss(DialogInterface dialog)  {	}	
	}


	public synchronized void clearListeners(){
		mListeners.clear();
	}
	
	public synchronized int count(){
		return mListeners.size();
	}
	
	public synchronized void addListener(Listener listener){
		if(!mListeners.contains(listener))
			mListeners.add(listener);
	}
	
	public synchronized void removeListener(Listener listener){
		mListeners.remove(listener);
	}
	
	
	/**
	 * Listeners are called in registration order, on the caller's thread, from a copy taken under
	 * the lock, so a listener may add or remove listeners.
	 */
	public void notifyOnDismissListenerListeners(DialogInterface dialog){
		ArrayList<Listener> listeners;
		synchronized (this) {
			listeners = new ArrayList<Listener>(mListeners);
		}
		for( Listener listener : listeners ){
			listener.onDismiss(dialog);
		}
	}
	

}
