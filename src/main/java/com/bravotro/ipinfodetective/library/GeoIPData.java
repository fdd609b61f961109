/*
 * Fetches location details for an IP address from an HTTP endpoint and stores them in public
 * fields. getGeoIPData() clears the text fields, posts the IP in the query string and keeps the
 * body only for a 200 response. It then splits the body on ';' and parses the first two parts as
 * longitude and latitude and the rest as text fields. result is left empty on any failure and
 * holds the raw body on success, so callers check it after the call.
 */
package com.bravotro.ipinfodetective.library;

import com.bravotro.utils.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GeoIPData {
	
	public double longitude = 0;
	public double latitude = 0;
	/**
	 * Starts as "no" before any lookup; the lookup itself signals failure with an empty string
	 * instead.
	 */
	public String result = "no";
	public String country_name = "";
	public String region = "";
	public String city = "";
	public String postal_code = "";
	public String area_code = "";
	public String dma_code = "";
	
	public void getGeoIPData(String ip){
		// longitude and latitude aren't reset here, so they keep their previous values when a
		// lookup fails.
		result = "";
		country_name = "";
		region = "" ;
		city = "" ;
		postal_code = "" ;
		area_code = "" ;
		dma_code = "";
		
		try{
		    HttpClient hc = new DefaultHttpClient();
		    HttpPost post = new HttpPost("http://" + Constants.host + "/iptocountry/getgeoip.php?ip="+ip);
		    HttpResponse rp = hc.execute(post);
		
		    if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
		        result = EntityUtils.toString(rp.getEntity());
		    }
		 
		}catch(IOException e){
			e.printStackTrace();
		}
		
		if(!result.equals("")){
			// E.g. "12.5;41.9;Italy;Lazio;Rome" gives longitude 12.5, latitude 41.9 and city
			// "Rome"; postal, area and dma codes become "" because parts 5 to 7 are absent.
			String infoParts[] = result.split(";");
			if(infoParts.length>1){
				if(infoParts[0]==null || infoParts[1]==null){
					result="";
				}else{
					try{
						longitude = Float.parseFloat(infoParts[0]);
						latitude = Float.parseFloat(infoParts[1]);
						country_name = part(infoParts, 2);
						region = part(infoParts, 3);
						city = part(infoParts, 4);
						postal_code = part(infoParts, 5);
						area_code = part(infoParts, 6);
						dma_code = part(infoParts, 7);
					}catch(NumberFormatException e){
						result="";
					}
				}
			}else{
				result="";
			}
			
		}
		
	}
	
	/**
	 * Bounds-checked access, so bodies with fewer than eight fields still parse.
	 */
	static String part(String[] parts, int index) {
		return index < parts.length && parts[index] != null ? parts[index] : "";
	}
	
}
