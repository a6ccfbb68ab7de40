/*
 * Callbacks for license results: full version, trial with its start date, or failure with a
 * message.
 */
package cn.weltalin.asxhl2007.uiframework.meizu;

import java.util.Calendar;

public interface MLisenseListener {
	public void successFullVersion();

	public void successLiteVersion(Calendar startTime);

	public void failure(String str);

	public void cancel();
}
