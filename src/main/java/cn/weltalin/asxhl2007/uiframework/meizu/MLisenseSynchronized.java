/*
 * Runs a license check against the store's licensing service inside a full-screen, non-cancelable
 * dialog and reports the outcome to an MLisenseListener. Showing the dialog runs onCreate, which
 * binds the service, and the connection callback posts DoCheck to the UI handler. DoCheck queries
 * the license, verifies it with the public key and maps the result to a State. finish records that
 * State and reveals the OK button, and onClick passes the result to the listener, either on a user
 * tap or at once in synchronize mode.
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
import android.util.Log;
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

public class MLisenseSynchronized extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * Showing the dialog is what runs onCreate and starts the binding; with synchronize true the
	 * dialog is hidden straight away, so the check runs without visible UI and finish delivers the
	 * result by itself.
	 */
	public static void showMSLisensing(Context context,String publicKey,MLisenseListener listener,boolean synchronize){
		Dialog dialog = new MLisenseSynchronized(context,publicKey,listener,synchronize);
		try {
			dialog.show();
		} catch (Exception e) {
			Log.i("MLisense", e.getMessage());
		}
		if (synchronize)
			dialog.hide();
	}

	private String publicKey;
	private MLisenseListener listener;
	
	private Context context;
	private Handler handler;
	private boolean synchronize;
	
	protected MLisenseSynchronized(Context context, String publicKey,MLisenseListener listener,boolean synchronize) {
		super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		this.context = context;
		this.publicKey = publicKey;
		this.listener = listener;
		this.synchronize = synchronize;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it is tied to the thread running onCreate; the service callback posts
		// through it so DoCheck and the view updates in finish run on that thread.
		handler = new Handler();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		setContentView(getLayoutInflater().inflate(R.layout.layoyt, null),params);
		setCancelable(false);
		msg = (TextView)findViewById(R.id.msg);
		// Horizontal padding is one sixth of the display width on each side, e.g. 80 pixels on a
		// 480-pixel-wide display, with 32 pixels top and bottom.
		msg.setPadding(getWindow().getWindowManager().getDefaultDisplay().getWidth()/6, 32, getWindow().getWindowManager().getDefaultDisplay().getWidth()/6, 32);
		btnOK = (Button) findViewById(R.id.btn_ok);
		// Stays hidden until finish sets a State, so OK cannot be pressed while the check is still
		// pending.
		btnOK.setVisibility(View.INVISIBLE);
		btnOK.setOnClickListener(this);
		if (mLicensingService == null) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(ILicensingService.class.getName());
			serviceIntent.setPackage("com.meizu.mstore"); // the store app serving it; Android binds explicit intents only
			try {
				boolean retval = context.bindService(serviceIntent,
						mLicenseConnection, Context.BIND_AUTO_CREATE);
				// A false return means no callback will arrive, so the dialog finishes with
				// bindFail at once instead of waiting.
				if (!retval) {
					Log.i("MLisense", "绑定服务失败!");
					mLicensingService = null;
					finish(State.bindFail);
				}
			} catch (Exception e) {
				Log.i("MLisense", e.getMessage());
			}
		}
	}
	
	@Override
	public void dismiss() {
		// Unbinds only while a service reference is held; both bind-failure paths clear the
		// reference first, so they skip the unbind.
		if (mLicensingService != null) {
			try {
				context.unbindService(mLicenseConnection);
			} catch (Exception e) {
				Log.e("MLisense", e.getMessage());
			}
		}
		super.dismiss();
	}

	/**
	 * Each outcome of the check, carrying the text shown in msg and, for the failure states,
	 * passed to listener.failure.
	 */
	private enum State {
		bindFail("服务绑定失败"),
		successLite("验证成功，您使用的是试用版！"),
		successFull("验证成功，您使用的是正式版！谢谢支持！"),
		verificationFail("很遗憾！证书验证失败！"),
		noLicense("很遗憾！没有找到对应的证书！（请您从魅族商城下载此应用）"),
		invalidLisense("很遗憾！证书文件无效！");
		
		private String description;
		
		State(String description){
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
		
	}
	
	private ILicensingService mLicensingService = null;
	private ServiceConnection mLicenseConnection = new ServiceConnection() {
		// 服务连接后的调用程序
		public void onServiceDisconnected(ComponentName name) {
			Log.i("MLisense", "绑定服务失败!");
			mLicensingService = null;
			finish(State.bindFail);
		}

		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i("MLisense", "绑定服务成功!");
			mLicensingService = ILicensingService.Stub.asInterface(binder);
			// The binder callback hands the work to handler so the remote call and the UI changes
			// happen on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					bindSuccess();
				}
			});
		}
	};

	private void bindSuccess() {
		DoCheck();
	}

	private void DoCheck() {
		String packageName = context.getPackageName();
		LicenseResult result = null;
		try {
			result = mLicensingService.checkLicense(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
			finish(State.verificationFail);
			return;
		}
		// Only response code 1 goes on to the signature check against publicKey; after a passing
		// check, purchase type 1 maps to the full version and 0 to the trial, and anything else,
		// or a failed check, maps to verificationFail.
		if (result.getResponseCode() == 1) {
			boolean bSuccess = LicenseCheckHelper.checkResult(publicKey,
					result);
			if (bSuccess
					&& result.getPurchaseType() == 1) {
				String tipString = "license验证成功!当前为\"正式版本\".";
				ArrayList<SubProduct> products = result.getSubProducts();
				int num_buy = products.size();
				tipString += "\n其中包含子产品数为:" + String.valueOf(num_buy);
				Toast.makeText(context, tipString, 2000).show();
				finish(State.successFull);
			} else if (bSuccess
					&& result.getPurchaseType() == 0) {
				String tipString = "license验证成功!当前为\"试用版本\".";
				// The trial start date is kept for successLiteVersion; subProductCount is filled
				// only on this path.
				liteVersionCalendar = result.getStartDate();
				ArrayList<SubProduct> products = result.getSubProducts();
				subProductCount = products.size();
				tipString += "\n其中包含子产品数为:" + String.valueOf(subProductCount);
				Toast.makeText(context, tipString, 2000).show();
				finish(State.successLite);
			} else {
				Toast.makeText(context, "license验证不通过", 2000).show();
				finish(State.verificationFail);
			}
		} else {
			// -2 maps to noLicense; every other code besides 1 maps to invalidLisense.
			if (result.getResponseCode() == -2) {
				// 对应license不存在
				Toast.makeText(context, "无对应的license文件", 2000).show();
				finish(State.noLicense);
			} else {
				Toast.makeText(context, "license 文件无效", 2000).show();
				finish(State.invalidLisense);
			}
		}
	}
	
	private Calendar liteVersionCalendar;
	private int subProductCount;
	private TextView msg;
	private Button btnOK;
	private State state = State.bindFail;
	
	/**
	 * Common end of every check path: records the State for onClick and updates the message before
	 * the OK button is shown.
	 */
	private void finish(State state) {
		msg.setText(state.getDescription());
		this.state = state;
		btnOK.setVisibility(View.VISIBLE);
		// In synchronize mode the listener is reached at once by calling onClick with the OK
		// button instead of waiting for a tap.
		if (synchronize) {
			this.dismiss();
			onClick(btnOK);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnOK) {
			this.dismiss();
			// Each State has a case: the full version gets no argument, the trial gets its start
			// date and every failure gets its description text.
			switch (state) {
			case successFull:
				listener.successFullVersion();
				break;
			case successLite:
				listener.successLiteVersion(this.liteVersionCalendar);
				break;
			case bindFail:
			case invalidLisense:
			case noLicense:
			case verificationFail:
				listener.failure(state.getDescription());
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and setCancelable(false) blocks cancelling, so the user leaves the
		// dialog through OK, which reports to the listener.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
