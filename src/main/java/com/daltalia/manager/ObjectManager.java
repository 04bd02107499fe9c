package com.daltalia.manager;

import com.daltalia.object.DataGoogle;
import com.daltalia.object.DataLocate;
import com.daltalia.object.DataMile;
import com.daltalia.object.DataOrder;
import com.daltalia.object.DataReview;
import com.daltalia.object.DataRider;
import com.daltalia.object.DataShare;
import com.daltalia.object.ItemLogin;

/**
 * Holds the data the screens share: the login, the located points, riders, orders, mileage,
 * reviews, place suggestions and the share text.
 */
public class ObjectManager {
	/**
	 * One shared holder, created on first use. Its fields are public and not final, so any screen
	 * can change or replace them.
	 */
	private static ObjectManager instance;

	public ItemLogin Login = new ItemLogin();
	public DataLocate Locate = new DataLocate();
	public DataRider Rider = new DataRider();
	public DataOrder Order = new DataOrder();
	public DataMile Mile = new DataMile();
	public DataReview Appral = new DataReview();
	public DataGoogle Google = new DataGoogle();
	public DataShare Share = new DataShare();

	public static ObjectManager getInstance() {
		if (instance == null) {
			instance = new ObjectManager();
		}
		return instance;
	}
}
