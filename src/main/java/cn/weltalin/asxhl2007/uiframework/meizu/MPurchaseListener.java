package cn.weltalin.asxhl2007.uiframework.meizu;

/** Told by MPurchase how the purchase ended, when the user leaves its screen. */
public interface MPurchaseListener {
	void success();

	void fail();

	void cancel();
}
