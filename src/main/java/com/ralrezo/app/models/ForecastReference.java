/*
 * Mutable state for one forecast entry: identity and dates, per-operation flags, progress counters
 * and list position. It also has payment fields whose constructor defaults (paid_to -1, empty
 * price and url) match MapReference.
 */
package com.ralrezo.app.models;

import java.util.Date;

public class ForecastReference {

	public int id;
	public String name;
	public String path;
	public Date startDate;
	public Date expiration;
	public boolean isExpired = false;
	public boolean isDownloading = false;
	public boolean isDeleting = false;
	public boolean isExtracting = false;
	public boolean user = false;
	public boolean showHeader = false;
	public int downloadProgress = 0;
	public int totalProgress = 0;
	public int fileSize = 0;
	public int pos;
	public long paid_to;
	public String min_price;
	public String url;
	public boolean map;

	public ForecastReference() {
		this.paid_to = -1;
		this.min_price = "";
		this.url = "";
		this.map = false;
	}
}
