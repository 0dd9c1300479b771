package org.cocos2dx.pirate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Run by UpdateMainTest in a JVM of its own, since the paths it takes end in System.exit: starts the update screen,
 * presses Back when child.back is set, clicks the dialog's button child.button and waits for the exit, at which it
 * prints the activity that was started last.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitChild {

	@Test
	public void run() throws Exception
	{
		final UpdateMain activity = Start.launch();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Intent i = shadowOf(activity).peekNextStartedActivity();
			System.out.println("started: " + (i == null ? null : i.getAction() + " " + i.getData() + " " + i.getType()));
		}));
		if(Boolean.getBoolean("child.back"))
		{
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		Start.until(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Integer.getInteger("child.button")).performClick();
		Start.until(activity);
		fail("no exit");
	}
}
