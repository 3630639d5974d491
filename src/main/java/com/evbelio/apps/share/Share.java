/*
 * Main screen that lists installed non-system applications, lets the user tick some, and shares
 * their names and store links as plain text through a chooser. onCreate loads the sorted list on a
 * background thread behind a progress dialog. A main-thread Handler then attaches the resulting
 * AppsAdapter to the list view. The two image buttons drive select-all and share, and touch
 * listeners swap their pressed images. The include-link preference, reread on every resume,
 * decides whether this app's own entry is appended to the shared text.
 */
package com.evbelio.apps.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Share extends Activity implements View.OnClickListener, View.OnTouchListener {
    
	static final String adMobID = "YOUR_ADMOB_PUBLISHER_ID";
	static final String analyticsID = "YOUR_ANALYTICS_TRACKING_ID";
	protected List<ApplicationInfo> pkgAppsList;
	private AppsAdapter appsAdapter;
	private GoogleAnalyticsTracker tracker;
	private SharedPreferences prefs;
	/**
	 * Whether the shared text ends with this app's own entry; InitPreferences refreshes it.
	 */
	private boolean includeLink = true;
	
	ProgressDialog progressDialog;
	
	private ListView lv;
	
	private ImageButton btnSelectAll;
	private ImageButton btnShare;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        InitPreferences();
        InitAd();
        InitTracker();
        
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        btnSelectAll = (ImageButton)findViewById(R.id.selectAll);
        btnShare = (ImageButton)findViewById(R.id.appShare);
        
        btnSelectAll.setOnClickListener(this);
        btnSelectAll.setOnTouchListener(this);
        btnShare.setOnClickListener(this);
        btnShare.setOnTouchListener(this);
        
		// The last argument makes the dialog non-cancelable, so it stays up until the handler
		// dismisses it after the adapter is attached.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true,false);
		
        // Final handler
		 Handler myhandler = new Handler() {
			
			// Runs on the main thread, because the Handler was created there in onCreate, so
			// touching the list view and the dialog is allowed here.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);     	        	
			
				lv = (ListView) findViewById(R.id.appsList); 
				lv.setAdapter(appsAdapter);
				
				dialog.dismiss();
			}
		};
		
		// Initial Thread
		   Thread th = new Thread( new Runnable() 
		   { 
		       @Override 
		       public void run() 
		       { 
		    	        		    	        
				    // Querying the package manager and loading every label happen off the main
				    // thread; the adapter is only constructed here and is attached to the view
				    // later.
				    pkgAppsList = getApplicationsOrderedList();
				    appsAdapter = new AppsAdapter(Share.this, R.layout.row,pkgAppsList);		        
		    	    
		        	// Finished loading data
		        	myhandler.sendEmptyMessage(0);
		       } 
		   });
		th.start(); 
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Reread on each resume so that a change made in the preferences screen applies when the
    	// user returns.
    	this.InitPreferences();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Stops the tracker started in InitTracker.
    	tracker.stop();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();

    }
    
    public void onClick(View view)
    {
    	switch(view.getId())
    	{
    		case R.id.selectAll:
    			this.setAll(true);
    			break;
    		case R.id.appShare:
    			this.shareApps();
    			break;
    	}
    }
    
    public boolean onTouch(View view, MotionEvent ev)
    {
    	switch(view.getId())
    	{
    		case R.id.selectAll:
    			this.changeSelectAllImage(ev);
    			break;
    		case R.id.appShare:
    			this.changeShareImage(ev);
    			break;
    	}
    	
		// Returning false leaves the event unconsumed, so the button still receives its click and
		// onClick runs after the image swap.
		return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         
        boolean result;
        switch (item.getItemId()) {
        
            case R.id.mi_preferences:
            	startPreferencesIntent();
            	result = true;
            	break;
                         
            case R.id.mi_rate:
            	startRateIntent();
            	result = true;
            	break;
             
            case R.id.mi_support:
            	startSupportIntent();
            	result = true;
            	break;
            
            case R.id.mi_more:
            	startMoreIntent();
            	result = true;
            	break;
                     
            default:
                // Items not handled above go to the default handling, which also decides the
                // return value.
                result = super.onOptionsItemSelected(item);
                break;
        }
         
        return result;
    }
	
    private void startMoreIntent()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:%22Example%20Studio%22"));
    	startActivity(intent);
    }
    
    private void startRateIntent()
    {
		// Points the store at this app's own package.
		String APP_MARKET_URL ="market://details?id=" + getPackageName();
		
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(APP_MARKET_URL));
	    startActivity(intent);
    }
    
    private void startPreferencesIntent()
    {
    	Intent intent = new Intent(this, SharePreferences.class);
    	startActivity(intent);
    }
    
    private void startSupportIntent()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT,"");
        
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.lblSendMail)));
    }
    
	private void setAll(boolean value)
	{
		// Flips the adapter's current state, so successive presses alternate between selecting and
		// clearing every row.
		boolean checkAll = appsAdapter.getCheckAll();
		appsAdapter.setCheckAll(!checkAll);
		
		// Redraws the visible rows so their checkboxes reflect the new selection.
		appsAdapter.notifyDataSetChanged();
	}
	
	
	private void InitAd()
	{
        // Create the adView
        AdView adView = new AdView(this, AdSize.BANNER, adMobID);

		FrameLayout layout = (FrameLayout)findViewById(R.id.banner2_layout);
        // Add the adView to it
		layout.addView(adView);
		
		 // Initiate a generic request to load it with an ad
	    AdRequest request = new AdRequest();
	    adView.loadAd(request);
	    
	}
	
	private void InitTracker()
	{
		tracker = GoogleAnalyticsTracker.getInstance();

	    // Start the tracker, dispatching every 20 seconds
	    tracker.start(analyticsID, 20,this);
		 
		// Records one view of the main screen at startup.
		tracker.trackPageView("/main");
	}
	
	private void startShareIntent(String body)
	{
		if ( body.trim() != "" )
		{
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.lblBodyHead));
	        shareIntent.putExtra(Intent.EXTRA_TEXT,body);
	        
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.lblShareAppsTitle)));
		}
	}
	
	private void shareApps()
	{
		String mailBody = "";
		List<ApplicationInfo> items = appsAdapter.getApps();
		Log.i("Share:","Selected apps size: " + items.size() );
		ArrayList<Integer> selectedItems = appsAdapter.getSelectedItems();
		
		// With nothing selected, a toast is shown and no share intent starts.
		if ( selectedItems.size() > 0 )
		{			
			// Entries follow the order in selectedItems, which is the order positions were added,
			// not label order.
			for( int iii = 0; iii < selectedItems.size(); iii++ )
			{
				int position = selectedItems.get(iii);
				ApplicationInfo app = items.get(position);
				
				mailBody += getAppDetails(app);
				mailBody += "\n\n";
			}
			
			if ( includeLink )
				mailBody += getAppDetails(this.getApplicationInfo());
			
			// Example: positions [2, 0] with includeLink on give entry 2, a blank line, entry 0, a
			// blank line, this app's entry and a final blank line.
			mailBody += "\n\n";
	
			startShareIntent(mailBody);
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.lblNoApps), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void changeShareImage(MotionEvent event)
	{
		// Shows the pressed image on finger down; up or an outside touch restores the normal one,
		// and other actions leave the image as it is.
		if ( event.getAction() == MotionEvent.ACTION_DOWN)
		{
			btnShare.setImageResource(R.drawable.share_pressed);
		}
	    else
		{
		    if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)||(event.getAction() == MotionEvent.ACTION_UP)) 
		    {
		    	btnShare.setImageResource(R.drawable.share);
		    }
		}
	}
	
	private void changeSelectAllImage(MotionEvent event)
	{
		// Gives the select-all button the same press feedback that changeShareImage gives the
		// share button.
		if ( event.getAction() == MotionEvent.ACTION_DOWN)
		{
			btnSelectAll.setImageResource(R.drawable.selectall_pressed);
		}
	    else
		{
		    if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)||(event.getAction() == MotionEvent.ACTION_UP)) 
		    {
		    	btnSelectAll.setImageResource(R.drawable.selectall);
		    }
		}
	}
	
	// App details
	private String getAppDetails(ApplicationInfo app)
	{
		String appDetails = "";
		// Builds three lines: the label, the word Download:, and the store web address ending in
		// the package name; there is no trailing newline, so shareApps adds the separators.
		appDetails += app.loadLabel(getPackageManager()) + "\n";
		appDetails += "Download:\n";
		appDetails += "https://market.android.com/details?id=" + app.packageName;
		
		return appDetails;
	}
	
	// Load non-system applications sorted by label; applications with the same label keep only one entry.
	private List<ApplicationInfo> getApplicationsOrderedList()
    {
		
		final PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
      
        //Use a custom comparator to compare the key-strings... You can use .toLowerCase as well :)
        TreeMap<String, ApplicationInfo> tMap = new TreeMap<String, ApplicationInfo>(String.CASE_INSENSITIVE_ORDER);
                
        for(int i=0; i<packages.size(); i++) 
        {
        	// Bitwise test of the system flag; packages carrying it are skipped.
        	if ( (packages.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ){continue;}
            // Create a key value pair by using the application-label as the key and the application info as the value
        	ApplicationInfo ai = packages.get(i);
            tMap.put((String)ai.loadLabel(getPackageManager()), ai);
            
        }
        
        // The raw list is no longer needed once its entries are in the map.
        packages.clear();
        
        List<ApplicationInfo> pkgAppsList = new ArrayList<ApplicationInfo>();

        //Iterate through the returned mappings!
        for(ApplicationInfo appInfo : tMap.values())
        {
        	pkgAppsList.add(appInfo);
        }

        tMap.clear();
        
        return pkgAppsList;
    }
	
	private void InitPreferences()
	{
		 // Fetched once and kept; later calls only reread the value.
		 if ( prefs == null )
		 {
	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 }
 	     
	   // getBoolean throws ClassCastException when the key holds a non-boolean value; the catch
	   // then falls back to including the link.
	   try{	
			this.includeLink = prefs.getBoolean("pref_include_link",true);
	   }
	   catch(Exception ex)
	   {
		   this.includeLink = true;
	   }
	}
}
