// Stand-in for the Baidu Map SDK 2.x PopupClickListener: told when a shown PopupOverlay is tapped.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}
