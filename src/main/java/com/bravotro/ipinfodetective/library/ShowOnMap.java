/*
 * Shows either one located IP address or a route of hops on a Google map. onCreate restores the
 * saved map type, sets up the map, then reads the intent extras. A "jsonArray" string becomes a
 * list of hop markers joined by a red line with bounds around them, and otherwise the single-point
 * extras build one marker. After the map loads, centerCamera frames whatever was placed. Marker
 * clicks and the info menu item start the overlay's detail lookup, and subclasses supply the
 * analytics event and the ad request.
 */
package com.bravotro.ipinfodetective.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ShowOnMap extends FragmentActivity implements GoogleMap.OnMarkerClickListener {
	/**
	 * Stays null until initilizeMap gets it from the layout's fragment; the other methods use it
	 * without a null check.
	 */
	private GoogleMap googleMap;
	/**
	 * Set only in single-IP mode, while myOverlayList is set only in route mode; centerCamera,
	 * onMarkerClick and the menu test myOverlay first to pick the mode.
	 */
	MyOverlay myOverlay=null;
	List<MyOverlay> myOverlayList=null;
	/**
	 * Covers every plotted hop; stays null when no hop had coordinates, and then centerCamera does
	 * nothing in route mode.
	 */
	LatLngBounds bounds=null;
	public String warningIP;
	
	public SharedPreferences mapPreferences;
	protected static final String MAP_PREFERENCE = "mapPreference";
	protected static final String MAP_PREFERENCES_IS_SATELLITE = "isSatelliteView";
	protected boolean isSatelliteView;
	
	public  class OptionsCodes {
		String ip = "";
		String longitude = "";
		String latitude = "";
	}
	/**
	 * Called by onStart with "View on Map" each time the screen starts.
	 */
	abstract public void flurryOnEvent(String eventName);
	
	  @Override
		protected void onStart() {
			super.onStart();
			flurryOnEvent("View on Map");
		}
	  
	@Override
	protected void onStop(){
		super.onStop();
		if(isFinishing())
	      {
	      }
	}
	  
	abstract public void requestAd();

	/** A details lookup still running ends with this screen, and its progress dialog with it. */
	@Override
	protected void onDestroy() {
		// Gathers the overlays of whichever mode is active, so one loop handles both.
		List<MyOverlay> overlays = new ArrayList<MyOverlay>();
		if (myOverlay != null)
			overlays.add(myOverlay);
		if (myOverlayList != null)
			overlays.addAll(myOverlayList);
		for (MyOverlay overlay : overlays) {
			if (overlay.myAsyncShowInfo != null) {
				overlay.myAsyncShowInfo.cancel(true);
				((MyOverlay.ShowInfoAsync) overlay.myAsyncShowInfo).progressDialog.dismiss();
			}
		}
		super.onDestroy();
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.maps);
	        
	        mapPreferences = getSharedPreferences(MAP_PREFERENCE, MODE_PRIVATE);
			isSatelliteView = mapPreferences.getBoolean(MAP_PREFERENCES_IS_SATELLITE, true);
			
	        // Without a map, the message dialog's Close button finishes the activity.
	        if (!initilizeMap()) {
	        	 messageDialog("Sorry! unable to create maps");
	        } else {
	        	Bundle extras = getIntent().getExtras(); 
	        	if (extras != null) {
	        		String jsonTracert = extras.getString("jsonArray");
	        		if(jsonTracert!=null)
	        		{
		        		try {
		        			int counter=0;
		        			JSONArray jsonArray = new JSONArray(jsonTracert);
		        			
		        			myOverlayList = new ArrayList<MyOverlay>();
		        			// Vertices are added in array order, so the red 4-pixel line follows
		        			// the hop sequence.
		        			PolylineOptions rectOptions =new PolylineOptions()
		        			.width(4)
		        			.color(getResources().getColor(R.color.red));
		        			
		        			LatLngBounds.Builder builder = new LatLngBounds.Builder();
		        			
			        		for (int i = 0; i < jsonArray.length(); i++) {
			        			
			        			String longit = jsonArray.getJSONObject(i).optString("longitude");
			        			String latit = jsonArray.getJSONObject(i).optString("latitude");
			        			// optString yields the text "null" for a JSON null and an empty
			        			// string for a missing key, so hops without both coordinates are
			        			// skipped instead of failing in parseFloat.
			        			if(!longit.equals("null") && !longit.equals("") && !latit.equals("null") && !latit.equals("")) {
			        				float longitute = Float.parseFloat(longit);
			        				float latitude = Float.parseFloat(latit);
			        			
			        				// Hops pass a null warning IP; their detail fields are filled
			        				// in after construction.
			        				MyOverlay myO = new MyOverlay(ShowOnMap.this, googleMap, null, longitute, latitude);
			        				
				        			myO.longitude = longitute;
				        			myO.latitude 	= latitude;
				        			myO.country_name = jsonArray.getJSONObject(i).optString("country_name");
				        			myO.region = jsonArray.getJSONObject(i).optString("region");
				        			myO.city = jsonArray.getJSONObject(i).optString("city");
				        			myO.postal_code = jsonArray.getJSONObject(i).optString("postal_code");
				        			myO.area_code = jsonArray.getJSONObject(i).optString("area_code");
				        			myO.dma_code = jsonArray.getJSONObject(i).optString("dma_code");
				        			myO.ipChecked  = jsonArray.getJSONObject(i).optString("ip");
				        			
				        			myOverlayList.add(myO);
				        			rectOptions.add(new LatLng(latitude, longitute));
				        			
				        			builder.include(myO.marker.getPosition());
				        			// Counts plotted hops, e.g. five hops where two lack
				        			// coordinates give 3.
				        			counter++;
			        			} 
			        		}
			        		
			        		// LatLngBounds.Builder.build throws when nothing was included, so
			        		// bounds are built only when at least one hop was plotted.
			        		if(counter>0) {
			        			bounds = builder.build();
			        			googleMap.addPolyline(rectOptions);
			        			// Route mode switches to hybrid even when the saved preference is
			        			// street view.
			        			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			        		} else {
			        			bounds=null;
			        			messageDialog("No points found to place on map.");
			        		}
		        		} catch (JSONException e) {
		        			// A malformed array is only logged; the load callback below is still
		        			// registered, and centerCamera finds nothing to frame if the list was
		        			// never created.
		        			e.printStackTrace();
		        		}
	        		} else {
	        			warningIP = extras.getString("warningIP");
		        		// Bundle.getFloat returns 0 for a missing key, so absent coordinates put
		        		// the marker at 0,0.
		        		myOverlay = new MyOverlay(ShowOnMap.this, googleMap,warningIP, extras.getFloat("longitude"), extras.getFloat("latitude"));
		        		
		        		
		        		myOverlay.longitude = extras.getFloat("longitude");
		        		myOverlay.latitude 	= extras.getFloat("latitude");
		        		myOverlay.country_name = extras.getString("country_name");
		        		myOverlay.region = extras.getString("region");
		        		myOverlay.city = extras.getString("city");
		        		myOverlay.postal_code = extras.getString("postal_code");
		        		myOverlay.area_code = extras.getString("area_code");
		        		myOverlay.dma_code = extras.getString("dma_code");
		        		// The single-point extras use the key "IP", while hop objects use "ip".
		        		myOverlay.ipChecked  = extras.getString("IP");
	        		}
	        		
	        		// Camera moves wait until the map has loaded, because newLatLngBounds without
	        		// a size needs the map laid out.
	        		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
	        		    @Override
	        		    public void onMapLoaded() {
	        		      centerCamera();
	        		    }
	        		  });
	        		
	        	}
	        }
	 }
	 
	 /**
	  * Single mode jumps straight to the marker at a zoom taken from its circle; route mode
	  * animates to fit all hops with 40 pixels of padding.
	  */
	 public void centerCamera() {
		 
		 if(myOverlay!=null) {

			 googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myOverlay.geoPoint, getZoomLevel(myOverlay.circle)));
		 } else if((myOverlayList!=null)&&(bounds!=null)) { 
			 
			 googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,40));
		 }
	 }
	 
	 public int getZoomLevel(Circle circle) {
        // With no circle, the zoom stays at 2, a world-scale view.
        int zoomLevel = 2;
        if (circle != null){
            double radius = circle.getRadius();
              // Each doubling of the radius lowers the zoom by one: 500 m gives 16, 1000 m gives
              // 15, 4000 m gives 13; the cast truncates, so 700 m gives 15.51 and then 15.
              zoomLevel = (int) (16 - Math.log(radius / 500) / Math.log(2));
            
        }
        return zoomLevel;
	 }

	 private boolean initilizeMap() {
		 
		 // Setup runs only once; later calls return true without registering the listeners again.
		 if(googleMap == null) {
			 // getMap returns null when the map cannot be created, and initilizeMap then reports
			 // failure.
			 googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			 
			 if(googleMap == null) {
				 return false;
			 }
			 
			 // With the street preference, the map keeps its default type.
			 if(isSatelliteView){
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			 }
			 
			 googleMap.setOnMarkerClickListener(this);
		   
			 googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				  // Custom window so the snippet can be rendered as HTML
				  private final View window = getLayoutInflater().inflate(R.layout.mapshowinfo,	null);

			      @Override
			      public View getInfoWindow(Marker marker) {
			    	  
			    	String title = marker.getTitle();
				    TextView textTitle = window.findViewById(R.id.textViewMarkerInfoTitle);
					if (textTitle != null) {
						SpannableString titleText = new SpannableString(title);
						textTitle.setText(titleText);
					}
					
					String snippet = marker.getSnippet();
		    	    TextView txtSnippet = window.findViewById(R.id.textViewMarkerInfo);
		    	    
		    	    if(txtSnippet != null) {
		        	    // The snippet is parsed as HTML, so markup in it shows as formatting.
		        	    Spanned spannedContent = Html.fromHtml(snippet);
		        	    txtSnippet.setText(spannedContent, TextView.BufferType.SPANNABLE);
		        	}
		            return window;
		          }

			      @Override
			      
			      public View getInfoContents(Marker marker) {
			          // getInfoWindow returns a view on every call, so the map does not fall back
			          // to these contents.
			          return null;
			      }
			});
			 
		 }
		 
		 return true;
	 }

	 public void messageDialog(String theMsg) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("");
			alert.setMessage(theMsg);
			alert.setNegativeButton("Close",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog,
			                    int whichButton) {
			            	 // Close finishes the activity, so each message shown here ends the
			            	 // screen.
			            	 finish();
			            }
			        });
			
			alert.create().show();	
			
		}

	 /**
	  * If one of the markers is clicked then bring up its info
	  */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map skips its default info window and camera
		// move.
		if(myOverlay!=null) {
			if (marker.equals(myOverlay.marker)) {
				myOverlay.startShowInfopAsync();
				return true;
			}
		} else if(myOverlayList!=null) {
			// Linear search for the hop whose marker was tapped; an unmatched marker falls through
			// to false.
			for(int i=0; i<myOverlayList.size(); i++) {
				if (marker.equals(myOverlayList.get(i).marker)) {
					myOverlayList.get(i).startShowInfopAsync();
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater oMenu = getMenuInflater();
		oMenu.inflate(R.menu.mapsmenu, menu);
		
		if(myOverlay==null) {
			// The info item is offered only in single-IP mode.
			menu.removeItem(R.id.itemInfo);
		}
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean buildIn = true;
		
		if(item.getItemId() == R.id.mapStreet) {
			mapPreferences.edit().putBoolean(MAP_PREFERENCES_IS_SATELLITE, false).apply();
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (item.getItemId() == R.id.mapSat) {
			mapPreferences.edit().putBoolean(MAP_PREFERENCES_IS_SATELLITE, true).apply();
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (item.getItemId() == R.id.mapCenter) {
			centerCamera();
		} else if (item.getItemId() == R.id.itemInfo) {
			try	{
				// In route mode myOverlay is null; the item is removed then, and any exception is
				// only logged.
				myOverlay.startShowInfopAsync();							
        	} catch (Exception e) {
        		e.printStackTrace();
            }			
		} else {
			buildIn =  false;
		}
	
		// Unhandled items return false, so they are not consumed here.
		return buildIn;
	
	}
}
