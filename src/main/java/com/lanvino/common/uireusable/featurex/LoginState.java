/*
 * Restricts login-state ints to the six STATE_ constants declared on ILoginPage, which ILoginFlow
 * uses for changeState's argument and getState's result.
 */
package com.lanvino.common.uireusable.featurex;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_ABOUT;
import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_IMPORT;
import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_LOGGED_IN;
import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_LOGGED_OUT;
import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_LOGGING_IN;
import static com.lanvino.common.uireusable.featurex.ILoginPage.STATE_NONE;

/**
 * SOURCE retention lets lint flag other ints at build time, but the annotation is not kept at
 * runtime, so nothing rejects them there.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({STATE_NONE, STATE_LOGGED_OUT, STATE_LOGGING_IN, STATE_LOGGED_IN, STATE_ABOUT, STATE_IMPORT})
public @interface LoginState {
}
