/*
 * Shows the user's subscription account, with buttons to reset the registration, buy a
 * subscription or exit, inside a navigation drawer whose only entry returns to ListResults.
 * onStart loads the stored e-mail and password from the local registration table into static
 * fields. onResume, which runs after onStart, shows ListResults' user data and starts GetInfoTask,
 * which queries the server with those credentials and fills in the expiry view. The background
 * tasks return long status codes, and their onPostExecute methods turn these into views, dialogs
 * or toasts. The class also carries a callsign lookup task that scrapes a lookup page, and a
 * dialog that offers to e-mail support.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class SubInfo extends AppCompatActivity {
	protected static final String TAG = "com.tallara.android.rfinder.SubInfo";
	public static String expirationDate;
    /**
     * Static, so the values read in onStart stay visible to GetInfoTask and ProblemEmailDialog.
     */
    public static String userEmail;
    public static String userPassword;
    /**
     * Static, but replaced with a new helper on every onCreate.
     */
    private static SettingsHelper settingsHelper;
    private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mDrawerLinear;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private ArrayList<String> activityTitles = new ArrayList<String>();
	DrawerListAdapter mDrawerAdapter;

	/**====================================================================
		OnCreate - set up the navigation drawer
		====================================================================
	 **/	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subinfo);
		settingsHelper = new SettingsHelper(this);
		// Cleared first so that a re-created activity does not list the entry twice.
		activityTitles.clear();
		activityTitles.add("Return to Main Screen");
		// Both titles start as the activity title; the drawer callbacks below swap the action bar
		// title between them.
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLinear = (LinearLayout) findViewById(R.id.left_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerAdapter = new DrawerListAdapter(this, activityTitles);
		mDrawerList.setAdapter(mDrawerAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
			}

		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored in mTitle so that onDrawerClosed can restore it after the drawer has shown
		// mDrawerTitle.
		mTitle = title.toString();
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after the layout has restored its state, so the toggle icon matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rfinder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes presses of the home/app icon to open or close the drawer; only other
		// items reach the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.ic_settings:
			opensettings();
			return true;
		case R.id.ic_register:
			register();
			return true;
		case R.id.ic_rfpsettings:
			openrfpsettings();
			return true;
		case R.id.ic_subinfo:
			// Starts a new SubInfo on top of this one rather than refreshing the current screen.
			getsubinfo();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Closes the drawer; the first entry returns to the main screen
	 */
	private void selectItem(int position) {
		// The drawer closes on every tap, and position 0, the only entry, launches ListResults.
		mDrawerLayout.closeDrawer(mDrawerLinear);
		if (position == 0){
			Intent intent = new Intent();
			intent.setClass(this, ListResults.class);
			startActivity(intent);
		}
	}

	private void wwcheckins() {
		Intent intent = new Intent();
		intent.setClass(this, MapActivity2.class);
		startActivity(intent);
	}

	private void locationsettings() {
		Intent intent = new Intent();
		intent.setClass(this, LocationSettings.class);
		startActivity(intent);
	}

	private void wwecholist() {
		Intent intent = new Intent();
		intent.setClass(this, EchoLinkWWList.class);
		startActivity(intent);
	}

	/**====================================================================
	OnMenu selected - what to do with the selected menu.
	====================================================================
	**/
	private void opensettings() {
		Intent intent = new Intent();
		intent.setClass(this, Settings.class);
		startActivity(intent);
	}

	private void openfilter() {
		Intent intent = new Intent();
		intent.setClass(this, RFinder.class);
		startActivity(intent);
	}

	private void openrfpsettings() {
		Intent intent = new Intent();
		intent.setClass(this, RFPSettings.class);
		startActivity(intent);
	}

	private void register() {
		Intent intent = new Intent();
		intent.setClass(this, Register.class);
		startActivity(intent);
	}

	private void getsubinfo() {
		Intent intent = new Intent();
		intent.setClass(this, SubInfo.class);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		String[] result_columns = new String[] { "email",
				"password" };
		// Expects the registration table to hold at least one row, and only the first row is read.
		SQLiteDatabase db = settingsHelper.getWritableDatabase();
		Cursor managedCursor = db.query("registration", result_columns, null,
				null, null, null, null);
		// The activity takes over the cursor's lifecycle instead of closing it here.
		startManagingCursor(managedCursor);
		managedCursor.moveToFirst();

		userEmail = managedCursor.getString(managedCursor
				.getColumnIndex("email"));
		userPassword = managedCursor.getString(managedCursor
				.getColumnIndex("password"));

	}

	@Override
	public void onResume() {
		super.onResume();
		// The captions come from ListResults' static fields, not from the values read in onStart.
		TextView ucallsign = (TextView) findViewById(R.id.namecaption);
		TextView uemail = (TextView) findViewById(R.id.emailcaption);

		ucallsign.setText(ListResults.userCallsign + " " + ListResults.opname);
		uemail.setText(ListResults.userEmail);

		// A new task is created on each resume because an AsyncTask instance can run only once; it
		// needs userEmail and userPassword, which onStart set before onResume runs.
		GetInfoTask task = new GetInfoTask();
		task.execute();
	}

	// *********************************************************************
	// ** Reset Button
	// *********************************************************************
	public void onResetClick(View v) {
		// Sends the user to Register to enter the account details again.
		Intent intent = new Intent();
		intent.setClass(this, Register.class);
		startActivity(intent);
	}

	// *********************************************************************
	// ** Exit Button
	// *********************************************************************
	public void onCancelClick(View v) {
		finish();
	}

	// *********************************************************************
	// ** Purchase Subscription Button
	// *********************************************************************
	public void onPurchaseClick(View v) {
		String UserEmail = ListResults.userEmail;
		// The e-mail is URI-encoded before it is placed into the purchase URL template, so
		// characters such as "+" or "@" stay intact in the URL.
		String url = getString(R.string.template_purchaseurl,
				Uri.encode(UserEmail));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	// ****************************************************
	// **ProblemEmailDialog - Offers to e-mail support when
	// **the account update failed.
	// ****************************************************
	public void ProblemEmailDialog() {
		// Yes opens a chooser for a plain-text support e-mail prefilled with the stored account
		// e-mail; No only shows a contact toast.
		DialogInterface.OnClickListener Button1 = null;
		DialogInterface.OnClickListener Button2 = null;
		AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
		Button1 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					dialog.dismiss();
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					String aEmailList[] = { "help@support.example" };
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							aEmailList);
					emailIntent
							.putExtra(android.content.Intent.EXTRA_SUBJECT,
									"RFinder: Account not credited for in-app payment");
					String emailBody = "";
					emailBody = emailBody + "Account Email: " + userEmail
							+ "\r\n";
					emailBody = emailBody + "Additional Comments: ";
					emailIntent
							.putExtra(android.content.Intent.EXTRA_TEXT,
									emailBody);
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.sendmail)));
				} catch (ActivityNotFoundException ex) {
					dialog.dismiss();
					AlertDialog errorDialog = new AlertDialog.Builder(
							SubInfo.this).create();
					errorDialog
							.setTitle(getString(R.string.title_mailerror));
					errorDialog.setMessage(getString(R.string.mailerror));
					errorDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					errorDialog.setIcon(R.drawable.icon);
					errorDialog.show();
				}
			}
		};
		Button2 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				String msg = getString(R.string.sub_contactus);
				Toast
						.makeText(getApplicationContext(), msg,
								Toast.LENGTH_LONG).show();
			}
		};
		messageDialog
				.setMessage(getString(R.string.sub_updatefailed))
				.setTitle(getString(R.string.title_updatefailed));
		messageDialog.setPositiveButton("Yes", Button1);
		messageDialog.setNegativeButton("No", Button2);
		messageDialog.setIcon(R.drawable.icon);
		messageDialog.create().show();
	}

	// *********************************************************************
	// ** Method to launch Callsign Lookup dialog
	// *********************************************************************
	private void callsignLookup() {
		// The lookup text is read only when the button is pressed; the dialog is then dismissed,
		// and the task's own ProgressDialog shows progress.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_cslookup);
		dialog.setTitle(getString(R.string.title_callsignlookup));
		Button button = (Button) dialog.findViewById(R.id.callsignButton);
		dialog.show();
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText CallsignToLookup = (EditText) dialog
						.findViewById(R.id.callsignEditText);
				CallsignLookupTask task = new CallsignLookupTask();
				task.execute(CallsignToLookup.getText().toString());
				dialog.dismiss();
			}
		});
	}

	// *********************************************************************
	// ** CallsignLookup Thread
	// *********************************************************************
	class CallsignLookupTask extends AsyncTask<String, Integer, Long> {
		private ProgressDialog dialog;
		/**
		 * Status codes returned by doInBackground: 0 means resultString holds the formatted
		 * answer, -1 means the request threw, and -2 means nothing usable was parsed.
		 */
		public static final long COMPLETE = 0;
		public static final long FAILED = -1;
		public static final long EMPTY = -2;
		private String searchString = "";
		private String resultString = "";

		@Override
		protected void onPreExecute() {
			this.dialog = ProgressDialog.show(SubInfo.this, "",
					getString(R.string.callsignsearch), true);
		}

		@Override
		protected Long doInBackground(String... args) {
			// Only the first argument is used.
			searchString = args[0];
			int startingPoint = 0;
			int delimitLen = 3;
			int charEndPos = 0;
			boolean stringFound = true;
			boolean stringEmpty = false;
			boolean bErr = false;
			String cs_info = "";
			Resources res = getResources();
			// The callsign is URI-encoded into the lookup URL template, and the fetched page text
			// then replaces m_Message.
			String m_Message = res.getString(
					R.string.template_callsign_lookup, Uri
							.encode(searchString));
			WebRequestHelper23.prepareUserAgent(SubInfo.this);
			try {
				m_Message = WebRequestHelper23.getUrlContent(m_Message);
			} catch (WebRequestHelper23.ApiException e) {
				bErr = true;
			}
			if (bErr) {
				return FAILED;
			} else if (m_Message.indexOf("was NOT found.") != -1) {
				stringFound = false;
			}
			// Find <b> at beginning of CS name
			startingPoint = m_Message.indexOf("<b>");
			// Because of the OR, stringFound is true whenever a <b> tag is present, even after the
			// not-found text was seen.
			stringFound = stringFound | (startingPoint != -1);
			charEndPos = m_Message.indexOf("Grid:");
			// Callsign name begins after <b>
			// Callsign name terminates 1 char before Grid:
			charEndPos -= 1;
			// delimitLen is the length of "<b>", so the name starts just past the tag: with <b> at
			// index 10, startingPoint becomes 13, and with "Grid:" at 40 the end index is 39.
			startingPoint += delimitLen;
			// The check catches a missing "Grid:" (indexOf -1 becomes -2), an end before the
			// start, or a start past the page end.
			stringEmpty = (startingPoint > m_Message.length()) | (charEndPos < 0) | (charEndPos < startingPoint);
			if (!stringFound || stringEmpty) {
				return EMPTY;
			} else {
				cs_info = m_Message.substring(startingPoint, charEndPos);
				// Splitting on each shortest <...> run drops the tags, so "A<br>B" gives [A, B];
				// adjacent tags leave empty entries, and the fixed indexes 8 and 11 count those
				// too.
				String[] parms = cs_info.split("<.*?>");
				if (parms.length > 0) {
					// Entries 0 to 4 become plain lines, 8 is labelled Class and 11 Codes; any
					// index past the array length is skipped.
					resultString = parms[0] + "\n";
					if (parms.length > 1)
						resultString += parms[1] + "\n";
					if (parms.length > 2)
						resultString += parms[2] + "\n";
					if (parms.length > 3)
						resultString += parms[3] + "\n";
					if (parms.length > 4)
						resultString += parms[4] + "\n";
					if (parms.length > 8)
						resultString += "Class: " + parms[8] + "\n";
					if (parms.length > 11)	
						resultString += "Codes: " + parms[11] + "\n";
				} else {
					return EMPTY;
				}
			}
			return COMPLETE;
		}

		@Override
		protected void onPostExecute(final Long result) {
			// Dismissed first so that every outcome clears the progress dialog; the result is then
			// compared with each code in turn, and only one can match.
			dialog.dismiss();
			if (result == COMPLETE) {
				AlertDialog messageDialog = new AlertDialog.Builder(
						SubInfo.this).create();
				messageDialog
						.setTitle(getString(R.string.title_callsignlookup));
				messageDialog.setMessage(resultString);
				messageDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				messageDialog.setIcon(R.drawable.icon);
				messageDialog.show();
			}
			if (result.longValue() == FAILED) {
				String msg = getString(R.string.error_callsignlookup);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
						.show();
			}
			if (result.longValue() == EMPTY) {
				String msg = getString(R.string.error_callsignnotfound);
				Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class GetInfoTask extends AsyncTask<Object, Integer, Long> {
		private ProgressDialog progressDialog;
		private String pageContent;
		private String serverMessage;
		/**
		 * Status codes returned by doInBackground: 0 means pageContent holds the account data, -1
		 * means the request threw, and -2 means the server sent a message.
		 */
		public static final long REG_COMPLETE = 0;
		public static final long REG_FAILED = -1;
		public static final long REG_BAD = -2;
		

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SubInfo.this);
			progressDialog.setMessage(getString(R.string.pleasewait));
			// Back cannot close the dialog; its Cancel button only dismisses it, the request keeps
			// running, and onPostExecute still updates the views.
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			progressDialog.show();
		}

		/**
		 * Loading account information from Web Server
		 * */
		protected Long doInBackground(Object... args) {
			String urlstring;
			Resources res = getResources();
			// The e-mail is lowercased and then encoded; the password is encoded first and the
			// encoded text is then lowercased.
			urlstring = res.getString(R.string.template_subinfo,
					Uri.encode(userEmail.toLowerCase(Locale.US)),
					Uri.encode(userPassword).toLowerCase(Locale.US));
			pageContent = "";
			
			WebRequestHelper23.prepareUserAgent(SubInfo.this);
			
			try {
				pageContent = WebRequestHelper23.getUrlContent(urlstring);
			} catch (WebRequestHelper23.ApiException ex) {
				return REG_FAILED;
			}

			// A server-side problem comes back as text wrapped between the /#SERVERMSG#/ and
			// /#ENDMSG#/ markers.
			if (pageContent.contains("/#SERVERMSG#/")) {
				// 13 is the length of "/#SERVERMSG#/", so the message starts right after that
				// marker; the second substring stops one character before /#ENDMSG#/.
				serverMessage = pageContent.substring(pageContent
						.indexOf("/#SERVERMSG#/") + 13);
				serverMessage = serverMessage
						.substring(0, serverMessage
								.indexOf("/#ENDMSG#/") - 1);
				return REG_BAD;
			} else {
				// Any page without the marker counts as success and is parsed in onPostExecute.
				return REG_COMPLETE;
			}

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(final Long result) {
			// dismiss the dialog once done
			long rslt = result.longValue();
			progressDialog.dismiss();
			if (rslt == REG_COMPLETE) {

				// This local TextView hides the static userEmail field, which is why the next line
				// names SubInfo.userEmail.
				TextView userEmail = (TextView) findViewById(R.id.txtEmail);
				TextView userExpires = (TextView) findViewById(R.id.txtExpires);
				userEmail.setText(SubInfo.userEmail);

				// Expects "expiry|type..."; the -1 limit keeps trailing empty fields, so
				// "X|TRIAL|" gives [X, TRIAL, ""] and the expiry view shows "X (TRIAL)".
				String[] fields = pageContent.split("\\|", -1);
				String sDate = fields[0];
				String sType = fields[1];
				if (sType.contains("TRIAL")) {
					sDate = sDate + " (TRIAL)";
				}
				userExpires.setText(sDate);

			} else if (rslt == REG_FAILED) {
				String msg = getString(R.string.sub_readerror);
				Toast.makeText(getApplicationContext(),
						msg, Toast.LENGTH_LONG).show();
			} else if (rslt == REG_BAD) {
				// The text extracted between the server markers is shown as it is.
				String msg = serverMessage;
				Toast.makeText(getApplicationContext(),
						msg, Toast.LENGTH_LONG).show();
			}
		}

	}
	
}
