/*
 * Puts a marker on a Google map for one IP's location and builds the HTML snippet shown in its
 * info window. When a warning color is given, it also adds a tinted circle sized by how many
 * decimals the coordinates carry. startShowInfopAsync looks the IP up in the activity's shared
 * cacheIPs map. If nothing is cached, ShowInfoAsync reverse-geocodes with the platform Geocoder,
 * falling back to the Geocoding web service on IOException, merges the result with the public IP
 * fields and writes the snippet back to the cache. Callers must set ipChecked, the string fields,
 * latitude and longitude before starting, because the lookup reads those fields and not the
 * constructor arguments.
 */
package com.bravotro.ipinfodetective.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOverlay {
	public LatLng geoPoint;
	
	Context mContext;	
	public String ipChecked;
	Marker marker;
	MarkerOptions markerOptions;
	public String country_name;
	public String area_code;
	public String city;
	public String dma_code ;
	public String postal_code ;
	public String region ;
	public double latitude;
	public double longitude;
	/**
	 * HTML snippet for the marker; an empty value after the cache scan is what makes
	 * doInBackground run a lookup.
	 */
	String details="";
	/**
	 * The lookup currently running; each startShowInfopAsync call cancels it and replaces it.
	 */
	public AsyncTask<Void, Void, Void> myAsyncShowInfo=null;
	CircleOptions circleOptions;
	Circle circle;
	/**
	 * Distance in meters to the next whole-degree corner; radiusMetersPrecision is that divided by
	 * 4.5 per averaged decimal, and stays 0 when no circle was built, so no accuracy line is
	 * written.
	 */
	float radiusMeters;
	float radiusMetersPrecision;
	/**
	 * Reverse-geocoding results; they are only overwritten by a non-empty address list, so earlier
	 * values can carry into a later snippet.
	 */
	String ggCity;
	String ggAdminArea;
	String ggFeatureName;
	String ggPostalCode;
	String ggSubAdminArea;
	String ggSubLocality;	
	/**
	 * Flips on each successful completion so repeated requests alternately show and hide the info
	 * window.
	 */
	private boolean isShown = false;
	public MyOverlay(Context context, GoogleMap map, String warningText, float longitude, float latitude) 
	{
		mContext = context;
		this.geoPoint = new LatLng(latitude, longitude);
		details = "";
		if (warningText == null) {
			marker = map.addMarker(new MarkerOptions()
			.position(geoPoint)
			.title("")
			.icon(BitmapDescriptorFactory
	        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
		}
		else {
			// add to radius
	    int lat0 = (int)latitude;
	    int lat5 = lat0+1;
	    int lon0 = (int)longitude;
	    int lon5 = lon0+1;	    
		// Example: (45.3, 9.2) to (46, 10) is about 99,600 m by distFrom.
		radiusMeters = distFrom(latitude, longitude, lat5, lon5);
		// "45.3" splits into "45" and "3", giving one decimal; Float.toString always includes a
		// dot for finite values.
		String[] splitdec = Float.toString (latitude).split("\\.");
        int nrOfDecimalsLat = 0;
        if (splitdec.length>0)
        	nrOfDecimalsLat = splitdec[1].length();		
        
		String[] splitdecLng = Float.toString (longitude).split("\\.");
        int nrOfDecimalsLng = 0;
        if (splitdecLng.length>0)
        	nrOfDecimalsLng = splitdecLng[1].length();		
        
        // Integer average: one latitude decimal and two longitude decimals give (1+2)/2 = 1.
        int nrOfDecimals = (nrOfDecimalsLat+nrOfDecimalsLng)/2;
        float denominatorPrec = 1;
        for (int i=0; i<nrOfDecimals; i++)
        	denominatorPrec *= 4.5; // larger number, sooner radius collapses to 0
        // With one decimal, 99,600 / 4.5 gives about 22,100 m; with four decimals the divisor is
        // about 410.
        radiusMetersPrecision = radiusMeters/denominatorPrec;
		    // Instantiates a new CircleOptions object +  center/radius
			circleOptions = new CircleOptions()
		    				  .center( geoPoint  )
		    				  .radius( radiusMetersPrecision ); // In meters

			    circleOptions.strokeWidth(2);
				// Only "red" and "yellow" are matched; any other non-null text draws green.
				switch (warningText)
				{
				case "red": 
				    circleOptions.strokeColor(Color.argb(100,255,0,0));
				    circleOptions.fillColor(Color.argb(15,255, 0, 0));
					break;
				case "yellow":
					circleOptions.strokeColor(Color.argb(100,255,255,0));
				    circleOptions.fillColor(Color.argb(15,255, 255, 0));
					break;
				default:
				    circleOptions.strokeColor(Color.argb(100,0,255,0));
				    circleOptions.fillColor(Color.argb(15,0, 255, 0));
				    break;
				}

			circle = map.addCircle(circleOptions);
			// Same position as geoPoint, since the circle is centered there.
			marker = map.addMarker(new MarkerOptions()
			.position(circle.getCenter())
			.title("")
			.icon(BitmapDescriptorFactory
	        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
			
		}
	}

	/**
	 * Scans the shared cache for an exact key match; if ipChecked is null, equals never matches
	 * and a fresh lookup runs.
	 */
	public void startShowInfopAsync() {
		details = "";
		Set<Map.Entry<String, String>> set = IPInfoDetectiveActivity.cacheIPs.entrySet();
	      Iterator<Map.Entry<String, String>> i = set.iterator();

	      // Look up cached details for this IP
	      while(i.hasNext()) {
	         Map.Entry<String, String> me = i.next();
	         if (me.getKey().equals(this.ipChecked))
	         {
	        	 details=me.getValue();
	        	 break;
	         }
	      }
		if (myAsyncShowInfo != null) {
			// Passing true lets a running background lookup be interrupted; fillDetails then sees
			// isCancelled and skips writing.
			myAsyncShowInfo.cancel(true);
			myAsyncShowInfo = null;
		}
		// A new task is created each time because an AsyncTask instance can execute only once.
		myAsyncShowInfo = new ShowInfoAsync();
		myAsyncShowInfo.execute();
   }	
   
   class ShowInfoAsync extends AsyncTask<Void, Void, Void> {
	   /**
	    * Empty means success; any lookup failure stores the exception message here and
	    * onPostExecute shows the error dialog instead.
	    */
	   String errorMessage="";
		/**
		 * Built when the task is constructed, so it belongs to the thread that calls
		 * startShowInfopAsync.
		 */
		protected ProgressDialog progressDialog = new ProgressDialog(mContext);
		
		@Override 
		protected void onPreExecute()	{
			super.onPreExecute();
			progressDialog.setTitle("Private I");
			progressDialog.setMessage("Investigating...");
			progressDialog.show();
			// set up the Cancel button handler
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			    @Override
			    public void onCancel(DialogInterface arg0)
			    {
			    	try {
						cancel(true);
			    	}catch(Exception e){e.printStackTrace();}
					}
			}); 
		
		} 

	       public List<Address> getFromLocation(double latitude, double longitude)
	               throws IOException, JSONException {
	           // The language parameter is filled from the device's language code. The decimal
	           // format is forced to Locale.ENGLISH so coordinates always use a dot.
	           String address = String.format(Locale.ENGLISH,
	                   "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language="
	                                   + Locale.getDefault().getLanguage(), latitude, longitude);
	           HttpGet httpGet = new HttpGet(address);
	           HttpClient client = new DefaultHttpClient();
	           StringBuilder stringBuilder = new StringBuilder();
	           HttpResponse response = client.execute(httpGet);
	           HttpEntity entity = response.getEntity();
	           Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
	           int b;
	           // Each character read, decoded from UTF-8, is appended.
	           while ((b = stream.read()) != -1)
	            stringBuilder.append((char) b);           
	           JSONObject jsonObject = new JSONObject(stringBuilder.toString());
	           List<Address> retList = new ArrayList<Address>();
	           if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
	               JSONArray results = jsonObject.getJSONArray("results");
	               for (int i = 0; i < results.length(); i++) {
	                   JSONObject result = results.getJSONObject(i);
	                   String indiStr = result.getString("formatted_address");
	                   Address addr = new Address(Locale.ITALY);
	                   addr.setAddressLine(0, indiStr);
	                   retList.add(addr);
	               }
	           }

	           return retList;
	       }		

       public void fillDetails(List<Address> addresses)
       {
           // A lookup cancelled by a newer one leaves details to the newer one.
           if (isCancelled())
           	return;
           // Only the first address is used. With no list or an empty one the gg fields keep their
           // earlier values.
           if (addresses != null && addresses.size()>0) {
           	ggCity  = addresses.get(0).getLocality();    
           	ggAdminArea  =addresses.get(0).getAdminArea();    
           	ggFeatureName  = addresses.get(0).getFeatureName();    
           	ggPostalCode  = addresses.get(0).getPostalCode();    
           	ggSubAdminArea  = addresses.get(0).getSubAdminArea();    
           	ggSubLocality  = addresses.get(0).getSubLocality();
           }
           	details += "<p>";
       	// A field holding a single space is treated as absent; area and DMA codes also treat "0 "
       	// as absent.
       	if (!country_name.equals(" "))
               details += "Country: "+ "" +country_name+ "<br />";
       	if (!region.equals(" "))
               details += "Region: "+ "" +region+ "<br />";
       	if (ggAdminArea != null)
       	{
            details += "Admin. Area: " +""+ggAdminArea+ "<br />";
       	}        	
       	if (ggSubAdminArea != null)
       	{
            details += "Sub-admin. Area: " +""+ggSubAdminArea+ "<br />";
       	}        	
       	if (!city.equals(" "))
       	{
            details += "City: " +""+city+ "<br />";
       	}
       	if (ggSubLocality != null)
       	{
       		details += "Neighborhood: " +""+ggSubLocality+ "<br />";
       	}
       	if (ggFeatureName != null && !ggFeatureName.equals(""))
       	    details += "Feature Name: " +""+ggFeatureName+ "<br />";
       	// The IP record's postal code is preferred; the geocoder's value is used only when that
       	// one is blank.
       	if (!postal_code.equals(" "))
                details += "Postal Code: " +""+postal_code+ "<br />";
       	else
       	{
           	if (ggPostalCode != null)
       		details += "Postal Code: " +""+ggPostalCode+ "<br />";
       	}        	
       	if (!area_code.equals(" ") && !area_code.equals("0 "))
               details += "Area Code: " +""+area_code+ "<br />";
       	if (!dma_code .equals(" ") && !dma_code .equals("0 "))
               details += "DMA Code: " +""+dma_code+ "<br />";
       	// A coordinate of exactly 0 on either axis skips the coordinate, Maidenhead and accuracy
       	// lines.
       	if (longitude != 0.0 && latitude != 0.0)
       	{
           	String outLat, outLon;
           	String latNS = (latitude < 0.0)? "S":"N";
           	// Longitude is negated because getMaidenHead computes 180 - mLng, which becomes 180 +
           	// longitude.
           	String maidenHead=getMaidenHead(latitude,-longitude);
           	// This reassigns the shared fields, so after a run latitude and longitude hold the
           	// unsigned display values.
           	latitude=Math.abs(latitude);
           	
           	// Example: -73.5 becomes 286.5, then 360 - 286.5 = 73.5 with W; 10 stays 10 with E.
           	if (longitude < 0.0)
           		longitude=360-Math.abs(longitude);
           	String lonEW="E";
           	if (longitude <= 360 && longitude > 180)
           	{
           		longitude=(360-longitude);
           		lonEW="W";
           	}
           		// round to at most four decimals
           		DecimalFormat fourD = (DecimalFormat) DecimalFormat.getNumberInstance();
           		fourD.setMaximumFractionDigits(4);
           		outLat = fourD.format(latitude);
           		outLon = fourD.format(longitude);
           		outLat += "\u00B0 [" + latNS +" ]";
           		outLon += "\u00B0 [" + lonEW+" ]";
           		
                   details += "Latitude: " +""+outLat+ "" + "<br />";
                   details += "Longitude: " +""+outLon+ "" + "<br />";
                   details += "Maidenhead: " +""+maidenHead+ "<br /><br />";
           		fourD.setMaximumFractionDigits(2);
		           // The accuracy is the circle's diameter: a radius of 22,100 m prints 44.2 Km
		           // and 27.46 miles.
		           if (radiusMetersPrecision!=0)
		           	if (radiusMetersPrecision*2 > 1000)
		           	{
		           		String precKm = fourD.format(radiusMetersPrecision *2/1000);
		           		String precMiles = fourD.format (radiusMetersPrecision*2/1000 * 0.621371192);
		                   details += "Accuracy: " + precMiles + " miles / "+precKm+" Km";
		               }
		               else
		               {
		           		String precKm = fourD.format(radiusMetersPrecision *2/1000);
		           		String precMiles = fourD.format (radiusMetersPrecision*2/1000 * 0.621371192);
		                   details += "Accuracy: " + precMiles + " miles / "+precKm+" Km";
		               }
           details += "</p>";
       	}
           // Runs on the background thread, so the shared cache is written off the UI thread.
           IPInfoDetectiveActivity.cacheIPs.put(ipChecked, details);
       }
         
		@Override
		protected Void doInBackground(Void... params)
		{
	           // When the cache supplied details, no network work is done and onPostExecute only
	           // shows them.
	           if(details.equals("")) {
	        	   try {
						Geocoder geo = new Geocoder(mContext, Locale.getDefault());
		        	   // At most one address is requested.
		        	   List<Address> addresses = geo.getFromLocation(latitude, longitude, 1);
			           fillDetails(addresses);
		           }
		           catch (IOException e) {
		        	   errorMessage = e.getMessage();
		           }	
		           // Only an IOException from the platform geocoder triggers the web-service
		           // fallback.
		           if (!errorMessage.equals(""))
		           {
		        	   errorMessage = "";
		        	   try
		        	   {
		           	   List<Address> addresses = getFromLocation(latitude, longitude);
			           fillDetails(addresses);
		        	   }       
		        	   catch (JSONException | IOException e)
		        	   {
		        		   e.printStackTrace();
		        		   errorMessage = e.getMessage();
		        		   // dismiss, not cancel: the cancel listener would cancel this task, and
		        		   // onPostExecute would then not show the error.
		        		   progressDialog.dismiss();
		        	   }
		           }
	           }	
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressDialog.cancel();
	           if (errorMessage.equals(""))
	           {
	           	marker.setTitle("Location Details for "+ipChecked);
	   			marker.setSnippet(details);
	   			// Each successful run toggles the window, so a repeated request for the same
	   			// marker hides it.
	   			if(isShown) {
	   				marker.hideInfoWindow();
	   				isShown = false;
	   			}
	   			else {
	   				marker.showInfoWindow();
	   				isShown = true;
	   			}
	           }
	           else
	           {
        		   // The stored errorMessage is not shown; the user always sees the same generic
        		   // text.
        		   AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        		   alert.setTitle("Location Details error");
        		   alert.setMessage("Error while retrieving geo data");
        		   alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
        			   public void onClick(DialogInterface dialog, int whichButton) {}
        		   });
        		   alert.create().show();
	           }
		}

		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Called on the UI thread in place of onPostExecute, so no snippet or error is shown.
			progressDialog.dismiss();
		}  				
	}
   
   /**
    * Builds a six-character Maidenhead locator from latitude and negated longitude. Example: 45.5,
    * -9.25 gives longitude 189.25 and latitude 135.5; fields 9 and 13 give "JN", squares 4 and 5,
    * remainders 1.25 and 0.5 give subsquares 15 and 12, so the result is "JN45PM".
    */
   public String getMaidenHead(double mLtd, double mLng)
   {
     String  maidenhead="";
           double longitude = reduce(180-mLng + 0.000000001, 360);
           double latitude = reduce(90+mLtd + 0.000000001, 360);
        // Compute the locator 
           int o1 = (int)(longitude / 20);
           int o2 = (int)(latitude / 10);
           double r1 = longitude - o1 * 20;
           double r2 = latitude - o2 * 10;
           int o3 = (int)(r1 / 2);
           int o4 = (int)(r2 / 1);
           int o5 = (int)(12 * (r1 - o3 * 2));
           int o6 = (int)(24 * (r2 - o4 * 1));
           maidenhead =  ((char)('A' + o1)) + "" +((char)('A'+ o2)) + "" +
           o3 + "" + o4 + ((char)('A' + o5)) + ((char)('A' + o6));
           return maidenhead;
     }
     /**
      * Wraps x into (0, range]: 400 becomes 40, -20 becomes 340, and both 0 and 360 become 360.
      */
     public double reduce(double x, double range)
     {
         double xinit = x; 
         double y = 0.0; 
         x = (range - x) / (range - y); 
         double f = myModf(x)[0];
         x = xinit + f * (range - y); 
         if(x > range)
             x -= (range - y);
         return x;
     }

	   /**
	    * Returns the floor and the non-negative fraction, e.g. -1.25 gives -2 and 0.75; reduce
	    * uses only the floor.
	    */
	   public static Double[] myModf(Double d1){
	         Double f1 = Math.floor(d1);
	         Double f2 = d1 - f1;
	         Double[] retVal = new Double[2];
	         retVal[0] = f1;
	         retVal[1] = f2;
	         return retVal;
	       }	
	   
	   /**
	    * Haversine distance with the earth radius in miles, converted to meters by multiplying by
	    * 1609.
	    */
	   public static float distFrom(float lat1, float lng1, float lat2, float lng2) 
	   {
	    double earthRadius = 3958.75;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;

	    int meterConversion = 1609;

	    return (float)(dist * meterConversion);
	   }  
	   
}
