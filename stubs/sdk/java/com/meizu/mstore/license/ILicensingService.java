package com.meizu.mstore.license;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN for the Meizu store's licence service interface (the SDK can't be had). The service
 * itself lives in the store; its Stub serves callers in the same process only.
 */
public interface ILicensingService extends IInterface {
	LicenseResult checkLicense(String packageName) throws RemoteException;

	abstract class Stub extends Binder implements ILicensingService {
		public Stub() {
			attachInterface(this, ILicensingService.class.getName());
		}

		public static ILicensingService asInterface(IBinder binder) {
			return (ILicensingService) binder.queryLocalInterface(ILicensingService.class.getName());
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
