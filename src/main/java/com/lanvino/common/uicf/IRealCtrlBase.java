package com.lanvino.common.uicf;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.IObservable;

/**
 * A real (back end) controller: observers of type T attach to its observable, K is its actions
 * interface. Controller drives the lifecycle: onStartCtrl, then onReadyCtrl, then onDestroyCtrl.
 */
public interface IRealCtrlBase<T, K>
{
	IObservable<T> getObservable();

	K getEvents();

	void onStartCtrl(IController controller, Context context);

	void onReadyCtrl();

	void onDestroyCtrl();
}
