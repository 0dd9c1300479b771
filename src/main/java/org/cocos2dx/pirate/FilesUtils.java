/*
 * Deletes a folder tree bottom-up, emptying each subfolder before removing it.
 */
package org.cocos2dx.pirate;

import java.io.File;

public class FilesUtils {

	public static void DeleteDirs(String path)
	{
		File dir = new File(path);
		File[] files = dir.listFiles();
		// Null for a missing path or a plain file.
		if(files != null)
		{
			for(File f : files)
			{
				if(f.isDirectory())
				{
					DeleteDirs(f.getPath());
				}
				else
				{
					f.delete();
				}
			}
		}
		dir.delete();
	}
}
