package com.gfan.sdk.payment;

import java.io.Serializable;

/**
 * STAND-IN for the Gfan payment SDK's order (the SDK can't be had): what GfanPay hands to
 * PaymentsActivity under the extra "com.mappn.sdk.paymentinfo".
 */
public class PaymentInfo implements Serializable {
	final String payname;
	final String paydesc;
	final int money;
	final String paytype;

	public PaymentInfo(String payname, String paydesc, int money, String paytype) {
		this.payname = payname;
		this.paydesc = paydesc;
		this.money = money;
		this.paytype = paytype;
	}
}
