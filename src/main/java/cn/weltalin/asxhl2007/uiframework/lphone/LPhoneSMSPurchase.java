/*
 * An Activity that only forwards `onCreate` to its superclass and sets no content.
 */
package cn.weltalin.asxhl2007.uiframework.lphone;

import android.app.Activity;
import android.os.Bundle;

public class LPhoneSMSPurchase extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
