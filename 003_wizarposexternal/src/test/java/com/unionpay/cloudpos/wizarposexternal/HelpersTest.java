package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.unionpay.cloudpos.wizarposexternal.common.Common;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;
import com.unionpay.cloudpos.wizarposexternal.util.ErrorCode;
import com.unionpay.cloudpos.wizarposexternal.util.SystemUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void systemUtilAnswersAboutInstalledApps() {
		String own = app.getPackageName();
		android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(own);
		info.versionCode = 7;
		info.versionName = "1.7";
		assertEquals(7, SystemUtil.getAPPVersionCodeFromAPP(app, own));
		assertEquals(7, SystemUtil.getVersionCode(app));
		assertEquals("1.7", SystemUtil.getAPPVersionNameFromAPP(app, own));
		assertFalse(SystemUtil.getAPPNameByPackageName(app, own).isEmpty());
		assertNotNull(SystemUtil.getApkIconByPackageName(app, own));
		assertTrue(SystemUtil.existAPP(app));
		assertEquals(-1, SystemUtil.getAPPVersionCodeFromAPP(app, "no.such.app"));
		assertEquals("", SystemUtil.getAPPVersionNameFromAPP(app, "no.such.app"));
		assertEquals("", SystemUtil.getAPPNameByPackageName(app, "no.such.app"));
		assertNull(SystemUtil.getApkIconByPackageName(app, "no.such.app"));

		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(own, own + ".MainActivity");
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertTrue(SystemUtil.isRunningForeground(app, own));
		assertFalse(SystemUtil.isRunningForeground(app, "no.such.app"));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(own + ":pay", 4321, null);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		assertEquals(own + ":pay", SystemUtil.getPackageNameByPid("4321", am));
		assertNull(SystemUtil.getPackageNameByPid("x", am));
	}

	@Test
	public void systemUtilChecksModelLogoAndStorage() {
		ShadowSystemProperties.override("ro.product.model", "WizarPOS 1");
		assertTrue(SystemUtil.isModelWizarpos());
		assertEquals("WIZARPOS_1", Common.getModel());
		ShadowSystemProperties.override("ro.product.model", "WizarHand_Q1");
		assertTrue(SystemUtil.isModelQ1() && !SystemUtil.isModelWizarpos());
		ShadowSystemProperties.override("ro.product.model", "WIZARPAD_1");
		assertTrue(SystemUtil.isModelWizarpad() && !SystemUtil.isModelM0());
		ShadowSystemProperties.override("ro.wp.logo", "cup");
		assertTrue(SystemUtil.isLogoCUP() && !SystemUtil.isLogoMinsheng() && !SystemUtil.isLogoAisino());
		ShadowSystemProperties.override("ro.wp.logo", "aisino");
		assertTrue(SystemUtil.isLogoAisino() && !SystemUtil.isLogoCUP());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(SystemUtil.innerSDCardExist() || SystemUtil.innerSDCardMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SystemUtil.innerSDCardExist() && SystemUtil.innerSDCardMounted());
	}

	@Test
	public void commonErrorCodeAndByteConvert() {
		assertEquals(2, Common.getTimes(1500));
		assertEquals(2, Common.getTimes(2000));
		assertTrue(Common.isInner(3, new int[] { 0, 3 }));
		assertFalse(Common.isInner(4, new int[] { 0, 3 }));
		assertTrue(Common.isOpened(new int[] { 0, 1 }));
		assertFalse(Common.isOpened(new int[0]));
		assertEquals(-0x45, ErrorCode.transfer2SoftWareErrorCode(-0x12345));
		assertEquals(-0x23, ErrorCode.transfer2HardWareErrorCode(-0x12345));
		byte[] bytes = { 1, 2, 3, 4, 5 };
		assertArrayEquals(new byte[] { 1, 2 }, ByteConvert.subByteArray(bytes, 2));
		assertArrayEquals(new byte[] { 3, 4 }, ByteConvert.subByteArray(bytes, 2, 2));
	}
}
