package org.cocos2dx.pirate;

import android.app.Activity;

/**
 * Stand-in for the game's activity. In the game it hosts the cocos2d-x engine and the game itself, which are not part
 * of this project; here it is a plain Activity so that the update screen has something to open when it is done.
 */
public class pirate_android extends Activity {
}
