/*
 * Runs a startup update screen that first compares a server version number with the installed
 * app's version code and, if the server's is higher, offers to download and open an installer APK;
 * otherwise it compares two-part resource versions, downloads a full or partial resource zip,
 * unzips it under the SD card path, applies a delete list and starts pirate_android. Worker
 * threads do the downloading and unzipping and report by posting what-codes through sendMessage to
 * the handler, which updates the progress bar and texts on the UI thread. Progress is shared
 * through the volatile nProgressBarSize and nProgressBarTotal fields, which each worker resets
 * before posting its start message so the handler can size the bar. A finished resource download
 * starts the unzip, and a finished unzip posts msgUpdateFinished, which opens the game activity
 * and closes this one.
 */
package org.cocos2dx.pirate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UpdateMain extends Activity {

	/**
	 * Message codes posted through sendMessage; each start code is posted after nProgressBarTotal
	 * is set, because the handler reads that field to set the bar's maximum.
	 */
	public static final int msgDownloadResFinish = 1000;
	public static final int msgUnzipfileFinish = 1001;
	public static final int msgProgress = 1002;
	public static final int msgDownloadResStart = 1003;
	public static final int msgUnzipfileStart = 1004;
	public static final int msgConnecting = 1005;
	public static final int msgUnzipfileFailed = 1006;
	public static final int msgConnectFailed = 1007;
	public static final int msgUpdateFinished = 1008;
	public static final int msgDownloadApkStart = 1009;
	public static final int msgDownloadApkFinish = 1010;
	
	/**
	 * Starting values only; updateRes resets the local pair to 0 before reading the local file,
	 * and the server pair is set from the server's version file.
	 */
	int local_first_ver = 1;
	int local_second_ver = 1;
	int server_first_ver = 0;
	int server_second_ver = 0;
	/**
	 * Written by worker threads and read by the handler on the UI thread, hence volatile; the
	 * percentage is size / total * 100, so 512 of 2048 bytes shows 25.00%.
	 */
	volatile long nProgressBarSize = 0;
	volatile long nProgressBarTotal = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.update);
		mProgressBar = findViewById(R.id.pb);
		mText = findViewById(R.id.tv);
		mPBText = findViewById(R.id.pb_tv);
		
		sendMessage(msgConnecting);

		// updateApk returns true only when it has shown the upgrade dialog; the resource update is
		// then skipped, and the dialog's buttons either start the APK download or exit the
		// process.
		if(!updateApk())
		{
			updateRes();
		}
	}
	/**
	 * Views are only touched in the handler, so worker threads report through this, and messages
	 * are handled in the order they were posted.
	 */
	public void sendMessage(int what)
	{
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
    private ProgressBar mProgressBar;
    private TextView mText;
    private TextView mPBText;
    /**
     * Both base URLs come from the same system property with the same default; version files and
     * archives are appended to it directly, so the value must end with a slash.
     */
    private String  szApkUrl = System.getProperty("pirate.server", "http://203.0.113.10:9880/DownLoad/");
    private String  szApkVerFile = "version.ini";
    private String 	szApkFile = "pirate_signed.apk";
	private String  szResUrl = System.getProperty("pirate.server", "http://203.0.113.10:9880/DownLoad/");
	private String szResVerFile = "res_version.ini";
	private String szResName = "pirate";											//资源文件名
	private String szResPostfix = ".zip";													//资源文件后缀名
	/**
	 * The download is written under this temporary name and renamed to szZipFile only when the
	 * byte count matches, so an existing szZipFile at startup is a complete archive that updateRes
	 * unzips without contacting the server.
	 */
	private String szTempZipFile = szResName + szResPostfix + ".temp";						//下载时的临时资源文件名 
	private String szZipFile = szResName + szResPostfix;											//压缩的资源文件名
	private String szLocalVerFile = "res_version.txt";										//本地版本配置文件名
	private String szDeleteListFile = "res_delete.txt";										//本地需要删除的文件配置文件名
	private String szTempVerFile = szResName + ".temp.Version";							//下载时的临时的版本配置文件
	/**
	 * These paths are relative, so they resolve against the process's working directory.
	 */
	private String szResPath = "sdcard/pirate/datas/";									//资源文件目录
	private String szSdCardPath = "sdcard/";											//SD卡目录
	
    Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case msgConnecting:
				mText.setText("连接服务器...");
				break;
			case msgConnectFailed:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("服务器连接失败,请重新连接");
				break;
			case msgDownloadApkStart:
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int) nProgressBarTotal);
				mText.setText("正在下载APK...");
				break;
			case msgDownloadApkFinish:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("下载完成");
				break;
			case msgDownloadResStart:
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int) nProgressBarTotal);
				mText.setText("正在下载资源...");
				break;
			case msgDownloadResFinish:
				System.out.println("begin unzip file...");
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("下载完成");
				// The unzip is started from here, so it only runs after the downloaded archive has
				// been renamed to its final name.
				asyUnzipFile();
				break;
			case msgUnzipfileStart:
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setMax((int) nProgressBarTotal);
				mText.setText("正在解压资源...");
				break;
			case msgUnzipfileFailed:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("解压失败");
				break;
			case msgUnzipfileFinish:
				mProgressBar.setVisibility(View.INVISIBLE);
				mPBText.setText("");
				mText.setText("解压完成");
				break;
			case msgProgress:
				mProgressBar.setProgress((int) nProgressBarSize);
				DecimalFormat df=new DecimalFormat("0.00");
				// Example: 300 of 1200 bytes formats as 25.00%.
				mPBText.setText(df.format((float)nProgressBarSize / nProgressBarTotal * 100) + "%");
				break;
			case msgUpdateFinished:
				mText.setText("更新完成");
				Intent i = new Intent();
				// Opens the game activity and finishes this one so the update screen is not left
				// in the back stack.
				i.setClass(UpdateMain.this, pirate_android.class);
				startActivity(i);
				finish();
				break;
			}
		}
	};
	
	public void asyDownloadApk()
	{
		new Thread() 
		{
			public void run() 
			{
				// Downloads to a temporary name; the final APK name is used only after the byte
				// count matches the server's length.
				File f = new File(szSdCardPath + szApkFile + ".temp");
				InputStream is = null;
				FileOutputStream fos = null;
				byte[] buffer = new byte[1024];
				try
				{
					URL url = new URL(szApkUrl + szApkFile);
					URLConnection conn = url.openConnection();
					is = conn.getInputStream();
					f.createNewFile();
					fos = new FileOutputStream(f);
					int len = 0;
					nProgressBarSize = 0;
					// getContentLength gives -1 when the server sends no length, in which case the
					// size check below cannot match and connect failure is posted.
					nProgressBarTotal = conn.getContentLength();
					sendMessage(msgDownloadApkStart);
					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer,0,len);  
						nProgressBarSize += len;
						sendMessage(msgProgress);
					}
					// A byte count differing from the advertised length is reported as a
					// connection failure and the temporary file is kept.
					if(nProgressBarSize != nProgressBarTotal)
					{
						sendMessage(msgConnectFailed);
					}
					else
					{
						sendMessage(msgDownloadApkFinish);
						File fileApk = new File(szSdCardPath + szApkFile);
						// The file is renamed before the install view is opened on it, and
						// System.exit then ends this process.
						f.renameTo(fileApk);
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setDataAndType(Uri.fromFile(fileApk),   "application/vnd.android.package-archive");  
						startActivity(intent);  
						System.exit(0);
					}
				}	
				catch(IOException e)
				{
					// On any I/O error the partial temporary file is removed.
					sendMessage(msgConnectFailed);
					f.delete();
					e.printStackTrace();
				}
				finally
				{
					if(fos != null)
					{
						try
						{
							fos.close();
						}
						catch(IOException e)
						{
							
						}
					}
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(IOException e)
						{
							
						}
					}
					buffer = null;
				}
			}
		}.start();
	}
	public void asyDownloadRes(final String path)
	{
		new Thread()
		{
			public void run()
			{
				File f = new File(szSdCardPath + szTempZipFile);
				byte[] buffer = new byte[1024];
				try
				{
					URL url = new URL(path);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					f.createNewFile();
					FileOutputStream fos = new FileOutputStream(f);
					int len = 0;
					nProgressBarSize = 0;
					nProgressBarTotal = conn.getContentLength();
					sendMessage(msgDownloadResStart);

					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer,0,len);  
						nProgressBarSize += len;
						sendMessage(msgProgress);
					}
					fos.close();
					is.close();
					
					// Same completeness check as the APK download: only an exact match of bytes
					// read and content length renames the archive.
					if(nProgressBarSize != nProgressBarTotal)
					{
						sendMessage(msgConnectFailed);
					}
					else
					{
						File fileRec = new File(szSdCardPath + szZipFile);
						f.renameTo(fileRec);									//得到最终压缩文件名
						File fVer = new File(szSdCardPath + szTempVerFile);
						// Removes the temporary version file, if one exists, before the unzip is
						// triggered.
						fVer.delete();
						sendMessage(msgDownloadResFinish);
					}
				}
				catch(Exception e)
				{
					sendMessage(msgConnectFailed);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Makes two passes over the archive: ZipFile reads the entry sizes to total the uncompressed
	 * bytes, then ZipInputStream streams each entry to a file under szSdCardPath. The archive is
	 * deleted in the finally block whether unzipping succeeded or failed, so a failed unzip needs
	 * a fresh download.
	 */
	public void asyUnzipFile() 
	{
		new Thread() 
		{
			public void run() 
			{
				File fSrc = null;
				FileOutputStream fos = null;
				ZipInputStream zis = null;
				fSrc = new File(szSdCardPath + szZipFile);
				byte[] buf = new byte[1024];
				try 
				{
					nProgressBarSize = 0;
					nProgressBarTotal = 0;
					ZipFile zfSrc = new ZipFile(fSrc);
					Enumeration<?> e = zfSrc.entries();
					for (int i = 0; i < zfSrc.size(); i++) 
					{
						ZipEntry ze = (ZipEntry) e.nextElement();
						// getSize returns -1 for an entry whose size is not recorded, which lowers
						// the total.
						nProgressBarTotal += ze.getSize(); // 得到要解压的所有文件的总和，设置进度条的总值
					}
					zfSrc.close();
					sendMessage(msgUnzipfileStart);
					zis = new ZipInputStream(new FileInputStream(szSdCardPath + szZipFile));
					for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) 
					{
						File file = new File(szSdCardPath + ze.getName());
						// Each entry name is resolved under the SD card path and rejected if its
						// canonical path leaves it; an entry such as ../x throws here and ends in
						// msgUnzipfileFailed.
						if (!isInsideDir(new File(szSdCardPath), file))
						{
							throw new IOException("Invalid zip entry: " + ze.getName());
						}
						if (ze.isDirectory()) 
						{
							file.mkdirs();
						} 
						else 
						{
							File parent = new File(file.getParent());
							if (!parent.exists()) 
							{
								parent.mkdirs();
							}
							fos = new FileOutputStream(file);
							int len = 0;
							// read returns -1 at the end of the current entry, not of the whole
							// archive, so each entry gets its own loop.
							while ((len = zis.read(buf, 0, 1024)) != -1) 
							{
								fos.write(buf, 0, len);
								nProgressBarSize += len;
								sendMessage(msgProgress);
							}
							fos.close();
						}
					}
					// Fewer bytes written than the summed entry sizes counts as a failed unzip.
					if (nProgressBarSize < nProgressBarTotal) 
					{
						sendMessage(msgUnzipfileFailed);
					} 
					else 
					{
						// A .nomedia file in the resource folder tells the Android media scanner
						// to skip its contents.
						File file = new File(szResPath + ".nomedia");
						try
						{
							file.createNewFile();
						}
						catch (IOException e0) 
						{
							e0.printStackTrace();
						}
						sendMessage(msgUnzipfileFinish);
						// The delete list holds one path per line relative to the SD card path;
						// files are deleted, directories go through FilesUtils.DeleteDirs, and
						// missing paths or paths outside the SD card path are skipped. The list is
						// deleted afterwards so it is applied once.
						File f = new File(szResPath + szDeleteListFile);
						if(!f.exists())
						{
							sendMessage(msgUpdateFinished);
							return;
						}
						try
						{
							BufferedReader bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
							while(true)
							{
								String line = bufRead.readLine();
								if(line == null)
								{
									break;
								}
								File d = new File(szSdCardPath + line);
								if(d.exists() && isInsideDir(new File(szSdCardPath), d))
								{
									if(d.isFile())
									{
										d.delete();
									}
									else if(d.isDirectory())
									{
										FilesUtils.DeleteDirs(d.getPath());
									}
								}
							}
							bufRead.close();
						}
						catch(IOException e1)
						{
							e1.printStackTrace();
						}
						f.delete();
	                	sendMessage(msgUpdateFinished);
					}					
				} catch (IOException e) 
				{
					sendMessage(msgUnzipfileFailed);
					e.printStackTrace();
				} 
				finally 
				{
					if (zis != null) 
					{
						try 
						{
							zis.close();
						} catch (IOException e1) 
						{
						}
					}
					if (fos != null) 
					{
						try 
						{
							fos.close();
						} catch (IOException e1) 
						{
						}
					}
					// Deleting the archive here means a later start will not find it and will
					// check versions again.
					fSrc.delete();
				}
			}
		}.start();
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links; the separator suffix stops a sibling such as
	 * /x/sdcardold from matching a base of /x/sdcard, while /x/sdcard/pirate/a matches.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	public void updateRes()
	{
		File f = new File(szSdCardPath + szZipFile);
		if(f.exists())
		{
			asyUnzipFile();
		}
		else
		{
			local_first_ver = 0;
			local_second_ver = 0;
			File f1 = new File(szResPath + szLocalVerFile);
			// The local version file holds the major number then the minor number on two lines; if
			// it is missing, empty or unparsable the version is 0.0, so any higher server version
			// triggers a download.
			if(f1.exists() && f1.isFile() && f1.length() != 0)
			{
				try
				{
					BufferedReader bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(f1)));
					local_first_ver = Integer.parseInt(bufRead.readLine());
					local_second_ver = Integer.parseInt(bufRead.readLine());
					bufRead.close();
				}
				catch(IOException | NumberFormatException e)
				{
					local_first_ver = 0;
					local_second_ver = 0;
				}
			}
			try
			{
				URL url = new URL(szResUrl + szResVerFile);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(url.openStream()));
				// The server file uses the same two-line format; any failure reading or parsing it
				// posts connect failure and stops the update.
				server_first_ver = Integer.parseInt(reader.readLine());
				server_second_ver = Integer.parseInt(reader.readLine());
				reader.close();
			}
			catch(Exception e)
			{
				server_first_ver = 0;
				server_second_ver = 0;
				sendMessage(msgConnectFailed);
				e.printStackTrace();
				return;
			}
			// Up to date when the local major is higher, or equal with a minor at least the
			// server's: local 2.3 vs server 2.3 finishes, local 1.5 vs server 2.0 downloads the
			// full archive, local 2.1 vs server 2.3 downloads the partial one.
			if(local_first_ver > server_first_ver || local_first_ver == server_first_ver && local_second_ver >= server_second_ver )
			{
				sendMessage(msgUpdateFinished);
			}
			else if(local_first_ver < server_first_ver)									//全部重新下载
			{
				// With server minor 3 this fetches base + 3/pirate.zip; the partial branch fetches
				// base + 3/pirate3.zip, and both are saved under the same local zip name.
				String url = szResUrl + server_second_ver + "/" + szResName + szResPostfix;
				asyDownloadRes(url);
			}
			else																//部分更新下载
			{
				String url = szResUrl + server_second_ver + "/" + szResName + server_second_ver + szResPostfix;
				asyDownloadRes(url);
			}
		}
	}
	public boolean updateApk()
	{
		boolean needUpdate = false;
		try
		{
			URL url = new URL(szApkUrl + szApkVerFile);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			// The first line of the server file is compared with the value
			// CommonHelper.getVersionCode returns; on any read or parse failure needUpdate stays
			// false and the resource update runs instead.
			int nServerVer = Integer.parseInt(reader.readLine());
			reader.close();
			int nLocalVer = CommonHelper.getVersionCode(this);
			if(nLocalVer < nServerVer)
			{
				Dialog dialog = new AlertDialog.Builder(this).setTitle("检测到升级")
						.setMessage("点确定升级客户端")
						.setPositiveButton("确定",new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												asyDownloadApk();
											}
										}
								)
						.setNegativeButton("取消",new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												System.exit(0);
											}
										}).create(); // 创建对话框
				// Outside touches cannot dismiss the dialog, so the user must choose, and cancel
				// exits the process because the resource update has already been skipped.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show(); // 显示对话框
				needUpdate = true;
			}
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(IOException | NumberFormatException e)
		{
			e.printStackTrace();
		}
		return needUpdate;
	}
	public void onBack()
	{
		Dialog dialog = new AlertDialog.Builder(this).setTitle("是否退出游戏升级")
				.setMessage("点确定退出游戏升级")
				.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										System.exit(0);
									}
								}
						)
				.setNegativeButton("取消",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								}).create(); // 创建对话框
		dialog.setCanceledOnTouchOutside(false);
		dialog.show(); // 显示对话框
	}
	/**
	 * Back shows the exit confirmation and returns false; the d-pad keys are consumed with no
	 * action; all other keys go to the default handling.
	 */
	public boolean onKeyDown(int kCode, KeyEvent kEvent)
	{
		boolean bKeyProc = true;
		switch(kCode)
		{
		case KeyEvent.KEYCODE_BACK:
			onBack();
			bKeyProc = false;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		default:
			bKeyProc = super.onKeyDown(kCode,kEvent);
		}
		return bKeyProc;
	}
}
