/*
 * Runs one store purchase as a dialog-style activity. A caller starts it through the static
 * launcher, which passes the product id and message as extras and keeps the listener in a static
 * field. onCreate binds the remote purchase service and shows the message. The first OK press
 * loads product details on a background thread, and the next OK press places the order. The
 * service callback and the loader thread hand their results to mHandler, which updates the screen
 * and the state field on the UI thread. The state field decides what each button does, and the
 * final OK or Cancel reports to the listener and closes the dialog, while the static mbRunning
 * flag makes a second instance show only a notice while one is open.
 */
package cn.weltalin.asxhl2007.uiframework.meizu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.weltalin.asxhl2007.uiframework.R;

import com.meizu.common.IAppProduct;
import com.meizu.common.IProductResponse;
import com.meizu.interfaces.IMStorePurchaseService;
import com.meizu.interfaces.IMStorePurchaseServiceCallback;

public class MPurchase extends Activity { 
    /**
     * Dialog steps that tell the button handlers what to do next: ShowMsg at start, then Purchase
     * once product details are shown, then Success or Failure once the service answers.
     */
    private enum PurchaseState {
        Success,
        Failure,
    	GetInfo,
        Purchase,
        ShowMsg
    };
    private static final String KEY_PROCUCT_ID = "productId";
    private static final String KEY_PURCHASE_MESSAGE = "purchaseMessage";
    /**
     * Result code that transactionSuccess may receive; it selects the already-bought message
     * instead of the success one.
     */
    private static final int RESULT_CODE_RESTORED = -2;
    private PurchaseState state = PurchaseState.ShowMsg;
	private String productId;
	private String purchaseMessage;
	/**
	 * Static so the launcher can set it before the activity exists; each launch overwrites it, and
	 * the OK and Cancel handlers call it directly, so a non-null listener must be passed to
	 * showMPurchaseDialog.
	 */
	private static MPurchaseListener listener;
	//是否已有一项收费正在进行，防止重复打开
	private static boolean mbRunning = false;
	private TextView messageView;
	private Button btnOk;
	private Button btnCancel;
	private View mProgress;
	private TextView progressMsg;
	
