/*
 * Builds a settings menu whose entries depend on SyncEngine feature flags, and sends each tap to a
 * profile screen, an email composer, an account-linking dialog or the multi-device sync screen.
 * Entries are matched by their localized caption, so onCreate and onItemClick must localize the
 * same keys. Each linking flow sends its values to the server, reads a JSON reply whose "error"
 * flag decides success, then saves preferences, clears some UserDatabase rows and restarts
 * LaunchScreen with force_sync and no_delay. The exhibitor flow always runs showLinkDialog, then
 * linkAccount, then postSync, and multi-device sync reports back through onActivityResult.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.showcase12.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements SyncEngine.Delegate so that onActivityResult can pass this activity to
 * SyncEngine.sync as the callback target; its syncDone callback is empty.
 */
public class Settings extends ListActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate  {
	
	/**
	 * Request code given to startActivityForResult for MultiDeviceSync and compared in
	 * onActivityResult; any value works as long as both places read this same field.
	 */
	private int MULTI_DEVICE_SYNC = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The add order fixes the menu order: optional profile login and badge link, then the
        // three fixed entries, then optional exhibitor link and multi-device sync. Each flag
        // defaults to false, so a flag that is absent hides its entry.
        ArrayList<String> options = new ArrayList<String>();
        if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
        	options.add(SyncEngine.localizeString(this, "Online Profile Login"));
        }
        if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
        	options.add(SyncEngine.localizeString(this, "Link My Badge"));
        }
        options.add(SyncEngine.localizeString(this, "MyProfile"));
        options.add(SyncEngine.localizeString(this, "Invite your Friends"));
        options.add(SyncEngine.localizeString(this, "Email all Notes"));
        if (SyncEngine.isFeatureEnabled(this, "linkExhibitorAccount", false)) {
        	options.add(SyncEngine.localizeString(this, "Link Exhibitor Account"));
        }
        if(SyncEngine.isFeatureEnabled(this, "multidevicesync", false)) {
        	options.add(SyncEngine.localizeString(this, "Multi Device Sync"));
        }
		//Add the application version that is currently running.
		TextView versionNumber = (TextView) findViewById(R.id.version);
		// If the package lookup throws, pi stays null and the version TextView keeps whatever text
		// the layout gives it.
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null)
			versionNumber.setText("Follow Me v"+pi.versionName);
        // Each caption is shown in text1 of the built-in one-line row; onItemClick reads the same
        // strings back with getItem.
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1,
                options);
        
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
	}

	/**
	 * Picks the action by comparing the tapped caption with freshly localized strings rather than
	 * by position, so hidden entries never shift the dispatch. A caption that matches no branch
	 * does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String caption = (String)getListAdapter().getItem(position);
		
		if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))) {
			// With externalOnlineProfile on, login happens in a browser page keyed by show
			// abbreviation, installation id and fmid; otherwise an in-app dialog collects the
			// credentials.
			if (SyncEngine.isFeatureEnabled(this, "externalOnlineProfile", false)) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://m.eventhost.example/"+SyncEngine.abbreviation(this)+"/externalLogin?install_id="+Installation.id(this)+"&fmid="+SyncEngine.getFmid(this)));
						startActivity(i);
						
			} else {
				// The dialog is prefilled with the OnlineUsername and OnlinePassword saved after
				// the last successful link, or with empty text the first time.
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory
						.inflate(R.layout.link_account_dialog, null);
				TextView helpField = (TextView) textEntryView
						.findViewById(R.id.online_profile_help);
				helpField.setText(SyncEngine
						.localizeString(
								this,
								"onlineProfileExplanation",
								"This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."));
				EditText email = (EditText) textEntryView
						.findViewById(R.id.email_address);
				email.setHint(SyncEngine
						.localizeString(this, "Email Address"));
				EditText password = (EditText) textEntryView
						.findViewById(R.id.password);
				password.setHint(SyncEngine
						.localizeString(this, "Password"));
				final SharedPreferences myPrefs = this.getSharedPreferences(
						"FM_Profile", MODE_PRIVATE);
				// These lookups return the same views as email and password above, so the hints
				// set here replace the "Email Address" and "Password" hints.
				final EditText emailAddressField = (EditText) textEntryView
						.findViewById(R.id.email_address);
				emailAddressField.setText(myPrefs.getString("OnlineUsername",
						""));
				emailAddressField
						.setHint(SyncEngine.localizeString(this,
								"onlineProfileUsername"));
				final EditText passwordField = (EditText) textEntryView
						.findViewById(R.id.password);
				passwordField
						.setHint(SyncEngine.localizeString(this,
								"onlineProfilePassword"));
				passwordField.setText(myPrefs.getString("OnlinePassword", ""));
				// Keeps the activity as a Context for the anonymous listener, where this refers to
				// the listener.
				final Context settings = this;
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(SyncEngine.localizeString(this, "Link Account"))
						.setView(textEntryView)
						.setPositiveButton(
								SyncEngine.localizeString(this, "Link"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String emailAddress = emailAddressField.getText().toString();
										String password = passwordField.getText().toString();
										// The device's ANDROID_ID, the installation id and the
										// typed username and password go in the query string.
										// Uri.encode escapes reserved characters, so "a&b" becomes
										// "a%26b" and cannot split the query.
										String url = "https://m.eventhost.example/" + SyncEngine.abbreviation(Settings.this)
												+ "/android/linkAccount?" + "device_id="
												+ android.provider.Settings.System.getString(getContentResolver(),
														android.provider.Settings.Secure.ANDROID_ID) + "&install_id="
												+ Installation.id(settings) + "&username="
												+ Uri.encode(emailAddress) + "&password=" + Uri.encode(password);
										// error starts true, so a timeout, a failed request or a
										// body that is not JSON leaves it true and shows the
										// failure dialog. optBoolean also defaults to true, so
										// only an explicit "error": false counts as success.
										boolean error = true;

										try {
											HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
											// Waits 30 seconds to connect and 60 seconds between
											// reads before throwing into the catch below.
											c.setConnectTimeout(30000);
											c.setReadTimeout(60000);
											c.setRequestMethod("GET");
											c.addRequestProperty("Content-Type", "application/json");
											c.setDoInput(true);
											c.connect();

											// Lines are rejoined with '\n' so the whole body is
											// parsed as one JSON object.
											StringBuilder b = new StringBuilder();
											BufferedReader reader = new BufferedReader(new InputStreamReader(
													c.getInputStream(), "UTF-8"));
											String oneLine = null;
											while ((oneLine = reader.readLine()) != null) {
												b.append(oneLine);
												b.append('\n');
											}
											reader.close();
											c.disconnect();
											System.out.println(b.toString());
											JSONObject response = new JSONObject(b.toString());
											error = response.optBoolean("error", true);

										} catch (Exception exception) {
											exception.printStackTrace();
										}
										// On success it saves the credentials for the next prefill
										// and resets SI and EI to 0. It deletes the schedule
										// items, exhibitor tags and visits whose isFromServer is
										// nonzero, and rows with isFromServer 0 are kept. It then
										// restarts LaunchScreen with an immediate forced sync and
										// finishes this screen.
										if (!error) {
											Intent i = new Intent(Settings.this, LaunchScreen.class);
											i.putExtra("force_sync", true);
											i.putExtra("no_delay", true);
											SharedPreferences prefs;
											SharedPreferences.Editor prefsEditor;
											prefsEditor = myPrefs
													.edit();
											prefsEditor.putString(
													"OnlineUsername",
													emailAddress);
											prefsEditor
													.putString(
															"OnlinePassword",
															password);
											prefsEditor.commit();

											prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
											prefsEditor = prefs.edit();
											prefsEditor.putInt("SI", 0);
											prefsEditor.putInt("EI", 0);
											prefsEditor.commit();

											UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
											UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
											UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
											startActivity(i);
											finish();
										} else {
											// The failure alert has only an OK button with no
											// listener, so it just closes; the user reopens the
											// menu entry to try again.
											new AlertDialog.Builder(Settings.this)
													.setTitle("Error")
													.setMessage(
															SyncEngine.localizeString(settings,
																	"invalidLinkMessage",
																	"Your account could not be linked. Please re-check your settings and try again."))
													.setNegativeButton(
															SyncEngine.localizeString(settings, "OK"),
															null).create().show();
										}
									}
								})
						.setNegativeButton(
								SyncEngine.localizeString(this, "Cancel"),
								null).create();
				alertDialog.show();
			}
		} else if (caption.equals((SyncEngine.localizeString(this, "MyProfile")))) {
			Intent i = new Intent(this,MyProfile.class);
			startActivity(i);
		} else if (caption.equals((SyncEngine.localizeString(this, "Invite your Friends")))) {
			inviteYourFriends();
		} else if (caption.equals((SyncEngine.localizeString(this, "Email all Notes")))) {
			emailNotes();
		} else if (caption.equals( SyncEngine.localizeString( this,  "Link My Badge"))) {

			// Reuses the link_account_dialog layout: the email field takes the badge number and
			// the password field takes the last name. Nothing is prefilled here.
			LayoutInflater factory = LayoutInflater.from( this );
			final View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
			TextView helpField = ( TextView )textEntryView.findViewById( R.id.online_profile_help );
			
			helpField.setText( SyncEngine.localizeString( this, "linkBadgeExplaination", "This allows you to link your show badge to this device." ));
			EditText email = ( EditText )textEntryView.findViewById( R.id.email_address );
			email.setHint(SyncEngine.localizeString( this, "Badge Number" ));
			EditText password = ( EditText )textEntryView.findViewById( R.id.password );
			password.setHint(SyncEngine.localizeString( this, "Last Name" ));
			// These are the same two views fetched above, now held as final so the click listener
			// can read them.
			final EditText passwordField = ( EditText ) textEntryView.findViewById( R.id.password );
			final EditText emailAddressField = ( EditText ) textEntryView.findViewById( R.id.email_address );
			
			final Context settings = this;
			AlertDialog alertDialog = new AlertDialog.Builder( this )
			    .setTitle(SyncEngine.localizeString( this, "Link Account") )
			    .setView( textEntryView )
			    .setPositiveButton(SyncEngine.localizeString( this, "Link" ), new DialogInterface.OnClickListener() {
			        @SuppressWarnings("unused")
					public void onClick(DialogInterface dialog, int whichButton) {
			        	String emailAddress = emailAddressField.getText().toString();
			        	String password = passwordField.getText().toString();
			        	// Badge number and last name are URL-encoded into the badge and lastname
			        	// parameters, alongside the same device and installation ids as the
			        	// profile link.
			        	String url = "https://m.eventhost.example/"+SyncEngine.abbreviation( Settings.this )+"/android/linkBadge?"+
			        			"device_id="+android.provider.Settings.System.getString( getContentResolver(), android.provider.Settings.Secure.ANDROID_ID )+ 
			        					"&install_id="+Installation.id( settings )+ 
			        							"&badge="+Uri.encode(emailAddress)+ 
			        							"&lastname="+Uri.encode(password);
			        	// As in the profile link, any exception or a reply without "error": false
			        	// is treated as a failure.
			        	boolean error = true;
						try {
							HttpURLConnection c = (HttpURLConnection) new URL( url ).openConnection();
							c.setConnectTimeout( 30000 );
							c.setReadTimeout( 60000 );
							c.setRequestMethod( "GET" );
							c.addRequestProperty( "Content-Type", "application/json" );
							c.setDoInput( true );
							c.connect();
			
							StringBuilder b = new StringBuilder();
							BufferedReader reader = new BufferedReader( new InputStreamReader( c.getInputStream(), "UTF-8" ) );
							String oneLine = null;
							while ( ( oneLine = reader.readLine() ) != null ) {
							    b.append( oneLine );
							    b.append( '\n' );
							}
							reader.close();
							c.disconnect();
							JSONObject response = new JSONObject( b.toString() );
							error = response.optBoolean("error", true);
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						// On success the badge number is stored as BadgeId in FM_Profile and every
						// userAssets row is deleted (WHERE 1 matches all rows). A forced,
						// undelayed sync through LaunchScreen follows.
						if ( !error ) {
							Intent i = new Intent(Settings.this, LaunchScreen.class);
							i.putExtra( "force_sync", true );
							i.putExtra( "no_delay", true );

							SharedPreferences myPrefs = Settings.this.getSharedPreferences("FM_Profile", MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = myPrefs.edit();
							prefsEditor.putString("BadgeId", emailAddress);
							prefsEditor.commit();

			        		UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userAssets WHERE 1");
							startActivity( i );
							finish();
						} else {
			        		new AlertDialog.Builder( Settings.this )
			        			.setTitle( SyncEngine.localizeString( settings, "Error"))
			        			.setMessage( SyncEngine.localizeString( settings, "invalidBadgeMessage", 
			        					"The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours." ))
			        					.setNegativeButton( SyncEngine.localizeString( settings, "OK" ), null )
			        					.create()
			        					.show();
			        	}
			        }
			    }
			)
			    .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null)
			    .create();
			alertDialog.show();			
		} else if (caption.equals(SyncEngine.localizeString(this, "Link Exhibitor Account")))  {
			// Connectivity is checked before any dialog opens; with no connected network only a
			// toast appears and nothing else runs.
			if (connectivityCheck()) {
				SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
				// A non-empty linkedStaffId means the device is already linked, so the user must
				// confirm a warning before showLinkDialog opens. Null and "" are both treated as
				// not linked.
				if (settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0) {
					new  AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
					.setTitle(SyncEngine.localizeString(this, "Warning"))
					.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showLinkDialog();
						}
					}).show();
				} else {
					showLinkDialog();
				}
				
			} else {
				Toast.makeText(this, SyncEngine.localizeString(this, "An internet connection is required to link your device"), Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (caption.equals( SyncEngine.localizeString( this,  "Multi Device Sync"))) {
			
			// The outcome comes back through onActivityResult under the MULTI_DEVICE_SYNC request
			// code.
			Intent i = new Intent(Settings.this, MultiDeviceSync.class );
			Settings.this.startActivityForResult(i, MULTI_DEVICE_SYNC);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK starts a forced sync with this activity as delegate. RESULT_FIRST_USER shows a
		// failure alert that can only be closed with its button, and RESULT_CANCELED and other
		// codes are ignored.
		if (requestCode == MULTI_DEVICE_SYNC) {
			if (resultCode == RESULT_OK) {
				SyncEngine.sync(this, this, true);
			} else if (resultCode == RESULT_FIRST_USER) {
					new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "multiDeviceSyncFail", "Your account could not be linked."))
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					} )
					.show();
			}
		}
	}
	
	/**
	 * Builds the exhibitor link dialog. When a staff link already exists, the email field is
	 * prefilled with linkedStaffEmail, which postSync stores.
	 */
	private void showLinkDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory
				.inflate(R.layout.link_dialog, null);
		TextView username = (TextView) textEntryView
				.findViewById(R.id.username);
		username.setHint(SyncEngine.localizeString(this, "Email"));
		SharedPreferences settings = getSharedPreferences("Prefs",
				MODE_PRIVATE);
		if (settings.getString("linkedStaffId", null) != null
				&& settings.getString("linkedStaffId", null).length() > 0) {
			username.setText(settings.getString("linkedStaffEmail", null));
		}
		TextView passcodeField = (TextView) textEntryView
				.findViewById(R.id.password);
		passcodeField.setHint(SyncEngine.localizeString(this,
				"Password"));
		TextView text = (TextView) textEntryView.findViewById(R.id.infotext);
		text.setText(SyncEngine
				.localizeString(
						this,
						"Enter your email address and password to link your Exhibitor account with your device"));
		// Both buttons get empty listeners so that they exist, and setCancelable(false) stops Back
		// or outside taps from closing the dialog.
		final AlertDialog d = new AlertDialog.Builder(this)
				.setTitle(
						SyncEngine.localizeString(this,
								"Link Exhibitor Account"))
				.setView(textEntryView)
				.setPositiveButton(
						SyncEngine.localizeString(this, "Done"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						})
				.setNegativeButton(
						SyncEngine.localizeString(this, "Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						}).setCancelable(false).create();
		// getButton returns the positive button only once the dialog is shown, so its listener is
		// replaced here. A View.OnClickListener does not dismiss the dialog by itself, so a failed
		// link leaves it open with the typed values in place.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

		  @Override
		    public void onShow(DialogInterface dialog) {

		        Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {

		        		@Override
						public void onClick(View view) {
		        			TextView tv = (TextView) textEntryView
									.findViewById(R.id.password);
							String password = tv.getText()
									.toString();
							TextView tv1 = (TextView) textEntryView
									.findViewById(R.id.username);
							String email = tv1.getText()
									.toString();
							// Dismisses and runs postSync only when linkAccount returns true; on
							// failure linkAccount has already shown its own alert or toast.
							if (linkAccount(email,
									password)) {
								d.dismiss();
								postSync(email);
							}
		                }
		            });
		        }
		    });
			d.show();
	}
	
	/**
	 * Posts the credentials and returns true only when the server answers 200 with a JSON body
	 * whose "error" flag is not true. Messages to the user are shown inside this method, and any
	 * exception is printed and yields false.
	 */
	private boolean linkAccount(String email, String password) {
		
		boolean linkedSuccessfully = false;
		
		// URLEncoder form-encodes the values, so "a b@x" becomes "a+b%40x".
		String urlString = "https://m.eventhost.example/"+SyncEngine.abbreviation(this)+"/staff/linkAccount?" +
				"device_id="+android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+
				"&install_id="+Installation.id(this)+
						"&email="+URLEncoder.encode( email )+
								"&password="+URLEncoder.encode( password );

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlString);

		try {
			// Empty form body; the credentials travel in the query string
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// Any status other than 200 shows a generic toast and returns false without reading
			// the body.
			if(response.getStatusLine().getStatusCode() == 200) {
				BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine = null;
				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine);
					b.append('\n');
				}
				stream.close();
			
				String jsonString = b.toString();
				
				JSONObject jsonResponse = new JSONObject(jsonString);
				System.out.println(jsonResponse.toString( 3 ));
				// optBoolean without a default returns false, so here a reply that lacks the
				// "error" key counts as success.
				if (jsonResponse.optBoolean("error")) {
					AlertDialog.Builder b2 = new AlertDialog.Builder(this);
					b2.setMessage(SyncEngine.localizeString(this, "Invalid email address or password"));
					b2.setTitle(SyncEngine.localizeString(this, "Error"));
					b2.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					b2.show();
				} else {
					linkedSuccessfully = true;
					Toast.makeText(this, "Your account has been linked successfully", Toast.LENGTH_LONG).show();

					// Deletes every schedule item that has a serverId but no row in meetings with
					// that serverId. For example, with serverIds A and B and only A in meetings,
					// B's item is deleted and A's stays until postSync.
					Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
					while(c.moveToNext()) {
						// Each per-item meetings cursor is closed inside the loop, so only one
						// stays open at a time.
						Cursor meetings = UserDatabase.getDatabase(this).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[]{c.getString(0)});
						if (meetings.getCount() == 0) {
							UserDatabase.getDatabase(this).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{c.getString(0)});
						}
						meetings.close();
					}
					c.close();
				}
			} else {
				Toast.makeText(this, SyncEngine.localizeString(this, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on every path, including after an exception, because the catch block does not
		// return.
		httpclient.getConnectionManager().shutdown();
		
		return linkedSuccessfully;
		
	}
	
	/**
	 * Called after a successful link. It stores the email as linkedStaffEmail for the next prefill
	 * and removes the schedule items of accepted meetings. It then empties the meeting tables and
	 * meeting messages, and starts a forced sync. The accepted serverIds must be read before
	 * meetings is emptied, or no items would match.
	 */
	private void postSync(String email) {
		
		//Put the linked email address into the preferences
		SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("linkedStaffEmail", email);
		editor.commit();

		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
		while (c.moveToNext()) {
			UserDatabase.getDatabase(this).execSQL( "DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{ c.getString( 0 ) });
		}
		c.close();
		
		UserDatabase.getDatabase(this).execSQL( "DELETE FROM meetings WHERE 1" );
		UserDatabase.getDatabase(this).execSQL( "DELETE FROM meetingResponses WHERE 1" );
		UserDatabase.getDatabase(this).execSQL( "DELETE FROM meetingComments WHERE 1" );
		UserDatabase.getDatabase(this).execSQL( "DELETE FROM meetingAttendees WHERE 1" );
		UserDatabase.getDatabase(this).execSQL( "DELETE FROM userMessages WHERE meetingId IS NOT NULL" );
		
		Intent i = new Intent(this, LaunchScreen.class);
		i.putExtra("force_sync", true);
		i.putExtra("no_delay", true);
		startActivity(i);
	}
	
	/**
	 * Returns true only when an active network exists and reports both connected and available; a
	 * null NetworkInfo means no network.
	 */
	private boolean connectivityCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Logs the tap, then opens an email chooser with a localized invite subject and body. When the
	 * keys are not localized, the defaults are built from the show record's name and the show
	 * abbreviation.
	 */
	private void inviteYourFriends() {
		// Log the action
		UserDatabase.logAction(this, "Tapped Invite Friends Button");

		// Check if device is properly configured for email
		boolean emailIsSetup = FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW);

		if (!emailIsSetup) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString( this, "Email Account Needed" ));
			builder.setMessage(SyncEngine.localizeString( this, "inviteFriendsNoEmailMessage",
					"You need an email account configured on your device to invite your friends."));
			builder.setPositiveButton(SyncEngine.localizeString( this, "OK" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setCancelable(true);
			builder.show();
		} else {
			String body = SyncEngine.localizeString(
					this,
					"inviteFriendsEmailBody",
					"I'm using the mobile app for "
							+ SyncEngine.getShowRecord(this).optString(
									"name")
							+ " and think you'd like it too.  Here is a link: \n"
							+ "http://m.eventhost.example/"
							+ SyncEngine.abbreviation(this));
			// ACTION_SENDTO with a bare mailto: URI offers only apps that handle mailto, and
			// Html.fromHtml turns the body's markup into styled text.
			Intent i = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto:"));
			i.putExtra(
					Intent.EXTRA_SUBJECT,
					SyncEngine
							.localizeString(
									this,
									"inviteFriendsEmailSubject",
									"Check out the app for "
											+ SyncEngine
													.getShowRecord(
															this)
													.optString(
															 "name")));
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			startActivity(Intent.createChooser(i, "Email:"));
		}

	}

	/**
	 * Logs the tap, joins every userNotes row into one HTML string, converts it to plain text and
	 * opens a mailto URI that carries it as the body.
	 */
	private void emailNotes() {
		// Log the action
		UserDatabase.logAction(this, "Tapped Email Notes Button");

		// Check if the device is properly configured for email
		boolean emailIsSetup = FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW);

		if (emailIsSetup) {

			String body = "";
			Cursor cur = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, notes FROM userNotes", null);
			while(cur.moveToNext()) {
				// Each row adds "<linkedName> Notes: <br><notes><br><br>". For example, ("Booth
				// 5", "Call back") gives "Booth 5 Notes: <br>Call back<br><br>", which becomes
				// text with line breaks before being URL-encoded.
				body += cur.getString(0)+" Notes: <br>"+cur.getString(1)+"<br><br>";
			}
			cur.close();

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("mailto:?subject=Notes from "+getString(R.string.fm_shortcode)+"&body="+
					Uri.encode(Html.fromHtml(body).toString())));
			// startActivity throws when no app handles the mailto URI; the catch turns that into a
			// toast.
			try {
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(this, SyncEngine.localizeString(this, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			// Display an alert asking the user to setup their email
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Unlike the invite flow, these alert texts are fixed strings that do not pass through
			// SyncEngine.localizeString.
			builder.setTitle("Email Account Needed");
			builder.setMessage("You need an email account configured on your device to email your notes.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * The sync started in onActivityResult ends here with no further action on this screen.
	 */
	@Override
	public void syncDone() {
	}

}
