/*
 * Checks at launch whether the device is rooted and whether the battery statistics file exists,
 * and shows each result as an icon and text. A button then deletes that file through a root shell
 * and reports the outcome in a toast. An interstitial ad is requested in onCreate and shown later
 * by displayInterstitial, which does nothing until the ad has loaded. Without root, a dialog that
 * cannot be cancelled tries to show the ad and then closes the activity.
 */
package pt.evtatia.batterycalibration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Written to the root shell by calibrateBattery; the path is the same one checked for
	 * existence in onCreate.
	 */
	private String cmd = "rm /data/system/batterystats.bin";
	
	/**
	 * Set once in onCreate and used only to choose the file check's icon and text.
	 */
	private boolean mFileFound;
	/**
	 * Read by the button listener to choose between calibrating and a failure toast.
	 */
	private boolean mRooted;

	private InterstitialAd mInterstitial;
	
	private ImageView mRootedCheck;
	private ImageView mFileCheck;
	private TextView mRootedCheckText;
	private TextView mFileCheckText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		mInterstitial = new InterstitialAd(this);

		mInterstitial.setAdUnitId(getString(R.string.interstitial_ad_id));

		// Loading starts here so the ad has time to become ready before displayInterstitial is
		// called.
		requestInterstitial();
		
		mRootedCheck = (ImageView) findViewById(R.id.imageview_check_root);
		mRootedCheckText = (TextView) findViewById(R.id.check_root);
		mFileCheck = (ImageView) findViewById(R.id.imageview_check_file);
		mFileCheckText = (TextView) findViewById(R.id.check_file);
		
		// Runs a `which su` process synchronously on the UI thread and is true only if that
		// process prints at least one line.
		mRooted = RootUtil.isDeviceRooted();
		
		//dialog to display if device isn't rooted
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// Because of setCancelable(false), back cannot dismiss the dialog, so the user leaves only
		// through its button, which finishes the activity.
		builder.setMessage(getString(R.string.no_root_alert_message))
       		.setCancelable(false)
       		.setTitle(getString(R.string.no_root_alert_title))
       		.setPositiveButton(getString(R.string.no_root_alert_button),
       			new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               displayInterstitial();
	               MainActivity.this.finish();
	           }
		});
		
		//checking if file exists
		File file = new File("/data/system/batterystats.bin");
		if (file.exists()){
			mFileFound = true;
		}

		else {
			mFileFound = false;
		}
		
		//device is rooted
		if (mRooted){
			mRootedCheck.setImageResource(R.drawable.ic_check_ok);
			mRootedCheckText.setText(R.string.main_screen_rooted);
		}
		else {
			mRootedCheck.setImageResource(R.drawable.ic_check_error);
			mRootedCheckText.setText(R.string.main_screen_rooted_fail);
			builder.create().show();
		}
		if (mFileFound){
			mFileCheck.setImageResource(R.drawable.ic_check_ok);
			mFileCheckText.setText(R.string.main_screen_file);
		}
		else {
			mFileCheck.setImageResource(R.drawable.ic_check_error);
			mFileCheckText.setText(R.string.main_screen_file_fail);
		}
	
		// Created here but not started; the click listener starts it at most once, so the delayed
		// ad follows only the first click, in either branch.
		final Thread interstitialThread = new Thread() {
		    @Override
		    public void run() {
		        try {
		            // Sleeping on this background thread keeps the UI responsive and leaves the
		            // toast visible for 2.5 seconds before the ad.
		            Thread.sleep(2500);
		            // Showing the ad touches views, so the call is posted back to the UI thread.
		            runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		               		displayInterstitial();
		                }
		            });
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		};
		
		Button calibrateButton = (Button) findViewById(R.id.CalibrationButton);
		
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mRooted){
					// calibrateBattery blocks the UI thread until the su process exits, so the
					// toast appears only after the shell finishes.
					Toast.makeText(getApplicationContext(), calibrateBattery() ? "Battery calibration successful!" : "Battery calibration failed", Toast.LENGTH_LONG).show();
					// a thread can only be started once
					if (interstitialThread.getState() == Thread.State.NEW) {
						interstitialThread.start();
					}
				}
				else{
					Toast.makeText(getApplicationContext(), "Battery calibration is not possible: device is not rooted", Toast.LENGTH_LONG).show();
					if (interstitialThread.getState() == Thread.State.NEW) {
						interstitialThread.start();
					}
				}
			}
		});
		
	}

	
	private boolean calibrateBattery() {
	    
	    Process process = null;
	    DataOutputStream os = null;

	    try {
	        // The command goes to su's standard input, and "exit" then closes the root shell with
	        // rm's status, so true means the file was removed.
	        process = Runtime.getRuntime().exec("su");
	        os = new DataOutputStream(process.getOutputStream());
	        os.writeBytes(cmd+"\n");
	        os.writeBytes("exit\n");
	        os.flush();
	        // waitFor returns the shell's exit status; if su cannot be started or the wait is
	        // interrupted, the catch below reports false.
	        return process.waitFor() == 0;
	    }
	    catch (IOException | InterruptedException e) {
	        Log.w("ROOT", "Error executing internal operation", e);
	        return false;
	    }
	    finally {
	    	// Runs on every path, so the su process is destroyed after both success and failure.
	    	if (process != null) process.destroy();
	    }
	}
	
	//not used
	private boolean checkPlugged(Intent intentBattery){

		    int pluggedState = intentBattery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);    
		    if (pluggedState != 0)
		        return true;
		    else
		        return false;
		}

	//not used
	private float checkBatteryLevel(Intent intentBattery){

		    int  level = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int  scale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		    return (float) level/scale;
		}
	
	public void requestInterstitial(){
        mInterstitial.loadAd(new AdRequest.Builder().build());
	}
	
	public void displayInterstitial(){
		// Guarding show with isLoaded means a call made before loading finishes, or after a failed
		// load, does nothing.
		if (mInterstitial.isLoaded()){
			mInterstitial.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the rate item is handled; returning false for any other item lets the framework
		// keep processing it.
		switch (item.getItemId()) {
		case R.id.actionbar_rate:
		    final Intent intent = new Intent(Intent.ACTION_VIEW);
		    // Opens this package's store listing through an ACTION_VIEW intent.
		    intent.setData(Uri.parse("market://details?id=pt.evtatia.batterycalibration"));
		    startActivity(intent);
		    return true;

		default:
			return false;
		}
	}
}
