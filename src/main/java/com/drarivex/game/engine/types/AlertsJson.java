/*
 * Holds a parsed alerts payload: a user id plus an array of alerts, each with a type string, an
 * optional hero flag and a block of display data such as title, offer, image and optional dates.
 * Fields are marked for the shared JSON parser with required flags and defaults. getAlertType
 * turns the raw type and hero flag into one enum value.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Date;

public class AlertsJson implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public final static String VOUCHER = "voucher";
	public final static String EDITORIAL = "editorial";
	
	public static class Alert implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public enum AlertType {
			Voucher,
			HeroVoucher,
			Editorial		
		}
		
		public static class AlertData implements Serializable {
			
			private static final long serialVersionUID = 1L;
			
			@JsonParsableAttribute(required=true)
			public String title;
			@JsonParsableAttribute(required=true)
			public String details;
			@JsonParsableAttribute(required=true)
			public String offer;
			@JsonParsableAttribute(required=true)
			public String image;
			
			@JsonParsableAttribute(required=false)
			public String terms_url;
			@JsonParsableAttribute(required=false)
			public String terms;
			@JsonParsableAttribute(required=false)
			public String vendor;
			@JsonParsableAttribute(required=false)
			public String url;
			@JsonParsableAttribute(required=false)
			public Date issued;
			@JsonParsableAttribute(required=false)
			public Date expires;
		}
		
		@JsonParsableAttribute(required=true)
		public String type;
		
		@JsonParsableAttribute(required=false, defaultValue="false")
		public Boolean hero;
		
		@JsonParsableAttribute()
		public AlertData data;
		
		/**
		 * Only the exact, case-sensitive strings "voucher" and "editorial" are recognised, and a
		 * null or unknown type falls back to Editorial. For example, type "voucher" with hero null
		 * gives Voucher, and with hero true it gives HeroVoucher.
		 */
		public AlertType getAlertType()
		{
			if (this.type != null) {
				if (this.type.contentEquals(VOUCHER)) {
					return (this.hero != null && this.hero) ? AlertType.HeroVoucher : AlertType.Voucher;
				}
				else if (this.type.contentEquals(EDITORIAL)) {
					return AlertType.Editorial;
				}
			}
			return AlertType.Editorial;
		}
	}
	
	@JsonParsableAttribute(required=true)
	public String user_id;
	
	@JsonParsableAttribute(required=true)
	public Alert[] alerts;
}
