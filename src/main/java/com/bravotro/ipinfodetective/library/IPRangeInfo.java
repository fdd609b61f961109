/*
 * Shows the result of a server lookup over an IP range as a list of flagged addresses. onCreate
 * takes the range ends from saved state or the intent, builds the list with a header and footer,
 * and starts IpRangeAsync. Its background step posts the range to the server and stores the reply
 * text in result. Back on the UI thread, populateList splits that reply into records, builds the
 * adapter, and leaves the count in nrIPFound for the header. Tapping a row opens the detail screen
 * for its IP, a long press shows its note and obs in a dialog, and subclasses supply the analytics
 * and ad hooks.
 */
package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotro.utils.Constants;
import com.bravotro.utils.MyHttpClient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public abstract class IPRangeInfo  extends Activity {

	/**
	 * Number of records in the last parsed reply, one less than its "+"-separated parts; set by
	 * populateList and read to build the header text.
	 */
	private int nrIPFound;  
    private TextView ipRangeInfoTxt;    
    private TextView headerText;
    private TextView headerText2;
    private ListView listView1;  
    private String mIPFrom;
    private String mIPTo;

	IPRangeInfoAdapter adapter = null; // Custom Adapter
	/**
	 * Raw reply from the server, or "error" after an I/O failure; written on the background
	 * thread, read by populateList after the task ends, and kept across rotation.
	 */
	public String result = "";
	public String ip = "";
	public String listTitle = "";
	/**
	 * ip, listTitle, belong, note, obs and warning are scratch values for the record being parsed.
	 * They are cleared for each record, so a short record leaves its missing fields empty.
	 */
	public String belong = "";
	public String note = "";
	public String obs = "";
	public String warning = "";
	/**
	 * The running lookup; startLookUpAsync cancels any earlier one before making a new one, and
	 * onDestroy cancels it.
	 */
	public AsyncTask<Void, Void, Void> myAsyncIpRangeInfo = null;
	
	/**
	 * Called with an event name each time the screen starts.
	 */
	public abstract void flurryOnEvent(String key);
	/**
	 * Called when a lookup reaches onPostExecute, whether it worked or not.
	 */
	public abstract void requestAd();

    @Override
	protected void onStart()
	{
	    super.onStart();
		flurryOnEvent("Investigate Range");
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	}

	/** A lookup still running ends with this screen (a rotation makes a new one, which looks again). */
	@Override
	protected void onDestroy()
	{
		if (myAsyncIpRangeInfo != null) {
			myAsyncIpRangeInfo.cancel(true);
			((IpRangeAsync) myAsyncIpRangeInfo).progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);  	
        setContentView(R.layout.iprange);            

        ipRangeInfoTxt = findViewById(R.id.textViewIPRangeInfo);
        nrIPFound = 0;
        
        // Saved state first, then the intent extras
        mIPFrom = savedInstanceState != null ? savedInstanceState.getString("ipFrom") : null;
        if (mIPFrom == null) {
			Bundle extras = getIntent().getExtras();
			mIPFrom = extras != null ? extras.getString("ipFrom") : null;
		}    
        
        mIPTo = savedInstanceState != null ? savedInstanceState.getString("ipTo") : null;
        if (mIPTo == null) {
			Bundle extras = getIntent().getExtras();
			mIPTo = extras != null ? extras.getString("ipTo") : null;
		}      
        
		listView1 = findViewById(R.id.myList);
		
		LayoutInflater layoutInflater = getLayoutInflater();
		View header = layoutInflater.inflate(R.layout.listview_header_row, null);
		headerText = header.findViewById(R.id.txtHeader);
		headerText2 = header.findViewById(R.id.txtHeader2);
		// Both ends are needed to name the range; with either missing the header says undefined.
		if (mIPTo != null && mIPFrom != null) {
			headerText2.setText("Searched: " + mIPFrom + "-" + mIPTo);
		} else {
			headerText2.setText("Searched: undefined");
		}
		// The header takes list position 0, so the listeners below map positions to adapter items
		// by subtracting one.
		listView1.addHeaderView(header);
		
		View footer = layoutInflater.inflate(R.layout.list_view_footer_row, null);
		listView1.addFooterView(footer);
						
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	        		        		        		        		
	    		if(adapter != null){
	    			// Position 0 is the header and anything past getCount() is the footer; with 3
	    			// records, positions 1 to 3 map to items 0 to 2 and position 4 does nothing.
	    			if( position == 0 || position > adapter.getCount()) {    				
	    				
	    			}	    					                        
	                else {   
	                	Intent i = new Intent();	                	
	                	// Opens the detail screen by class name for the tapped IP, marked as not
	                	// the first launch.
	                	i.setClassName(Constants.PACKAGE_NAME, Constants.ipInfoDetectiveActivity);
	                	i.putExtra("ip",adapter.getItem(position-1).ip);
	                	i.putExtra("isFirstTime", false);
	                	startActivity(i);
	                }
    			}
	            else
	                Toast.makeText(IPRangeInfo.this, "Adapter null", Toast.LENGTH_SHORT).show();
	    	}
        });  
        
        listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {	        		        		        		        		
	    		if(adapter != null){
	    			if( position == 0 || position > adapter.getCount()) {    				
	    				
	    			}	    					                        
	                else {   	
	                	// Shows the record's note as the title and its obs as the body. Returning
	                	// true takes the long press, so no normal click fires after it.
	                	createDialogInfo(adapter.getItem(position-1).note ,adapter.getItem(position-1).obs);
	                }
	    		}
	            else
	                Toast.makeText(IPRangeInfo.this, "Adapter null", Toast.LENGTH_SHORT).show();
	    		return true;
	    	}
        });  

        startLookUpAsync();
    }
    
	/**
	 * Info dialog whose single OK button only closes it.
	 */
	public void createDialogInfo(String info, String obs) {	
		AlertDialog.Builder alertEdit = new AlertDialog.Builder(this);
		alertEdit.setTitle(info);
		alertEdit.setMessage(obs);

		alertEdit.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});

		alertEdit.show();
	}
    
    public void message(String theMsg){
    	Toast.makeText(this, theMsg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Turns result into list rows and returns true only when a new adapter was set. On false the
     * reason is written into ipRangeInfoTxt and any earlier adapter stays on the list. Callers
     * read nrIPFound afterwards for the header.
     */
    public boolean populateList() {
    	
    	// getIPRangePage returns "error" only after an I/O failure.
    	if(result.equals("error")){
    		ipRangeInfoTxt.setText("No internet connection or server error");
    		return false;                	 
    	}   	    	
    	
        // An empty reply means the server found nothing to flag.
        if(result.equals("")) { // check if not found
        	ipRangeInfoTxt.setText("Nothing suspicious found");
        	return false; 
		}
        
        String[] infoParts = result.split("\\+");        
        
        final int countParts = infoParts.length;  
        // Set before the count check, so a reply with no "+" leaves it at 0.
        nrIPFound = countParts-1;
        if(countParts > 1) {
            IPRangeInfoData[] ipRange_data = new IPRangeInfoData[countParts - 1];
            for(int j=1; j < countParts ;j++) {          
            	ip = "";
            	listTitle = "";
            	note = "";
            	belong = "";
            	obs = "";
            	warning = "";
            	int c = 0;
            	// Part 0 is skipped and the rest are read from last to first: for "h+A+B",
            	// nrIPFound is 2, row 0 comes from B and row 1 from A.
            	String[] splits = infoParts[countParts - j].split(";");
            	final int count = splits.length;
        		if(c < count && count >= 0) {
            		// The first field is the address as a number. If it is not numeric the whole
            		// reply is dropped, even when earlier records parsed, and the message depends
            		// on the shared connectivity flag.
            		if(IPInfoDetectiveActivity.isNumeric(splits[c])){
            			ip = IPInfoDetectiveActivity.intToIp(Long.parseLong(splits[c]));
            			c++;
            		}
            		else{
                		if(IPInfoDetectiveActivity.isInternetConnection){
                			ipRangeInfoTxt.setText("Server error");
                		}
                		else{
                			ipRangeInfoTxt.setText("No internet connection");
                		}
            			return false;                                    			
            		}
            	}
            	// Fields are taken in fixed order after the address: listTitle, note, belong, obs,
            	// warning. A record "N;A;B" gives ip from N, listTitle A and note B, and the rest
            	// stay empty.
            	if(c < count ) {
            		listTitle = splits[c];
            		c++;
                	if(c < count ){
                		note = splits[c];
                		c++;
                    	if(c < count ){
                    		belong = splits[c];
                    		c++;
                        	if(c < count ){
                        		obs = splits[c];
                        		c++;
                            	if(c < count ){
                            		warning = splits[c];
                            		c++;
                                }   
                            }  
                        }   
                	}                		
            	}
            	
	    		// warning picks the row icon: "red" and "yellow" get their own lights, and any
	    		// other value, empty included, gets green. The row title is taken from belong.
	    		switch (warning) {
				case "red":
					ipRange_data[j-1] = new IPRangeInfoData(R.drawable.red_light, belong, ip, note, obs);
					break;
				case "yellow":
					ipRange_data[j-1] = new IPRangeInfoData(R.drawable.yellow_light, belong, ip, note, obs);
					break;
				default:
					ipRange_data[j-1] = new IPRangeInfoData(R.drawable.green_light, belong, ip, note, obs);
					break;
				}
    		}
            
        	// The old adapter is emptied before the new one replaces it; any exception there is
        	// only logged.
        	if(adapter != null) {
        		try{
        			adapter.clear();
        		}catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
    		adapter = new IPRangeInfoAdapter(this, R.layout.listview_item_row, ipRange_data);
    		listView1.setAdapter(adapter);  
    		
    		return true;
        }
        else{
    		// Reached when the reply has no "+", which includes the starting value getIPRangePage
    		// returns for a non-OK response.
    		if(IPInfoDetectiveActivity.isInternetConnection){
    			ipRangeInfoTxt.setText("Server error. Please try again later");
    		}
    		else{
    			ipRangeInfoTxt.setText("No internet connection");
    		}    		
    		return false;                	                
        }                
    }
    
    /**
     * Keeps at most one lookup per screen by cancelling the previous task first.
     */
    private void startLookUpAsync() {
		if (myAsyncIpRangeInfo != null) {
			myAsyncIpRangeInfo.cancel(true);
			myAsyncIpRangeInfo = null;
		}
		myAsyncIpRangeInfo = new IpRangeAsync();
		myAsyncIpRangeInfo.execute();
	}

	/**
	 * Client for https requests, built by MyHttpClient from the application context.
	 */
	public DefaultHttpClient getClientSSL() {  
		return new MyHttpClient(getApplicationContext());  
	} 

    /**
     * Client for plain http: HTTP/1.1, UTF-8 content, no Expect 100-continue handshake, and a
     * thread-safe connection manager with http and https schemes registered.
     */
    public DefaultHttpClient getClient()
    {		      
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        params.setBooleanParameter("http.protocol.expect-continue", false);

        // registers schemes for both http and https
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));

        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);     
    }   
    
	/**
	 * Runs on the background thread. Posts the range and the app's version code to
	 * getiprangeinfo.php, as query parameters with no body, over https or http as Constants.isSSL
	 * says, and returns the reply body. A non-OK status or a missing entity returns page's
	 * starting value, and an IOException returns "error". Any other exception reaches
	 * doInBackground.
	 */
	private String getIPRangePage(){
		try{  
			String page = "***";
			
			PackageInfo pinfo = null;
			try {
				pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Stays 0 if the package lookup fails and is still sent in the query.
			int versionNumber=0;
			if (pinfo != null){
				versionNumber = pinfo.versionCode;
			}
       		
			HttpPost post;
			HttpClient hc;    
				
			if(Constants.isSSL) 
			{
				hc = getClientSSL();
	    		post = new HttpPost("https://"+Constants.host+"/iptocountry/getiprangeinfo.php?versionCode="+versionNumber+"&version="
	    				        +Constants.version+"&ipfrom="+mIPFrom+"&ipto="+mIPTo );
			}
			else
			{
				hc = getClient();
	    		post = new HttpPost("http://"+Constants.host+"/iptocountry/getiprangeinfo.php?versionCode="+versionNumber+"&version="
        				+Constants.version+"&ipfrom="+mIPFrom+"&ipto="+mIPTo );
			}
      		 
	   		HttpResponse rp = hc.execute(post);
       		 
	   		if(rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	   			HttpEntity entity = rp.getEntity();
	   			if (entity != null) {  
	   				page = EntityUtils.toString(rp.getEntity());  
	   			}
	   		}
	   		return page;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return "error";
		}
	}
    
    /**
     * Saves the range and raw reply so the recreated screen can redraw the list before a new
     * lookup ends.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putString("ipFrom", mIPFrom); 
    	savedInstanceState.putString("ipTo", mIPTo);    	
    	savedInstanceState.putString("Results", result);
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		mIPFrom = savedInstanceState.getString("ipFrom");
		mIPTo = savedInstanceState.getString("ipTo");
		result = savedInstanceState.getString("Results");		
		// An empty saved result draws nothing here; the lookup started in onCreate still runs and
		// fills the list when it ends.
		if (!result.equals("") && populateList()) {
			ipRangeInfoTxt.setVisibility(View.GONE);
			// Set the text of the header
			if (nrIPFound == 0) {
				headerText.setText("Nothing suspicious found");
			} else if (nrIPFound == 1) {
				headerText.setText("Found " + nrIPFound + " IP");
			} else {
				headerText.setText("Found " + nrIPFound + " IPs");
			}
			// Set the text for searched range.
			headerText2.setText("Searched: " + mIPFrom + "-" + mIPTo);
		}
    }
    
    public void messageView(String message) {
    	Toast.makeText(IPRangeInfo.this, message, Toast.LENGTH_SHORT).show();    	
    }
    
    /**
     * onPreExecute shows a cancellable progress dialog, doInBackground fetches into result, and
     * onPostExecute fills the list. Cancelling the dialog cancels the task, so onCancelled runs
     * instead of onPostExecute and closes the dialog.
     */
    class IpRangeAsync extends AsyncTask<Void, Void, Void>
	{						
	    /**
	     * Created along with the task; onDestroy reaches it through a cast to close it.
	     */
	    protected ProgressDialog progressDialog = new ProgressDialog(IPRangeInfo.this);
	    /**
	     * Stays empty unless doInBackground caught an exception other than IOException.
	     */
	    String errorMessage = "";
	    
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while the screen is not closing.
			if (!isFinishing()) {
				headerText.setText("Private I working");
				progressDialog.setTitle("Private I");
				progressDialog.setMessage("Investigating...");
				progressDialog.show();
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						try {
							IpRangeAsync.this.cancel(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
        }
        
		@Override
        protected Void doInBackground(Void... params) {        	 
			try { 
				result = getIPRangePage();
			}
			catch (Exception e) { 
				errorMessage = e.getMessage();
			}
			return null;
        }
	    
	    @Override
	    protected void onPostExecute(Void result) {
			// Skips all UI work once the screen is closing.
			if (!isFinishing()) {
				super.onPostExecute(result);
				
				progressDialog.cancel();
				
				// Empty means the fetch returned, though result may still be "error" or a reply
				// populateList rejects.
				if (errorMessage.equals("")) {
					headerText2.setText("Searched: " + mIPFrom + "-" + mIPTo);
					requestAd();
					if (populateList()) {
						ipRangeInfoTxt.setVisibility(View.GONE);
						// Set the text of the header
						if (nrIPFound == 0) {
							headerText.setText("Nothing suspicious found");
						} else if (nrIPFound == 1) {
							headerText.setText("Found " + nrIPFound + " IP");
						} else {
							headerText.setText("Found " + nrIPFound + " IPs");
						}						
					} else {
						// populateList has already said why in the body text.
						headerText.setText("Nothing suspicious found");
					}
				} else {
					requestAd();
					headerText.setText("Private I investigation error");
					ipRangeInfoTxt.setText("Error");
				}
			}
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        progressDialog.dismiss();
	    }
	}
}