    private IAppProduct product;
    /**
     * Set in onCreate from the application package and sent with every service call to identify
     * this app.
     */
    static private String PACKAGE_NAME;
    //绑定的支付服务
    private IMStorePurchaseService mPurchaseService = null;
    //异步调用回调客户端接口
    private IMStorePurchaseServiceCallback mPurchaseCallback = new IMStorePurchaseServiceCallback.Stub() {
    	@Override
		public void transactionFail(int errorCode, String errorMsg,
				String packageName, String productIdentify, String orderNum)
				throws RemoteException {
			sendMessage(MSG_PURCHASE_FAIL, errorMsg);
			
			//成功或失败后释放对象
			mPurchaseService.removeBusiness(orderNum);
		}

		@Override
		public void transactionSuccess(int result, String license, String packageName,
				String productIdentify, String orderNum) throws RemoteException {

			// Example: result -2 posts MSG_PURCHASE_RESTORE and any other result posts
			// MSG_PURCHASE_SUCCESS, with the license as msg.obj in both cases.
			if (result == MPurchase.RESULT_CODE_RESTORED) {
	            sendMessage(MSG_PURCHASE_RESTORE, license);
			} else {
	            sendMessage(MSG_PURCHASE_SUCCESS, license);
			}
			
			//成功或失败后释放对象
	        mPurchaseService.removeBusiness(orderNum);
		}
    };
    
    
    private ServiceConnection mPurchaseConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mPurchaseService = null;
        }
        
        // Registers the callback as soon as the bind completes so purchase results reach this
        // activity; onDestroy removes the same pair.
        public void onServiceConnected(ComponentName name, IBinder service) {
        	mPurchaseService = IMStorePurchaseService.Stub.asInterface(service);
            try {
				mPurchaseService.addPurchaseListener(PACKAGE_NAME, mPurchaseCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			};
        }
    };
	
    /**
     * The activity reads the two extras in onCreate, while the listener travels through the static
     * field because it is not put in the Intent.
     */
    public static void showMPurchaseDialog(Context context, String productId, String purchaseMessage, MPurchaseListener listener){
    	Intent intent = new Intent(context, MPurchase.class);
    	intent.putExtra(KEY_PROCUCT_ID, productId);
    	intent.putExtra(KEY_PURCHASE_MESSAGE, purchaseMessage);
    	MPurchase.listener = listener;
    	context.startActivity(intent);
    }

    //将异步结果交给界面线程处理
	private static final int MSG_GET_PRODUCT_FINISH = 1;
	private static final int MSG_PURCHASE_RESTORE = 2;
	private static final int MSG_PURCHASE_SUCCESS = 5;
	private static final int MSG_PURCHASE_FAIL = 6;
	private static final int MSG_GET_PRODUCT_ERROR = -1;
    /**
     * Takes a Message from mHandler's pool and posts it, so code on any thread can hand its result
     * to the thread that created mHandler.
     */
    private void sendMessage(int what,Object obj){
    	Message msg = mHandler.obtainMessage(what, obj);
    	mHandler.sendMessage(msg);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Drops results that arrive after onDestroy has cleared the flag.
        	if(!mbRunning)
        		return;
        	
        	//根据回调结果更新界面状态
            switch (msg.what) {
            	case MSG_GET_PRODUCT_FINISH: 
            		// getProduct asks for a single product id, so the first entry of the response
            		// is taken as that product.
            		IProductResponse res = (IProductResponse)msg.obj;  
					product = (IAppProduct) res.getProductsArray().get(0);
		            // Moving to Purchase makes the next OK place the order and lets Cancel close
		            // the dialog.
		            state = PurchaseState.Purchase;
		            messageView.setText("　　您即将购买的产品："
		            		  	+ "\n\n名称：" + product.getProductName()
		            		  	+ "\nID：" + product.getProductId()
		            		  	+ "\n价格：" + product.getProductPrice()
		            		  	+ "\n描述：" + product.getProductDecription()
		            		  	+ "\n\n如果要购买请点【确认】，放弃后买请点【取消】！"
		            		 );
		            mProgress.setVisibility(View.INVISIBLE);
		            btnOk.setVisibility(View.VISIBLE);
		            btnCancel.setVisibility(View.VISIBLE);
		            
		            break;
            	
			    case MSG_PURCHASE_RESTORE:
			    	mProgress.setVisibility(View.INVISIBLE);
			    	
            		Toast.makeText(MPurchase.this, "重复购买,license为:"+msg.obj.toString(),  Toast.LENGTH_SHORT).show(); 
		        	// A restored purchase counts as success, so the next OK calls
		        	// listener.success().
		        	state = PurchaseState.Success;
		        	
		        	mProgress.setVisibility(View.INVISIBLE);
		        	btnOk.setVisibility(View.VISIBLE);
		        	// After a result Cancel is hidden, so OK is the only button left to close the
		        	// dialog.
		        	btnCancel.setVisibility(View.GONE);
		            messageView.setText("已购买过此产品，不再重复计费，点击【确认】返回游戏。");
		            
		            break;
		            
            	case MSG_PURCHASE_SUCCESS:
            		mProgress.setVisibility(View.INVISIBLE);
			        Toast.makeText(MPurchase.this, "购买成功,license为:"+msg.obj.toString(),  Toast.LENGTH_SHORT).show(); 
		        	state = PurchaseState.Success;
		        	
		        	mProgress.setVisibility(View.INVISIBLE);
		        	btnOk.setVisibility(View.VISIBLE);
		        	btnCancel.setVisibility(View.GONE);
		            messageView.setText("后买产品成功，点击【确认】返回游戏。");
		            
		            break;
		        
            	case MSG_PURCHASE_FAIL:
            		mProgress.setVisibility(View.INVISIBLE);
			    	
            		Toast.makeText(MPurchase.this, "购买失败:"+msg.obj.toString(),  Toast.LENGTH_SHORT).show(); 
		        	// Failure makes the next OK call listener.fail() and finish.
		        	state = PurchaseState.Failure;
		        	
		        	mProgress.setVisibility(View.INVISIBLE);
		        	btnOk.setVisibility(View.VISIBLE);
		        	btnCancel.setVisibility(View.GONE);
		            messageView.setText("购买失败，请确认网络是否可用！点击确认返回游戏。");
		            
		            break;
            	
            	case MSG_GET_PRODUCT_ERROR:
            		mProgress.setVisibility(View.INVISIBLE);
            		Toast.makeText(MPurchase.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
            		// The state is left unchanged here, unlike the result cases above.
            		btnOk.setVisibility(View.INVISIBLE);
        			btnCancel.setVisibility(View.INVISIBLE);
            		messageView.setText("获取产品信息出错！请检查网络是否可用！点击【确认】返回游戏。");
            		break;
            	
            	default:
            		;
            }
            super.handleMessage(msg);
        }
    };

	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// OK advances the flow according to state, while Cancel acts only in Purchase, the one
			// state in which it is made visible.
			if(v == btnOk) {
	            switch (state) {
		            case Purchase:
		            	//显示过程
		            	mProgress.setVisibility(View.VISIBLE);
		            	progressMsg.setText("正在下订单，请稍候……");
		            	//显示过程中不允许重复点下订单
		            	btnOk.setVisibility(View.INVISIBLE);
		        		btnCancel.setVisibility(View.INVISIBLE);
		        		
		                try {
		                	// The outcome arrives later through mPurchaseCallback; a
		                	// RemoteException here is turned into the same fail message so the
		                	// screen still reaches Failure.
		                	mPurchaseService.purchaseProduct(productId, 1, PACKAGE_NAME);
		                } catch (RemoteException e) {
		                	Log.e("Meizu", e.getMessage());
		                	sendMessage(MSG_PURCHASE_FAIL, "下订单失败！");
		                }
		                break;
		                
		            case Success: 
		            	listener.success();
		                finish();
			        	break; 
			            
		            case Failure: 
		            	listener.fail();
		                finish();
		            	break; 
		            	
		            case ShowMsg:
		            	btnOk.setVisibility(View.INVISIBLE);
        				btnCancel.setVisibility(View.INVISIBLE);
        				
		            	mProgress.setVisibility(View.VISIBLE);
		            	progressMsg.setText("正在加载产品信息，请稍候……");
		            	
		            	// The remote lookup runs on a background thread, so it does not block the
		            	// UI, and its answer comes back as a Handler message.
		            	getProduct();

			        	break; 
		            default:
		            	;
	        	} 
			} else if(v == btnCancel) {
	            switch (state) {
		            case Purchase:
		                listener.cancel();
		    	        finish();
		            	break;
		    	        
		            default:
	            		;
	        	} 
			}
		}
	};
	
    private void getProduct() {
        // Starts a new thread on each call; the buttons are hidden before this is called, so a
        // second press cannot start another lookup while one runs.
        new Thread(new Runnable() {

            @Override
            public void run() {
            	//1秒延迟
            	try {
					// The one-second wait gives the service bind started in onCreate time to
					// complete before mPurchaseService is checked.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
            	try {
            		// A null service means the bind has not connected yet or was lost, and this is
            		// reported as a bind error.
            		if(mPurchaseService == null) {
            			sendMessage(MSG_GET_PRODUCT_ERROR, "绑定服务失败!");
            		} else {
		                IProductResponse res = mPurchaseService.getProducts(new String[] {productId}, PACKAGE_NAME);
		                if(res == null) {
		                	sendMessage(MSG_GET_PRODUCT_ERROR, "获取产品列表失败!");
		                } else {
		                	sendMessage(MSG_GET_PRODUCT_FINISH, res);
		                }
            		}
                } catch (RemoteException e) {
                    e.printStackTrace();
                    sendMessage(MSG_GET_PRODUCT_ERROR, "获取产品列表失败!");
                }
            }

        }).start();
    }    
    
    /**
     * mbRunning is static and shared by every instance. While it is set, a new instance shows only
     * a notice whose button finishes it; otherwise the instance claims the flag and builds the
     * purchase screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(mbRunning) {
        	//创建提醒对话框
        	AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        	exitDialog.setMessage("另一项收费未结束，请稍候再试！");
        	exitDialog.setButton("确定",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
        	exitDialog.show();
        } else {
        	mbRunning = true;
        	setContentView(R.layout.mpurchase_dialog);
            productId =  getIntent().getStringExtra(KEY_PROCUCT_ID);
            purchaseMessage =  getIntent().getStringExtra(KEY_PURCHASE_MESSAGE);
            
            // Set before the bind, so onServiceConnected, which runs later, can register the
            // callback under this name.
            PACKAGE_NAME = this.getApplication().getPackageName();
            
            if(mPurchaseService == null) {
	            Intent intent = new Intent();
	            intent.setAction(IMStorePurchaseService.class.getName());
	            intent.setPackage("com.meizu.mstore"); // the store app serving it; Android binds explicit intents only
	            bindService(intent, mPurchaseConnection, Context.BIND_AUTO_CREATE);
            }
            
            messageView = (TextView) findViewById(R.id.message_text_view);
            messageView.setText(purchaseMessage);
            mProgress =  findViewById(R.id.progress_bar);
            progressMsg = (TextView) findViewById(R.id.progress_msg);
            btnOk = (Button) findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(ocl);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(ocl);
            // Only OK shows at the start, so the first step is always loading the product
            // information.
            btnCancel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the flag so a later launch can proceed, and only when the service is connected
     * removes the callback before unbinding.
     */
    public void onDestroy(){
		super.onDestroy();
		mbRunning = false;

		if(mPurchaseService != null) {
            try {
            	mPurchaseService.removePurchaseListener(PACKAGE_NAME, mPurchaseCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
			unbindService(mPurchaseConnection);
		}
    }
}
