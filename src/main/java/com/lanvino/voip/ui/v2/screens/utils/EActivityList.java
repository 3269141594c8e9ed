/*
 * Maps each activity key to the AbstractActivity subclass it stands for, so framework code can
 * turn an IActivityEnum constant into a concrete class through getActivityClass.
 */
package com.lanvino.voip.ui.v2.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.provisioning.activities.LoginActivity;

public enum EActivityList implements IActivityEnum{
	@Deprecated
	MAIN(MainActivity.class),

	PHONE(PhoneActivity.class),

	LOGIN(LoginActivity.class);

	/**
	 * Set once by the constructor, and each constant passes a class literal, so getActivityClass
	 * never returns null.
	 */
	private Class<? extends AbstractActivity> mClass;
	
	private EActivityList(Class<? extends AbstractActivity> activityClass){
		mClass = activityClass;
	}

	@Override
	public @NonNull Class<? extends AbstractActivity> getActivityClass() {
		return mClass;
	}
}
