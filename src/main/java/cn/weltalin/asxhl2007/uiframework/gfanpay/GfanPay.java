/*
 * Runs a payment through the Gfan payment SDK. startGfanPay stores the order details in the static
 * PayInfo holder and starts this activity. onCreate copies those details, and the OK button
 * launches PaymentsActivity with a PaymentInfo extra. On the result screen, OK reports success or
 * failure to the stored listener and finishes, while Back before success reports cancellation.
 * Because PayInfo is static, a second startGfanPay before onCreate runs replaces the first call's
 * details.
 */
package cn.weltalin.asxhl2007.uiframework.gfanpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.R;

import com.gfan.sdk.payment.PaymentInfo;
import com.gfan.sdk.payment.PaymentsActivity;

public class GfanPay extends Activity{
	private String payname;
	private String paydesc;
	private int money;
	private String paytype;
	private GfanPayListener listener;
	private boolean successful=false;
	private int requestCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		payname=PayInfo.payname;
		paydesc=PayInfo.paydesc;
		money=PayInfo.money;
		paytype=PayInfo.paytype;
		listener=PayInfo.listener;
		// This copies the code set by the latest startGfanPay, so onActivityResult ignores results
		// carrying any other code.
		requestCode=PayInfo.requestCode;
		
		this.setContentView(R.layout.mpurchase);
		Button okBtn=(Button)findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GfanPay.this,PaymentsActivity.class);
				PaymentInfo info = new PaymentInfo(payname,paydesc,money,paytype);
				intent.putExtra("com.mappn.sdk.paymentinfo", info);
				startActivityForResult(intent, requestCode);			
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==this.requestCode){
			if(Activity.RESULT_OK==resultCode){
				String number=data.getStringExtra("number");
				data.getStringExtra("orderId");
				setContentView(R.layout.of_native_loader);
				TextView message=(TextView)findViewById(R.id.wheelloadingtext);
				// The payment number from the result replaces the #number# placeholder in the
				// success text.
				message.setText(getString(R.string.gfan_successful).replace("#number#", number));
				message.setTextSize(16);
				Button okBtn=(Button)findViewById(R.id.btn_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listener.successful();
						GfanPay.this.finish();
					}
				});
				// After success, onKeyDown swallows every key, so the user can leave only through
				// OK, which calls successful().
				successful=true;
			}else{
				// Any result other than RESULT_OK, including a cancel, leads to the failure
				// screen.
				setContentView(R.layout.of_achievement_notification);
				TextView message=(TextView)findViewById(R.id.wheelloadingtext);
				message.setTextSize(16);
				Button okBtn=(Button)findViewById(R.id.btn_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listener.failure();
						GfanPay.this.finish();
					}
				});
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!successful){
			if(keyCode==KeyEvent.KEYCODE_BACK){
				// canceled() is reported only before success, and the key event still goes on to
				// the default handling afterwards.
				listener.canceled();
				GfanPay.this.finish();
			}
			return super.onKeyDown(keyCode, event);
		}else{
			return true;
		}
	}
	public static void startGfanPay(Context context,String payname,String paydesc,int money,String paytype,GfanPayListener listener) {
		PayInfo.payname=payname;
		PayInfo.paydesc=paydesc;
		PayInfo.money=money;
		PayInfo.paytype=paytype;
		PayInfo.listener=listener;
		// The counter starts at 65535, so the first payment uses request code 65536 and each later
		// call uses one more.
		PayInfo.requestCode++;
		Intent intent = new Intent(context,GfanPay.class);
		context.startActivity(intent);
	}
	public static void startGfanPay(Context context,String payname,String paydesc,int money,GfanPayListener listener) {
		// This uses "overage" as the payment type.
		startGfanPay(context,payname,paydesc,money,"overage",listener);
	}
	
	/**
	 * Carries the arguments from startGfanPay to onCreate, because the launching Intent carries no
	 * extras.
	 */
	static class PayInfo{
		static int requestCode=65535;
		static String payname;
		static String paydesc;
		static int money;
		static String paytype;
		static GfanPayListener listener;
	}
}
