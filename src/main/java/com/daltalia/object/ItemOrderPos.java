/*
 * Holds one rider's id, integer position and star rating, filled by DataOrder.setPos.
 */
package com.daltalia.object;

public class ItemOrderPos {
	public int RIDERID=0;
	public int XPOS=0;
	public int YPOS=0;
	public int STAR = 0;
}
