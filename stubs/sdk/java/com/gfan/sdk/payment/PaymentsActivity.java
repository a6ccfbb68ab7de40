package com.gfan.sdk.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the Gfan payment SDK's payment screen (the SDK and its billing service can't be
 * had). It shows the order and takes no payment: it always answers unpaid (RESULT_CANCELED).
 */
public class PaymentsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PaymentInfo info = (PaymentInfo) getIntent().getSerializableExtra("com.mappn.sdk.paymentinfo");
		TextView order = new TextView(this);
		order.setText("Gfan payment (stand-in)\n\n" + info.payname + "\n" + info.paydesc + "\n" + info.money
				+ " (" + info.paytype + ")\n\nNo payment can be made here.");
		Button back = new Button(this);
		back.setText("Back");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setPadding(32, 32, 32, 32);
		screen.addView(order);
		screen.addView(back);
		setResult(RESULT_CANCELED);
		setContentView(screen);
	}
}
