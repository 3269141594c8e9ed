/*
 * Groups one-shot timers by client. Each client maps to a TimerClient, which owns the Timers it
 * started and forwards their expiry to the client's onTimeout on the main thread through
 * TimeoutTask. CreateTimer adds the client's entry on first use. CancelTimer, CancelTimers and
 * ClientDead return false for a client that never created a timer. ClientDead cancels pending
 * timers and silences the entry, but the entry stays in the map.
 */
package com.lanvino.common.util.timer;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

public class TimerManager<T extends ITimerTask> {

	/**
	 * Entries are keyed by the client's equals/hashCode, and nothing here ever removes one.
	 */
	protected HashMap <T,TimerClient> _map;
	
	public TimerManager() {
		_map = new HashMap <T,TimerClient>();
	}

	public Timer CreateTimer(T client, String name, long msec)
	{
		TimerClient 	pair = _map.get(client);
		
		if (pair == null) {
			pair = new TimerClient(client);
			_map.put(client, pair);
		}
		
		return pair.CreateTimer(name, msec);
	}

	boolean CancelTimer(T client, Timer timerID)
	{
		TimerClient 	pair = _map.get(client);
		
		if (pair == null)
		{
			return false;
		}
		
		return pair.CancelTimer(timerID);
	}

	boolean CancelTimers(T client)
	{
		TimerClient 	pair = _map.get(client);
		
		if (pair == null)
		{
			return false;
		}
		
		pair.CancelAllTimers();
		
		return true;
	}

	
	boolean ClientDead(T client)
	{
		TimerClient 	pair = _map.get(client);
		
		if (pair == null)
		{
			return false;
		}
		
		pair.CancelAllTimers();
		pair.setAlive(false);
		
		return true;
	}

	
	protected class TimerClient implements ITimerTask {
		
		private static final String LOG_TAG = "TimerManager";

		private Vector <Timer> 	_timers;
		private T				_client;
		/**
		 * ClientDead sets this to false. onTimeout checks it so that a callback already queued on
		 * the main thread before ClientDead ran never reaches the client.
		 */
		private boolean			_alive;
		
		
		TimerClient(T client) {
			super();
			_timers = new Vector<Timer>();
			_alive = true;
			_client = client;
		}
		
		private void removeFromInternalQueue(Timer timerID) {
		}
		
		@Override
		public void onTimeout() {
			if(_alive) {
				_client.onTimeout();
			}
		}
	
		Timer CreateTimer(String name, long msec) {
			final Timer	timer = new Timer(name);
			
			String msg = Utils.getResourceString("tTimeMessage");
			String strTime = " ";
			// This is integer division, so 1500 ms is logged as "1" second.
			strTime += msec/1000 + " ";
			strTime += Utils.getResourceString("tTimeSec");
			msg += strTime;
			Log.i(LOG_TAG, "Created timer "+name+", "+msg);
			timer.schedule(new TimeoutTask(new ITimerTask() {
				@Override
				public void onTimeout() {
					// The fired timer stops its own thread and removes itself from _timers before
					// calling back, so _timers holds only pending timers.
					timer.cancel();
					_timers.remove(timer);
					TimerClient.this.onTimeout();
				}
			}), msec);
			_timers.add(timer);
			return timer;
		}
		
		boolean CancelTimer(Timer timerID) {
			removeFromInternalQueue(timerID);
			timerID.cancel();
			
			return _timers.remove(timerID);
		}
		
		void CancelAllTimers() {
			if (!_timers.isEmpty()) {
				for (Timer timer : _timers) {
					Timer timerHandle = timer;
					timerHandle.cancel();
				}
			}
			
			_timers.clear();
		}
	
		void setAlive(boolean alive) {
			_alive = alive;
			
		}
	}
}
