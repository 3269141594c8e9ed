package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the application's background service. Binding to it hands out a ServiceBinder that
 * gives the service (and through it the UI controller of type T) to activities in this process.
 */
public abstract class BriaService<T> extends Service
{
	private final IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder
	{
		public BriaService<T> getService() {
			return BriaService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public abstract T getUiController();
}
