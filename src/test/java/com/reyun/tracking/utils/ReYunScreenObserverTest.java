/*
 * Drives the screen observer under Robolectric by sending real screen broadcasts through the
 * application context and recording which listener callbacks run. Each test takes the shared
 * Tracking instance, registers a Recorder, sends actions and compares the recorded call string.
 */
package com.reyun.tracking.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.reyun.tracking.common.ReYunConst.BusinessType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReYunScreenObserverTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Appends one word and a space per callback, so order and count show in one string: off, on,
	 * unlock yields "off on unlock ".
	 */
	private static class Recorder implements ReYunScreenObserver.ScreenStateListener {
		final StringBuilder calls = new StringBuilder();

		public void onScreenOn() {
			calls.append("on ");
		}

		public void onScreenOff() {
			calls.append("off ");
		}

		public void onScreenUnlock() {
			calls.append("unlock ");
		}
	}

	private void send(String action) {
		context.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper; idling it runs the receiver before send
		// returns, so the next assertion sees the callback.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs after every test so a receiver or cached instance left by one test cannot feed calls
	 * into the next.
	 */
	@After
	public void stop() {
		ReYunScreenObserver.getInstance(BusinessType.Tracking).stopScreenStateUpdate(context);
	}

	@Test
	public void broadcastsReachTheListener() {
		Recorder listener = new Recorder();
		ReYunScreenObserver.getInstance(BusinessType.Tracking).requestScreenStateUpdate(context, listener);
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		send(Intent.ACTION_USER_PRESENT);
		assertEquals("off on unlock ", listener.calls.toString());
	}

	@Test
	public void stoppingEndsBroadcastsAndDropsTheObserver() {
		Recorder listener = new Recorder();
		ReYunScreenObserver observer = ReYunScreenObserver.getInstance(BusinessType.Tracking);
		observer.requestScreenStateUpdate(context, listener);
		observer.stopScreenStateUpdate(context);
		send(Intent.ACTION_SCREEN_ON);
		assertEquals("", listener.calls.toString());
		ReYunScreenObserver fresh = ReYunScreenObserver.getInstance(BusinessType.Tracking);
		// Once stopped, getInstance builds a new observer instead of returning the old one.
		assertNotSame(observer, fresh);
		fresh.requestScreenStateUpdate(context, listener);
		// Stopping the stale observer again must not evict the fresh instance from the per-type
		// cache.
		observer.stopScreenStateUpdate(context);
		assertSame(fresh, ReYunScreenObserver.getInstance(BusinessType.Tracking));
	}

	@Test
	public void rules() {
		ReYunScreenObserver observer = ReYunScreenObserver.getInstance(BusinessType.Tracking);
		assertSame(observer, ReYunScreenObserver.getInstance(BusinessType.Tracking));

		Recorder first = new Recorder();
		Recorder second = new Recorder();
		observer.requestScreenStateUpdate(context, first);
		// A second request replaces the first listener rather than adding to it, so only second
		// hears the broadcast.
		observer.requestScreenStateUpdate(context, second);
		send(Intent.ACTION_SCREEN_ON);
		assertEquals("", first.calls.toString());
		assertEquals("on ", second.calls.toString());

		observer.stopScreenStateUpdate(context);
		Recorder unregistered = new Recorder();
		// With a null context nothing is registered, so this listener never receives the
		// broadcast.
		ReYunScreenObserver.getInstance(BusinessType.Tracking).requestScreenStateUpdate(null, unregistered);
		send(Intent.ACTION_SCREEN_ON);
		assertEquals("", unregistered.calls.toString());
	}
}
