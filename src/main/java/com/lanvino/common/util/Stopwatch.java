/*
 * Measures elapsed time in seconds from System.nanoTime, summing it across pause and resume
 * segments, and formats it for debug logging. start clears the total and records a segment start;
 * pause and stop add the running segment to the total, and resume opens a new one. stop also
 * clears the start time, so started() turns false. The elapsed getters read only the stored total,
 * so a segment still running is left out until pause or stop.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

public class Stopwatch
{
	private final static String LOG_TAG = "Stopwatch";

	// ==== STATIC METHODS =========================================================================

	private static double getTimer()
	{
		// System.nanoTime() returns nanoseconds, but we need seconds, so divide by 1Bn.
		return System.nanoTime() / 1000000000.0;
	}
	
	// ==== MEMBER VARIABLES =======================================================================

	private double mStartTime;
	/**
	 * Sum of closed segments in seconds; it is reset only by start.
	 */
	private double mElapsedTime;
	private boolean mPaused;

	// ==== METHODS ================================================================================
	
	public Stopwatch()
	{
		start();
	}

	public void start()
	{
		mElapsedTime = 0;
		mPaused = false;

		mStartTime = getTimer();
	}

	public void stop()
	{
		if (started())
		{
			if (!paused())
				mElapsedTime += getTimer() - mStartTime;

			mPaused = false;
			// Zero is the "not started" mark tested by started(), so after stop, pause and resume
			// do nothing until start is called again.
			mStartTime = 0;
		}
	}
	
	public void stop(String msg)
	{
		stop();
		logElapsed(msg);
	}

	public void restart()
	{
		stop();
		start();
	}

	public void pause()
	{
		if (started() && !paused())
		{
			mElapsedTime += getTimer() - mStartTime;
			mPaused = true;
		}
	}
	
	public void pause(String msg)
	{
		pause();
		logElapsed(msg);
	}

	public void resume()
	{
		if (started() && paused())
		{
			mStartTime = getTimer();
			mPaused = false;
		}
	}

	public boolean started()
	{
		return (mStartTime != 0);
	}

	public boolean paused()
	{
		return mPaused;
	}

	public double elapsedSec()
	{
		return mElapsedTime;
	}

	public long elapsedNano()
	{
		return (long) (elapsedSec() * 1000000000);
	}

	public long elapsedMicro()
	{
		return (long) (elapsedSec() * 1000000);
	}

	public long elapsedMilli()
	{
		return (long) (elapsedSec() * 1000);
	}

	public String elapsedHuman()
	{
		double s = elapsedSec();
		return humanTimeStr(s);
	}

	public static String humanTimeStr(double s)
	{
		String hrStr;

		// Below one second the value also shows in the largest unit that fits, e.g. 0.0025 s gives
		// round(2.5) = 3 millisec and 400 times/sec.
		if (s < 1)
		{
			long ns;
			String units;

			if (s < 0.000001)
			{	// nanoseconds
				ns = Math.round(s * 1000000000);
				units = "nanosec";
			}
			else if (s < 0.001)
			{	// microseconds
				ns = Math.round(s * 1000000);
				units = "microsec";
			}
			else
			{	// milliseconds
				ns = Math.round(s * 1000);
				units = "millisec";
			}
			
			// A zero duration skips the rate, so 1.0 / s is never infinite.
			if (s != 0)
			{
				String timesPerSec = Utils.getFormattedNum((long) (1.0 / s));
				hrStr = String.format("%.9f sec (%d %s) (%s times/sec)", s, ns, units, timesPerSec);
			}
			else
				hrStr = String.format("%.9f sec (%d %s)", s, ns, units);
		}
		else
			hrStr = String.format("%.4G sec", s);
		
		return hrStr;
	}
	
	public void logElapsed(String msg)
	{
		String tm = elapsedHuman();
		if (TextUtils.isEmpty(msg))
			Log.d(LOG_TAG, "Elapsed time: " + tm);
		else
			Log.d(LOG_TAG, "Elapsed time [" + msg + "]: " + tm);
	}
}
