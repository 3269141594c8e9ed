package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;

/**
 * Observer of a presenter (usually its screen). PresenterManager creates and caches the presenter
 * of the class given here under the given name.
 */
public interface IPresenterObserver<Presenter extends AbstractPresenter> {
	void onPresenterEvent(@NonNull IPresenterEvent event);

	Class<? extends Presenter> getPresenterClass();

	@NonNull
	String getPresenterName();
}
