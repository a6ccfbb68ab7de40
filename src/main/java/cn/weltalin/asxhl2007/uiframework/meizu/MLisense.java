/*
 * A full-screen, non-cancelable dialog that checks the app's license. `onCreate` binds the
 * licensing service, and `onServiceConnected` posts `DoCheck` to the UI thread through `handler`.
 * `DoCheck` asks the service to check this package and verifies the signed result with
 * `publicKey`. It maps the outcome to a `State`, whose text `finish` shows before revealing the OK
 * button. Pressing OK dismisses the dialog, unbinding the service, and then reports the result to
 * the `MLisenseListener`.
 */
package cn.weltalin.asxhl2007.uiframework.meizu;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.weltalin.asxhl2007.uiframework.R;

import com.meizu.mstore.license.ILicensingService;
import com.meizu.mstore.license.LicenseCheckHelper;
import com.meizu.mstore.license.LicenseResult;
import com.meizu.mstore.license.SubProduct;

import java.util.ArrayList;
import java.util.Calendar;

public class MLisense extends Dialog implements View.OnClickListener {

	public static void showMSLisensing(Context context, String publicKey,
			MLisenseListener listener) {
		new MLisense(context, publicKey, listener).show();
	}

	/**
	 * Protected, so callers go through `showMSLisensing`, which also shows the dialog.
	 */
	protected MLisense(Context context, String publicKey,
			MLisenseListener listener) {
		super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		this.context = context;
		this.publicKey = publicKey;
		this.listener = listener;
	}

	/**
	 * Created in `onCreate` on the UI thread, so the service callback can post work back to that
	 * thread.
	 */
	private Handler handler;

	private String publicKey;
	private TextView msg;
	private Button btnOK;

	/**
	 * `finish` sets this before the OK button becomes visible, so `onClick` reads the outcome of
	 * the last check.
	 */
	private State state = State.bindFail;

	/**
	 * Each constant carries the text shown in `msg` and, for failures, passed to
	 * `listener.failure`.
	 */
	private enum State {
		bindFail("服务绑定失败"),
		successLite("验证成功，您使用的是试用版！"),
		successFull("验证成功，您使用的是正式版！谢谢支持！"),
		verificationFail("很遗憾！证书验证失败！"),
		noLicense("很遗憾！没有找到对应的证书！（请您从魅族商城下载此应用）"),
		invalidLisense("很遗憾！证书文件无效！");
		
		private String description;
		
		State(String des){
			this.description = des;
		}
		
		public String getDescription(){
			return description;
		}
	}
	
	private int subProductCount;
	/**
	 * Start date taken from a trial result and handed to `successLiteVersion`; no other path sets
	 * it.
	 */
	private Calendar liteVersionCalendar;

	private ILicensingService mLicensingService = null;
	private ServiceConnection mLicenseConnection = new ServiceConnection() {

		// A lost connection clears the service and shows the bind-failure state.
		public void onServiceDisconnected(ComponentName name) {
			mLicensingService = null;
			finish(State.bindFail);
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mLicensingService = ILicensingService.Stub.asInterface(service);
			Toast.makeText(context, "绑定服务成功!", 2000).show();
			handler.post(new Runnable() {
				public void run() {
					bindSuccess();
				}
			});
		}
	};
	private Context context;
	private MLisenseListener listener;

	private void bindSuccess() {
		DoCheck();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		ViewGroup.LayoutParams pm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The inflated layout must contain views with the ids `description` and `btn_ok`.
		setContentView(getLayoutInflater().inflate(R.layout.layoyt, null), pm);
		// With back consumed in `onKeyDown`, the OK button is the only way to close the dialog.
		setCancelable(false);
		msg = (TextView) findViewById(R.id.description);
		// Horizontal padding is a sixth of the display width on each side, e.g. 120 px on a 720 px
		// display.
		msg.setPadding(getWindow().getWindowManager().getDefaultDisplay()
				.getWidth() / 6, 32, getWindow().getWindowManager()
				.getDefaultDisplay().getWidth() / 6, 32);
		btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setVisibility(View.INVISIBLE);
		btnOK.setOnClickListener(this);

		if (mLicensingService == null) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(ILicensingService.class.getName());
			serviceIntent.setPackage("com.meizu.mstore"); // the store app serving it; Android binds explicit intents only
			context.bindService(serviceIntent, mLicenseConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			Toast.makeText(context, "服务已经绑定!", 2000).show();
		}
	}

	/**
	 * Unbinds only while connected; if the service never connected, no unbind is attempted.
	 */
	public void dismiss() {
		if (mLicensingService != null) {
			context.unbindService(mLicenseConnection);
		}
		super.dismiss();
	}

	/**
	 * Response code 1 with a valid signature yields full (purchase type 1) or trial (type 0). Code
	 * 1 otherwise yields verificationFail, code -2 yields noLicense, and any other code yields
	 * invalidLisense.
	 */
	private void DoCheck() {
		String packageName = context.getPackageName();
		LicenseResult result;
		try {
			result = mLicensingService.checkLicense(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
			finish(State.verificationFail);
			return;
		}
		if (result.getResponseCode() == 1) {
			// Verifies the result against `publicKey`; a false result lands in the
			// verificationFail branch whatever the purchase type.
			boolean bSuccess = LicenseCheckHelper.checkResult(publicKey,
					result);
			if (bSuccess && result.getPurchaseType() == 1) {// 正式版本
				String str = "license验证成功!当前为\"正式版本\".";
				ArrayList<SubProduct> list = result.getSubProducts();
				int subProductCount = list.size();
				str += "\n其中包含子产品数为:" + String.valueOf(subProductCount);

				Toast.makeText(context, str, 2000).show();
				finish(State.successFull);
			}

			else if (bSuccess
					&& result.getPurchaseType() == 0) { // 试用版本
				String str = "license验证成功!当前为\"试用版本\".";
				liteVersionCalendar = result.getStartDate();
				ArrayList<SubProduct> list = result.getSubProducts();
				subProductCount = list.size();
				str += "\n其中包含子产品数为:" + String.valueOf(subProductCount);
				Toast.makeText(context, str, 2000).show();

				finish(State.successLite);
			} else {
				Toast.makeText(context, "license验证不通过", 2000).show();
				finish(State.verificationFail);
			}
		} else if (result.getResponseCode() == -2) {
			Toast.makeText(context, "无对应的license文件", 2000).show();
			finish(State.noLicense);
		} else {
			Toast.makeText(context, "license 文件无效", 2000).show();
			finish(State.invalidLisense);
		}
	}

	/**
	 * Runs on the UI thread because it updates views.
	 */
	private void finish(State s) {
		msg.setText(s.getDescription());
		state = s;
		btnOK.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		if (v == btnOK) {
			// The dialog is dismissed before the callback, so the service is unbound before the
			// listener runs.
			dismiss();
			switch(state){
			// All four failure states share one callback and pass their description.
			case bindFail:
			case verificationFail:
			case noLicense:
			case invalidLisense:
				listener.failure(state.getDescription());
				break;
			case successLite:
				listener.successLiteVersion(liteVersionCalendar);
				break;
			case successFull:
				listener.successFullVersion();
				break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back keeps the dialog open until the user presses OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
