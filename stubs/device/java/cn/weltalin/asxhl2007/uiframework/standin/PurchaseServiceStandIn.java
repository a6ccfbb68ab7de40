package cn.weltalin.asxhl2007.uiframework.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.meizu.common.IAppProduct;
import com.meizu.common.IProductResponse;
import com.meizu.interfaces.IMStorePurchaseService;
import com.meizu.interfaces.IMStorePurchaseServiceCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the Meizu store's purchase service (a store's billing service can't be had here).
 * It lists the products the host put in its catalogue and takes orders, but takes no payment:
 * every order is answered unpaid (transactionFail) to the buyer's listeners.
 */
public class PurchaseServiceStandIn extends Service {
	public static final int ERROR_NOT_PAID = 1;
	private final Map<String, IAppProduct> catalogue = new LinkedHashMap<>();
	private final Map<String, List<IMStorePurchaseServiceCallback>> listeners = new LinkedHashMap<>();
	private final Set<String> orders = new HashSet<>();
	private int lastOrder;

	public void addProduct(IAppProduct product) {
		catalogue.put(product.getProductId(), product);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IMStorePurchaseService.Stub() {
			public void addPurchaseListener(String packageName, IMStorePurchaseServiceCallback callback) {
				listeners.computeIfAbsent(packageName, p -> new ArrayList<>()).add(callback);
			}

			public void removePurchaseListener(String packageName, IMStorePurchaseServiceCallback callback) {
				listeners.getOrDefault(packageName, new ArrayList<>()).remove(callback);
			}

			public IProductResponse getProducts(String[] productIds, String packageName) {
				List<IAppProduct> found = new ArrayList<>();
				for (String id : productIds) {
					if (catalogue.containsKey(id)) {
						found.add(catalogue.get(id));
					}
				}
				return found.isEmpty() ? null : new IProductResponse(found);
			}

			public void purchaseProduct(String productId, int count, String packageName) throws RemoteException {
				String orderNum = packageName + "-" + ++lastOrder;
				orders.add(orderNum);
				for (IMStorePurchaseServiceCallback callback : new ArrayList<>(listeners.getOrDefault(packageName,
						new ArrayList<>()))) {
					callback.transactionFail(ERROR_NOT_PAID, "not paid: this stand-in store takes no payment",
							packageName, productId, orderNum);
				}
			}

			public void removeBusiness(String orderNum) {
				orders.remove(orderNum);
			}
		};
	}
}
