package cn.weltalin.asxhl2007.uiframework.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meizu.mstore.license.ILicensingService;
import com.meizu.mstore.license.LicenseResult;
import com.meizu.mstore.license.SubProduct;

import java.util.ArrayList;

/**
 * STAND-IN for the Meizu store's licence service (a store's service can't be had here). It holds
 * no licence for any package, so it always refuses: response code -2, nothing signed.
 */
public class LicensingServiceStandIn extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new ILicensingService.Stub() {
			public LicenseResult checkLicense(String packageName) {
				return new LicenseResult(-2, 0, null, new ArrayList<SubProduct>(), null, null);
			}
		};
	}
}
