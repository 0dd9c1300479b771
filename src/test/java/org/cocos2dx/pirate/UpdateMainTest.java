/*
 * Checks the update screen end to end against a local HttpServer on a free loopback port, whose
 * URL goes into the pirate.server property. Each test fills files, shortFiles and hold before
 * Start.launch, since the handler reads them per request, then runs the main looper with
 * Start.until and checks the status text, dialogs, files under sdcard/ and the activity started
 * next. Paths that end in System.exit run ExitChild in a JVM of its own through child(), and are
 * judged by its exit code and output. setUp and tearDown empty sdcard/ so no test sees another's
 * files.
 */
package org.cocos2dx.pirate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateMainTest {

	/**
	 * Status texts to wait for; Start.until matches them with equals, so they must be exact.
	 */
	static final String DONE = "更新完成";
	static final String NO_SERVER = "服务器连接失败,请重新连接";

	/** Files the update server serves under /DownLoad/; those in shortFiles declare 10 bytes more than they send. */
	final Map<String, byte[]> files = new HashMap<>();
	final Set<String> shortFiles = new HashSet<>();
	/** Zip downloads wait for it. */
	CountDownLatch hold = new CountDownLatch(0);
	HttpServer server;
	String url;

	@Before
	public void setUp() throws IOException
	{
		// Emptied first so files left by a crashed run cannot change the outcome.
		FilesUtils.DeleteDirs("sdcard");
		new File("sdcard").mkdirs();
		// Port 0 lets the system pick a free port; backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/DownLoad/", exchange -> {
			// For example, /DownLoad/2/pirate.zip gives the key 2/pirate.zip.
			String name = exchange.getRequestURI().getPath().substring("/DownLoad/".length());
			byte[] body = files.get(name);
			try
			{
				// Every .zip request, even one that will get 404, waits on the latch for up to 60
				// s; an interrupt just ends the wait early.
				if(name.endsWith(".zip"))
				{
					hold.await(60, TimeUnit.SECONDS);
				}
			}
			catch(InterruptedException e)
			{
			}
			if(body == null)
			{
				// Length -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				// A short file declares 10 bytes it never sends, e.g. 3000 sent against 3010
				// declared, so the client sees the body end early.
				exchange.sendResponseHeaders(200, body.length + (shortFiles.contains(name) ? 10 : 0));
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		// A thread per request, so a zip held on the latch does not stall version.ini and the
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/DownLoad/";
		// The code under test reads the server from this property, as Start's runs get it on the
		// command line.
		System.setProperty("pirate.server", url);
		// Defaults: version.ini 1 raises no upgrade dialog, while the tests that serve 2 expect
		// one; with res_version.ini as here the tests expect resource zips under 2/.
		serve("version.ini", "1\n");
		serve("res_version.ini", "1\n2\n");
	}

	@After
	public void tearDown()
	{
		// Frees any request still held, so its thread does not sit out the 60 s.
		hold.countDown();
		server.stop(0);
		FilesUtils.DeleteDirs("sdcard");
	}

	void serve(String name, String text)
	{
		files.put(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Creates the parent folders; the path needs a folder part, since getParentFile is null
	 * otherwise.
	 */
	static void write(String path, String text) throws IOException
	{
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
	}

	/** A zip of name, text pairs. */
	static byte[] zip(String... entries) throws IOException
	{
		// Entries come in name, text pairs, e.g. zip("a", "x", "b", "y") holds a and b; an odd
		// count throws on the last name.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zos = new ZipOutputStream(bytes))
		{
			for(int i = 0; i < entries.length; i += 2)
			{
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Read only after try-with-resources has closed the stream, which writes the zip's central
		// directory.
		return bytes.toByteArray();
	}

	static String startedActivity(UpdateMain activity)
	{
		// Takes the intent off the queue, so a second call sees the next one; if none was started
		// this throws NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs ExitChild in a JVM of its own with the given properties; returns its exit code and output. */
	String child(String... properties) throws Exception
	{
		// Same java and class path as this JVM; the child gets the server URL as a property
		// because it does not share this JVM's properties.
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=false", "-Dpirate.server=" + url));
		for(String p : properties)
		{
			// For example, child.button=-1 becomes -Dchild.button=-1, which is BUTTON_POSITIVE's
			// value.
			command.add("-D" + p);
		}
		command.add("org.junit.runner.JUnitCore");
		command.add(ExitChild.class.getName());
		// stderr joins stdout, so failures show in the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Read to the end before waitFor, so a full pipe cannot block the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// ExitChild ends in fail, so JUnitCore alone would exit with 1; a leading 0 means
		// something in the run exited with 0 first.
		return process.waitFor() + "\n" + output;
	}

	@Test
	public void startShowsUpdateScreenAndConnects() throws Exception
	{
		// Held so the first status can be read before the download finishes.
		hold = new CountDownLatch(1);
		files.put("2/pirate.zip", zip("pirate/datas/res_version.txt", "1\n2\n"));
		UpdateMain activity = Start.launch();
		assertEquals("连接服务器...", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
		assertTrue(activity.findViewById(R.id.pb) instanceof ProgressBar);
		assertTrue(activity.findViewById(R.id.pb_tv) instanceof TextView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		hold.countDown();
		assertEquals(DONE, Start.until(activity, DONE));
	}

	@Test
	public void newerClientAsksToUpgradeAndShortApkFails() throws Exception
	{
		serve("version.ini", "2\n");
		// 3000 bytes declared as 3010.
		files.put("pirate_signed.apk", new byte[3000]);
		shortFiles.add("pirate_signed.apk");
		UpdateMain activity = Start.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到升级", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(NO_SERVER, Start.until(activity, NO_SERVER));
		// A failed download leaves no apk under its final name.
		assertFalse(new File("sdcard/pirate_signed.apk").exists());
	}

	@Test
	public void clientUpgradeDownloadsApkStartsInstallerAndExits() throws Exception
	{
		serve("version.ini", "2\n");
		// 3000 bytes of text, so the written file can be compared.
		serve("pirate_signed.apk", "apk bytes ".repeat(300));
		String result = child("child.button=" + AlertDialog.BUTTON_POSITIVE);
		assertTrue(result, result.startsWith("0\n"));
		assertEquals("apk bytes ".repeat(300), read("sdcard/pirate_signed.apk"));
		assertFalse(new File("sdcard/pirate_signed.apk.temp").exists());
		// ExitChild prints the action, data and type of the last started intent.
		assertTrue(result, result.contains("started: android.intent.action.VIEW file://"));
		assertTrue(result, result.contains("/sdcard/pirate_signed.apk application/vnd.android.package-archive"));
	}

	@Test
	public void clientUpgradeCancelExits() throws Exception
	{
		serve("version.ini", "2\n");
		String result = child("child.button=" + AlertDialog.BUTTON_NEGATIVE);
		assertTrue(result, result.startsWith("0\n"));
		// No activity was started before the exit.
		assertTrue(result, result.contains("started: null"));
	}

	@Test
	public void upToDateStartsGame() throws Exception
	{
		// Same as the served res_version.ini, so the test expects no download and the game started
		// at once.
		write("sdcard/pirate/datas/res_version.txt", "1\n2\n");
		UpdateMain activity = Start.launch();
		assertEquals(DONE, Start.until(activity, DONE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(pirate_android.class.getName(), startedActivity(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreadableVersionFilesCountAsNone() throws Exception
	{
		// An empty version.ini raises no upgrade dialog, and a one-line local file still leads to
		// the whole 2/pirate.zip, the only zip served.
		serve("version.ini", "");
		write("sdcard/pirate/datas/res_version.txt", "1\n");
		files.put("2/pirate.zip", zip("pirate/datas/res_version.txt", "1\n2\n"));
		UpdateMain activity = Start.launch();
		// Naming the failure too ends the wait at once on a wrong path instead of after a minute.
		assertEquals(DONE, Start.until(activity, DONE, NO_SERVER));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1\n2\n", read("sdcard/pirate/datas/res_version.txt"));
	}

	@Test
	public void noServerFails() throws Exception
	{
		// Stopped before launch, so the first request fails.
		server.stop(0);
		UpdateMain activity = Start.launch();
		assertEquals(NO_SERVER, Start.until(activity, NO_SERVER, DONE));
		// The failure leaves the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void newerFirstVersionDownloadsWholeResourcesAndAppliesDeleteList() throws Exception
	{
		// Listed in res_delete.txt below, so the update must remove them, the folder together with
		// its subfolder.
		write("sdcard/old.txt", "old");
		write("sdcard/olddir/a.txt", "a");
		write("sdcard/olddir/sub/b.txt", "b");
		hold = new CountDownLatch(1);
		// 8 << 20 = 8,388,608 bytes, large enough that the unzip takes time.
		String big = "x".repeat(8 << 20);
		files.put("2/pirate.zip", zip("pirate/datas/res_version.txt", "1\n2\n", "pirate/datas/map.txt", "map",
				"pirate/datas/res_delete.txt", "old.txt\nolddir\n", "pirate/datas/big.bin", big));
		UpdateMain activity = Start.launch();
		// after the download the screen waits until the unzip writes big.bin, and takes up the unzip's start only then
		((TextView) activity.findViewById(R.id.tv)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				if(s.toString().equals("下载完成"))
				{
					// Blocks the main looper until big.bin appears, or until the zip is gone, so a
					// failed unzip cannot hang the loop.
					activity.handler.post(() -> {
						while(!new File("sdcard/pirate/datas/big.bin").exists() && new File("sdcard/pirate.zip").exists())
						{
							Thread.onSpinWait();
						}
					});
				}
			}
		});
		// Released only once the listener is in place.
		hold.countDown();
		assertEquals(DONE, Start.until(activity, DONE, "解压失败"));
		assertEquals(big, read("sdcard/pirate/datas/big.bin"));
		assertEquals("1\n2\n", read("sdcard/pirate/datas/res_version.txt"));
		assertEquals("map", read("sdcard/pirate/datas/map.txt"));
		// The tests expect .nomedia to be created and res_delete.txt removed after unzipping.
		assertTrue(new File("sdcard/pirate/datas/.nomedia").exists());
		assertFalse(new File("sdcard/pirate/datas/res_delete.txt").exists());
		assertFalse(new File("sdcard/old.txt").exists());
		assertFalse(new File("sdcard/olddir").exists());
		assertFalse(new File("sdcard/pirate.zip.temp").exists());
		// The zip may be deleted after the status shows DONE, so the test waits up to 100 × 10 ms.
		for(int i = 0; i < 100 && new File("sdcard/pirate.zip").exists(); i++)
		{
			Thread.sleep(10);
		}
		assertFalse(new File("sdcard/pirate.zip").exists());
		assertEquals(pirate_android.class.getName(), startedActivity(activity));
	}

	@Test
	public void newerSecondVersionDownloadsPartialUpdate() throws Exception
	{
		write("sdcard/pirate/datas/res_version.txt", "1\n1\n");
		files.put("2/pirate2.zip", zip("pirate/datas/res_version.txt", "1\n2\n"));
		UpdateMain activity = Start.launch();
		assertEquals(DONE, Start.until(activity, DONE, NO_SERVER));
		assertEquals("1\n2\n", read("sdcard/pirate/datas/res_version.txt"));
	}

	@Test
	public void shortResourceDownloadFails() throws Exception
	{
		files.put("2/pirate.zip", zip("pirate/datas/res_version.txt", "1\n2\n"));
		// Declares 10 bytes more than it sends.
		shortFiles.add("2/pirate.zip");
		UpdateMain activity = Start.launch();
		assertEquals(NO_SERVER, Start.until(activity, NO_SERVER, DONE));
		// No zip is left under its final name to be unzipped on the next start.
		assertFalse(new File("sdcard/pirate.zip").exists());
	}

	@Test
	public void zipEntryOutsideSdcardFailsUnzip() throws Exception
	{
		// The entry name climbs out of sdcard/; sdcard/../evil.txt would be the working folder's
		// evil.txt, checked below.
		files.put("2/pirate.zip", zip("../evil.txt", "evil"));
		UpdateMain activity = Start.launch();
		assertEquals("解压失败", Start.until(activity, "解压失败", DONE));
		assertFalse(new File("evil.txt").exists());
	}

	@Test
	public void zipLeftByEarlierRunIsUnzippedAtStart() throws Exception
	{
		// No server, so DONE can only come from the zip already on disk.
		server.stop(0);
		Files.write(Path.of("sdcard/pirate.zip"), zip("pirate/datas/res_version.txt", "1\n3\n", "pirate/datas/map.txt", "map",
				"pirate/datas/help.txt", "help"));
		UpdateMain activity = Start.launch();
		assertEquals(DONE, Start.until(activity, DONE, NO_SERVER));
		assertEquals("1\n3\n", read("sdcard/pirate/datas/res_version.txt"));
		// Linux only: each link in /proc/self/fd resolves to an open file, and none may lie under
		// sdcard/pirate/, so every unzipped file was closed.
		for(Path fd : Files.list(Path.of("/proc/self/fd")).toList())
		{
			assertFalse(fd.toFile().getCanonicalPath(), fd.toFile().getCanonicalPath().contains("/sdcard/pirate/"));
		}
	}

	@Test
	public void backAsksToQuitAndCancelStays() throws Exception
	{
		hold = new CountDownLatch(1);
		files.put("2/pirate.zip", zip("pirate/datas/res_version.txt", "1\n2\n"));
		UpdateMain activity = Start.launch();
		// Other keys are consumed without a dialog.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Back down and then up raise one quit dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出游戏升级", shadowOf(dialog).getTitle());
		// Cancel closes the dialog, and the held download goes on to DONE.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		hold.countDown();
		assertEquals(DONE, Start.until(activity, DONE));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backOkExits() throws Exception
	{
		// No zip is served, but the request for it still waits on hold before its 404, keeping the
		// update pending while the child presses Back.
		hold = new CountDownLatch(1);
		String result = child("child.back=true", "child.button=" + AlertDialog.BUTTON_POSITIVE);
		assertTrue(result, result.startsWith("0\n"));
	}
}
