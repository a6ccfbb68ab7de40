package cn.weltalin.asxhl2007.uiframework.gfanpay;

/** Told by GfanPay how the payment ended. */
public interface GfanPayListener {
	/** Paid; told when the user leaves the result screen. */
	void successful();

	/** Not paid; told when the user leaves the result screen. */
	void failure();

	/** The user left the pay screen with Back. */
	void canceled();
}
