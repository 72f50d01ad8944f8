/*
 * Keeps one screen-state watcher per business type and passes the system's screen-on, screen-off
 * and user-present broadcasts to one listener. getInstance creates or returns the watcher for a
 * type. requestScreenStateUpdate stores the listener and registers the receiver once.
 * stopScreenStateUpdate unregisters it and drops the map entry. The receiver holds a reference
 * back to its observer and reads that observer's current listener on each broadcast.
 */
package com.reyun.tracking.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.reyun.tracking.common.ReYunConst;

import java.util.concurrent.ConcurrentHashMap;

public class ReYunScreenObserver {

	/**
	 * Static and keyed by business type, so every caller asking for the same type shares one
	 * observer.
	 */
	private static ConcurrentHashMap<ReYunConst.BusinessType, ReYunScreenObserver> sObservers = new ConcurrentHashMap<>();

	private ScreenBroadcastReceiver mScreenReceiver;
	private IntentFilter mFilter = new IntentFilter();
	private ReYunConst.BusinessType mType;

	ScreenStateListener mScreenStateListener;

	private ReYunScreenObserver(ReYunConst.BusinessType type) {
		mType = type;
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_USER_PRESENT);
	}

	public static ReYunScreenObserver getInstance(ReYunConst.BusinessType type) {
		// The check-then-put runs under the map's lock so two threads cannot each build an
		// observer for one type.
		synchronized (sObservers) {
			if (!sObservers.containsKey(type)) {
				sObservers.put(type, new ReYunScreenObserver(type));
			}
		}
		return sObservers.get(type);
	}

	/**
	 * screen状态广播接收者
	 */
	public void requestScreenStateUpdate(Context context,
			ScreenStateListener listener) {
		// The listener is replaced on every call, even when the receiver is already registered, so
		// a later call redirects broadcasts to the new listener.
		mScreenStateListener = listener;
		try {
			if (context != null && mScreenReceiver == null) {
				mScreenReceiver = new ScreenBroadcastReceiver(this);
				context.registerReceiver(mScreenReceiver, mFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopScreenStateUpdate(Context context) {
		try {
			if (context != null && mScreenReceiver != null) {
				context.unregisterReceiver(mScreenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even if unregistering failed, and the map entry is dropped, so the next
		// getInstance for this type builds a fresh observer; a newer observer's entry stays.
		mScreenReceiver = null;
		sObservers.remove(mType, this);
	}

	/**
	 * 接收到是开屏还是息屏
	 */
	public interface ScreenStateListener {

		void onScreenOn();

		void onScreenOff();

		void onScreenUnlock();
	}

	class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		final ReYunScreenObserver screenObserver;

		ScreenBroadcastReceiver(ReYunScreenObserver screenObserver) {
			this.screenObserver = screenObserver;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// Any other action is ignored.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// 开屏
				screenObserver.mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// 锁屏
				screenObserver.mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// 解锁
				screenObserver.mScreenStateListener.onScreenUnlock();
			}
		}

	}
}
