package org.cocos2dx.pirate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric stands in for the Android device. It opens the launcher's activity in the working folder,
 * which gets sdcard/ as a device has, runs the main looper until the update ends and prints what the screen shows.
 * Run with -Dtest=Start and -Dpirate.server=URL of the update server (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final String[] ENDS = {"更新完成", "服务器连接失败,请重新连接", "解压失败"};

	@Test
	public void run() throws Exception
	{
		UpdateMain activity = launch();
		until(activity, ENDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
		{
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if(next != null)
		{
			System.out.println("started: " + next.getComponent().getClassName());
		}
	}

	/** Opens the activity that the launcher opens for this package. */
	static UpdateMain launch() throws Exception
	{
		new File("sdcard").mkdirs();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> launcher = Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends UpdateMain> controller = Robolectric.buildActivity(launcher.asSubclass(UpdateMain.class), intent).create();
		((TextView) controller.get().findViewById(R.id.tv)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				System.out.println(s);
			}
		});
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Runs the main looper until the status shows one of ends or a dialog shows, for a minute at most; returns the status. */
	static String until(UpdateMain activity, String... ends) throws InterruptedException
	{
		TextView status = activity.findViewById(R.id.tv);
		for(long stop = System.currentTimeMillis() + 60000; System.currentTimeMillis() < stop; Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if(Arrays.asList(ends).contains(status.getText().toString()) || dialog != null && dialog.isShowing())
			{
				break;
			}
		}
		return status.getText().toString();
	}
}
