package com.meizu.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** STAND-IN for the Meizu purchase SDK's answer callback (the SDK can't be had). */
public interface IMStorePurchaseServiceCallback extends IInterface {
	void transactionFail(int errorCode, String errorMsg, String packageName, String productIdentify,
			String orderNum) throws RemoteException;

	void transactionSuccess(int result, String license, String packageName, String productIdentify,
			String orderNum) throws RemoteException;

	abstract class Stub extends Binder implements IMStorePurchaseServiceCallback {
		public IBinder asBinder() {
			return this;
		}
	}
}
