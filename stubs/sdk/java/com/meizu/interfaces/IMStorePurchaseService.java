package com.meizu.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.meizu.common.IProductResponse;

/**
 * STAND-IN for the Meizu store's purchase service interface (the SDK can't be had). The service
 * itself lives in the store; its Stub serves callers in the same process only.
 */
public interface IMStorePurchaseService extends IInterface {
	void addPurchaseListener(String packageName, IMStorePurchaseServiceCallback callback) throws RemoteException;

	void removePurchaseListener(String packageName, IMStorePurchaseServiceCallback callback) throws RemoteException;

	IProductResponse getProducts(String[] productIds, String packageName) throws RemoteException;

	/** Orders productId; the answer comes to the package's listeners, with an order number. */
	void purchaseProduct(String productId, int count, String packageName) throws RemoteException;

	/** Forgets a finished order. */
	void removeBusiness(String orderNum) throws RemoteException;

	abstract class Stub extends Binder implements IMStorePurchaseService {
		public Stub() {
			attachInterface(this, IMStorePurchaseService.class.getName());
		}

		public static IMStorePurchaseService asInterface(IBinder binder) {
			return (IMStorePurchaseService) binder.queryLocalInterface(IMStorePurchaseService.class.getName());
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
