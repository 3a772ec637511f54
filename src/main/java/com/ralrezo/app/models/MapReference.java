/*
 * One area from the login response; paid_to defaults to -1 when it is not set.
 */
package com.ralrezo.app.models;

public class MapReference {
	public int id;
	public String name;
	public long paid_to;
	public String min_price;
	public String url;
	
	public MapReference() {
		this.paid_to = -1;
		this.min_price = "";
		this.url = "";
	}
}
