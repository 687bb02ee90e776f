/*
 * Hosts a BndNav subclass created in onCreate and ties GPS to the activity lifecycle, calling
 * gpsStart in onStart and gpsStop in onStop unless setAutoGpsStartStop(false) leaves that to other
 * code. The subclass shows a non-cancelable dialog when GPS is off, offering to open the location
 * settings.
 */
package com.syterix.android.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class BndNavActivity extends Activity {
	
	private static class BndNavImp extends BndNav {
		
		/**
		 * Cleared through AllowGpsDisabledAlert to suppress the dialog, in which case gpsStart
		 * returns false at once when GPS is off.
		 */
		public boolean showGpsDisabledAlert = true;
	
		public BndNavImp(Context context) {
			super(context);
		}
		
		private void showGpsOptions() {
			
		        Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        // context is this activity, passed in at construction.
		        context.startActivity(gpsOptionsIntent);
		}
	
	
		@Override
		protected void createGpsDisabledAlert() {
			if ( ! showGpsDisabledAlert ) {
				return;
			}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.alert_gps)
			       .setCancelable(false)
			       .setPositiveButton(R.string.enable_gps,  new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface d, int id) {
					showGpsOptions();
				}
				
			       });
			builder.setNegativeButton(R.string.cancel,   new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
			        	dialog.cancel();
			        }
			
			});
	
			final AlertDialog alert = builder.create();
			alert.show();
	
		}
	}
	
	private BndNavImp bndNav;
	private boolean gpsStartStop = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	bndNav = new BndNavImp(this);
    }

	
    @Override
    protected void onStart() {
    	// Read on each start, so the flag must be set before onStart to affect it.
    	if (gpsStartStop) {
    		bndNav.gpsStart();
    	}
    	
    	super.onStart();
    }
    
    @Override
    protected void onStop() {

    	if (gpsStartStop) {
    		bndNav.gpsStop();
    	}
    	
    	super.onStop();
    }

    public void setAutoGpsStartStop(boolean gpsStartStop) {
    	this.gpsStartStop = gpsStartStop;
    }

    public void AllowGpsDisabledAlert(boolean allow) {
    	// Before onCreate there is no instance, and the call has no effect.
    	if (bndNav != null) {
    		bndNav.showGpsDisabledAlert = allow;
    	}
    }
}
