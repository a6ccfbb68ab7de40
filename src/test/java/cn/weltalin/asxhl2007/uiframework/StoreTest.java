/*
 * Robolectric tests of the payment, licence, purchase, installer and SMS purchase screens. Host
 * drives them by tapping buttons by their label and answering activity results. Listener callbacks
 * are written into told as strings, and each test compares the full list in order. Licence and
 * purchase services are answered in process through Host.serve and Host.bind, and the installer
 * tests fetch files from a DownloadServer over a temporary folder.
 */
package cn.weltalin.asxhl2007.uiframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.example.Host;
import cn.weltalin.asxhl2007.uiframework.gfanpay.GfanPay;
import cn.weltalin.asxhl2007.uiframework.gfanpay.GfanPayListener;
import cn.weltalin.asxhl2007.uiframework.installer.Installer;
import cn.weltalin.asxhl2007.uiframework.lphone.LPhoneSMSPurchase;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisense;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisenseListener;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisenseSynchronized;
import cn.weltalin.asxhl2007.uiframework.meizu.MPurchase;
import cn.weltalin.asxhl2007.uiframework.meizu.MPurchaseListener;
import cn.weltalin.asxhl2007.uiframework.standin.DownloadServer;
import cn.weltalin.asxhl2007.uiframework.standin.LicensingServiceStandIn;
import cn.weltalin.asxhl2007.uiframework.standin.PurchaseServiceStandIn;
import com.meizu.common.IAppProduct;
import com.meizu.mstore.license.ILicensingService;
import com.meizu.mstore.license.LicenseResult;
import com.meizu.mstore.license.SubProduct;
import com.talvatra.puzzle.VersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Each test gets a new folder, which JUnit deletes afterwards, so files served in one
	 * installer test do not reach the other.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<String> told = new ArrayList<>();
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	private final GfanPayListener gfan = new GfanPayListener() {
		public void successful() {
			told.add("successful");
		}

		public void failure() {
			told.add("failure");
		}

		public void canceled() {
			told.add("canceled");
		}
	};

	/**
	 * failure logs the message text itself, so the licence tests compare the exact text that the
	 * screens pass to it.
	 */
	private final MLisenseListener licence = new MLisenseListener() {
		public void successFullVersion() {
			told.add("full");
		}

		public void successLiteVersion(Calendar startTime) {
			told.add("lite");
		}

		public void failure(String str) {
			told.add(str);
		}

		public void cancel() {
			told.add("cancel");
		}
	};

	@Test
	public void gfanPayGoesToThePaymentWhichAnswersUnpaid() {
		// This overload takes one more argument. The first confirm opens the payment screen; Back
		// there returns without a paid result, which returnResult passes back to the pay screen,
		// and the second confirm reports failure.
		GfanPay.startGfanPay(host, "Full game", "All levels", 6, "alipay", gfan);
		Activity pay = Host.startNext().get();
		Host.tap(pay, "确定");
		Activity payment = Host.startNext().get();
		Host.tap(payment, "Back");
		Host.returnResult(pay, payment);
		Host.tap(pay, "确定");
		assertEquals(List.of("failure"), told);
	}

	@Test
	public void gfanPayShowsTheOrderNumberWhenPaidAndTellsCancelOnBack() {
		GfanPay.startGfanPay(host, "Full game", "All levels", 6, gfan);
		Activity pay = Host.startNext().get();
		Host.tap(pay, "确定");
		// The payment Intent is taken from the application's queue of started activities and
		// answered with RESULT_OK and a number extra. The pay screen must then show that number,
		// A-17, in its text view.
		Intent payment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(pay).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("number", "A-17"));
		assertEquals("付款成功！订单号：A-17", ((TextView) pay.findViewById(R.id.wheelloadingtext)).getText().toString());
		Host.tap(pay, "确定");

		GfanPay.startGfanPay(host, "Full game", "All levels", 6, gfan);
		// A second payment left with Back reports canceled, after the successful report from the
		// first.
		Host.back(Host.startNext().get());
		assertEquals(List.of("successful", "canceled"), told);
	}

	@Test
	public void licenceCheckRefusesWhenTheStoreHasNoLicence() {
		// The licensing service is registered with no licence for this app, so confirming the
		// dialog must report that no licence was found.
		Host.serve(LicensingServiceStandIn.class);
		MLisense.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, licence);
		Host.idle(0);
		Host.tap(host, "确定");
		assertEquals(List.of("很遗憾！没有找到对应的证书！（请您从魅族商城下载此应用）"), told);
	}

	@Test
	public void synchronizedLicenceCheckRefusesAnUnsignedLicenceAtOnce() {
		// The bound service returns one fixed LicenseResult for whatever package asks. The
		// synchronized check must report a verification failure after one idle, with no dialog to
		// confirm.
		Host.bind(new ILicensingService.Stub() {
			public LicenseResult checkLicense(String packageName) {
				return new LicenseResult(1, 1, null, new ArrayList<SubProduct>(), packageName, "");
			}
		});
		MLisenseSynchronized.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, licence, true);
		Host.idle(0);
		assertEquals(List.of("很遗憾！证书验证失败！"), told);
	}

	@Test
	public void purchaseListsTheProductAndTheStoreAnswersUnpaid() {
		// The purchase service knows one product, whose name must then appear in the screen's
		// message.
		Host.serve(PurchaseServiceStandIn.class).addProduct(new IAppProduct("full", "完整版", "6", "全部关卡"));
		MPurchase.showMPurchaseDialog(host, "full", "购买？", new MPurchaseListener() {
			public void success() {
				told.add("success");
			}

			public void fail() {
				told.add("fail");
			}

			public void cancel() {
				told.add("cancel");
			}
		});
		ActivityController<? extends Activity> purchase = Host.startNext();
		Activity screen = purchase.get();
		Host.tap(screen, "确认");
		// The first confirm starts the product query, which answers asynchronously; the cancel
		// button appearing shows the answer has arrived.
		Host.await(() -> Host.button(screen, "取消") != null);
		assertTrue(((TextView) screen.findViewById(R.id.message_text_view)).getText().toString().contains("完整版"));
		Host.tap(screen, "确认");
		// Two more confirms go through to the store, which answers unpaid; the test closes the
		// controller so the screen is not left running.
		Host.tap(screen, "确认");
		assertEquals(List.of("fail"), told);
		Host.close(purchase);
	}

	@Test
	public void installerDownloadsFromTheServerAndInstallsTheDownloadedFile() throws Exception {
		// The file is placed under android/ in the folder that the server serves, and its bytes
		// are checked again once installed.
		File apk = new File(folder.newFolder("android"), "youxisudi_beta.apk");
		Files.write(apk.toPath(), "an apk".getBytes());
		try (DownloadServer server = new DownloadServer(folder.getRoot())) {
			Installer installer = new Installer(host, "game.apk");
			installer.install();
			Host.tap(host, "下载");
			// A private field is read by reflection because the download runs in the background,
			// and install() offers the install step only once it is set.
			Host.await(() -> (boolean) ReflectionHelpers.getField(installer, "downloaded"));
			installer.install();
			Host.tap(host, "安装");
		}
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install Intent must point at a local file that holds the served bytes.
		assertEquals("an apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void installerTellsAFailedDownloadAndOffersItAgain() throws Exception {
		// Nothing is served from the empty folder, so the download fails and an error dialog with
		// a confirm button appears.
		try (DownloadServer server = new DownloadServer(folder.getRoot())) {
			Installer installer = new Installer(host, "game.apk");
			installer.install();
			Host.tap(host, "下载");
			Host.await(() -> Host.button(host, "确定") != null);
			Host.tap(host, "确定");
			installer.install();
		}
		// After the failure has been confirmed, install() offers the download button again.
		assertNotNull(Host.button(host, "下载"));
	}

	@Test
	public void lphonePurchaseIsDeclaredAndStarts() {
		Intent intent = new Intent(host, LPhoneSMSPurchase.class);
		// A non-null match shows the activity is declared in the manifest, which startActivity
		// needs.
		assertNotNull(host.getPackageManager().resolveActivity(intent, 0));
		host.startActivity(intent);
		assertTrue(Host.startNext().get() instanceof LPhoneSMSPurchase);
	}
}
