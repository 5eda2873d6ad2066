/*
 * Declares two no-argument methods, maxFragment and minFragment, for implementers.
 */
package com.sytarex.android.online;

public interface IScaleFragment {
	public void maxFragment();
	public void minFragment();
}
