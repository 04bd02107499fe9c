// Stand-in for the Baidu Map SDK 2.x BMapManager: the SDK engine handle. The stand-in map needs no
// engine, so this only exists so the app can create and keep one.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}
}
