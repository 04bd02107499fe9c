/*
 * Holds the title and body text of a share message, both empty until set directly.
 */
package com.daltalia.object;

public class DataShare {
	public String TITLE="";
	public String BODY="";
	public String getTitle(){
		return TITLE;
	}
	public String getBody(){
		return BODY;
	}
}
