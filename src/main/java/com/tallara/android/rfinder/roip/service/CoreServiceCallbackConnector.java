/*
 * Bound Android service that queues requests arriving on its Messenger and handles them one at a
 * time on its own worker thread. It uses them to drive the shared Rewind connection in
 * MainService.rewind and the ServiceStateManager state machine. It also listens to the state
 * manager, the call-info manager and a Rewind login listener, and turns their notifications into
 * reply Messages for the activity's Messenger, each carrying the state name and a string map.
 * onCreate registers the listeners, blocks until MainService.rewind exists and starts the worker;
 * onDestroy stops the worker, unregisters, releases the wake lock and clears the RX group. Fields
 * such as groupTxID, userID, loginHost and sessionInProgress are shared by the worker, the
 * listener callbacks and the timer threads.
 */
package com.tallara.android.rfinder.roip.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderWakeLock;
import com.tallara.android.rfinder.roip.BMEventMessage;
import com.tallara.android.rfinder.roip.RewindLoginListener;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoChangeListener;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoManager;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StateChangeListener;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service that relays RoIP requests from the activity to the Rewind connection
 * and reports state and call info changes back to the activity.
 */
@Deprecated
public class CoreServiceCallbackConnector extends Service  implements Runnable, StateChangeListener, CallInfoChangeListener {

	/**
	 * Log TAG Name
	 */
	public static final String APP_LOG_TAG = "SERVICE_CONNECTOR";
	/**
	 * FIFO request queue shared by the Handler behind mMessenger (producer) and run (consumer).
	 * Both touch it only inside synchronized(messages), and the Handler's notify wakes the worker
	 * when it is waiting on an empty queue.
	 */
	private List<Message> messages = new ArrayList<Message>();
	
	/** service is on */
	private boolean isAlive = true;
	
	/**
	 * Subscribe requests poll this flag in 100 ms steps and wait while it is true. The unsubscribe
	 * branch raises it while it works and lowers it again in each of its three outcomes.
	 */
	public boolean subscripttrans = false;
	/**
	 * 1 while an unsubscribe is being processed and 0 otherwise, kept in step with subscripttrans.
	 */
	public int subscriptionnotfinished = 0;

	/** the service thread  */
	private Thread thread = null;
	
	// Login Info
	String loginHost = null;
	public String loginPW = null;
	/**
	 * Caller ID taken from the login request or from a CallerID call-info update. After every
	 * single-group change it is also added as an RX group, and the multi-group loop sends it once
	 * per group.
	 */
	Integer userID = null;
	Integer groupTxID = null;
	ArrayList<Integer> groupRxList = null;
	Integer lastHeardID = null; 
	/**
	 * Set from a GroupRX call-info update or by the multi-group subscribe loop, which leaves it at
	 * the last group in the list. A subscribe request without GroupID falls back to it.
	 */
	Integer lastHeardGrp = null;
	
	/**
	 * Filled from "Position" in the login bundle; Bundle.getInt yields 0 when the key is absent.
	 */
	Integer serverListPos = null;
	
	// Login Timeout Info
	LoginTimeout loginTimeoutThread = null;
	/**
	 * Created by LoginTimeout after a timeout. Logout requests cancel the timer and its task when
	 * no session is live, so no late BM_LOGIN_FAIL_TIMEOUT_DONE reply follows a logout.
	 */
	Timer loginFailTimer = null;
	LoginFailTimerTask loginFailTimerTask = null;

	/**
	 * Becomes true only in the successful login callback. It is cleared on login failure, on the
	 * Disconnect state, by a login timeout and by the fail timer. Login proceeds only while it is
	 * false, and it chooses which logout branch runs.
	 */
	boolean sessionInProgress = false;

	/** Read and cleared by the older Rewind_Old only; nothing in this version sets them. */
	public static int LoginFailed = 0;
	public static int connectionDropped = 0;
	
	// Connection Analysis info
	ScheduledExecutorService connectionAnalysis;
	/**
	 * Recreated on each successful login and scheduled on connectionAnalysis; onDestroy shuts that
	 * executor down.
	 */
	ConnectionDetector connCheck;
	ExecutorService rxTimer;
	/**
	 * Cleared whenever the state returns to IDLE.
	 */
	Future<Long> rxTimerResult = null;
	/**
	 * Held from onCreate to onDestroy so the CPU keeps running with the screen off.
	 */
	PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Counts unsubscribe requests since the last subscribe, and clearRxGroup is sent only when it
	 * reaches exactly 1. Example: two unsubscribes in a row make it 1 and then 2, so only the
	 * first clears; any subscribe resets it to 0.
	 */
	int unsubscribed = 0;
	long lastTime = 0L;
	long lastTime1 = 0L;
	long lastTime2 = 0L;
	long lastTime3 = 0L;
	
	// Rewind access variables
	RewindLoginListener showRewindLogin; 

	/**
	 * Info-level log under APP_LOG_TAG, used by onBind.
	 */
	private void log(String msg) {
		Log.i(APP_LOG_TAG, msg);
	}
	
	@Override
	public void run() {
		// Single worker loop. Every request from mMessenger is handled here in FIFO order, so the
		// sleeps in handleRequest hold up later requests but not the handler thread. It ends once
		// onDestroy clears isAlive and interrupts the wait.
		while(isAlive) {
			Message msg = null;
			synchronized (messages) {
				// The head is taken under the lock but handled after the lock is released, so the
				// Handler can keep queueing while a slow request runs.
				if(messages.size() > 0) {
					msg = messages.get(0);
					messages.remove(0);
				} else {
					try {
						// wait releases the monitor. An interrupt from onDestroy or a spurious
						// wakeup just returns to the loop, which re-checks isAlive and the queue.
						messages.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (msg != null) {
				handleRequest(msg);
			}
		}
	}

	/**
	 * Dispatches on message.what, and a value that matches no case is ignored. Most branches first
	 * store message.replyTo as the reply target, so the sender of the latest such request also
	 * receives later state and call-info notifications.
	 */
	private void handleRequest(Message message) {
		Bundle data = message.getData();
		switch(message.what) 
		{
			case BMEventMessage.ROIP_TEST: // test message
			{
				Log.d("ServiceConnector", "AMBE - CONN RECEIVED test message");
		
				//msg.replyTo is the caller Messenger. We are going to use it to send back a message.
				messengerToActivity = message.replyTo;
				data.getString("Init1");
				data.getString("Init2");
				
				// The test request forces the state machine back to Initial and then reports the
				// resulting state, both as text and as the enum name under "State".
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Initial, null);
				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				Log.d("ServiceConnector", "AMBE - Conn checking ServiceStateManager state: " + currentState);
				
				Message msgback = Message.obtain(null, BMEventMessage.ROIP_TEST);
	            Bundle data_back = new Bundle();
	            data_back.putString("Init1", "Connector send data 1");
	            data_back.putString("Init2", "State: " + currentState);
	            data_back.putString("State", currentState.name());				
	            msgback.setData(data_back);	            	            
	            	            
	            try {
	            	// Unlike the other replies, this one is sent directly rather than through
	            	// sendMessageToActivity, so it carries only the three keys set above.
	            	messengerToActivity.send(msgback);
	            	Log.d("ServiceConnector", "AMBE - CONN Replying to test message");
	        		
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
			
			}
			break;
			// Request 111 does nothing but register the sender's reply messenger, so the activity
			// can receive notifications before it sends any other request.
			case 111: // register the activity's reply messenger
			{
				messengerToActivity = message.replyTo;
			}
			break;
			// Both branches log out and move the state machine to Disconnect. Without a live
			// session, the pending login-fail timer and task are cancelled first so they cannot
			// report later.
			case BMEventMessage.BM_LOGOUT: // Logout Message
			{
				Log.v("ServiceConnector", "AMBE - Connector received LogOut messege");
				messengerToActivity = message.replyTo;

				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				Log.d("ServiceConnector", "AMBE - Conn checking ServiceStateManager state: " + currentState);
				if (sessionInProgress) {
					MainService.rewind.logout();
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Disconnect, null);
					Log.d("ServiceConnector", "AMBE - Connector sent Disconnect message");
				}
				else {
					if(loginFailTimer !=null) {
						loginFailTimer.cancel();
					}
					if(loginFailTimerTask != null) {
						loginFailTimerTask.cancel();
						loginFailTimerTask.stop();
					}
					MainService.rewind.logout();
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Disconnect, null);
					Log.d("ServiceConnector", "AMBE - Connector did not send Disconnect message because there was no live session");
				}
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Disconnect, null);				
			}
			break;
			
			// Same as logout, except that the Disconnect state change carries Condition=Reconnect.
			// The reply messenger is left unchanged because ConnectionDetector posts this request
			// internally without a replyTo.
			case BMEventMessage.BM_LOGOUT_RECONNECT: // Logout Message- reconnecting
			{
				Log.v("ServiceConnector", "AMBE - Connector received BM_LOGOUT_RECONNECT message");
				// Condition=Reconnect is passed with the Disconnect state change, so
				// OnStateChannged gets a non-null data map from this path.
				HashMap<String, String> data2 = new HashMap<String, String>();
				data2.put("Condition", "Reconnect");
				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				Log.d("ServiceConnector", "AMBE - Conn checking ServiceStateManager state: " + currentState);
				if (sessionInProgress) {
					MainService.rewind.logout();
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Disconnect, data2);
					Log.d("ServiceConnector", "AMBE - Connector sent Disconnect state change");
				}
				else {
					if(loginFailTimer !=null) {
						loginFailTimer.cancel();
					}
					if(loginFailTimerTask != null) {
						loginFailTimerTask.cancel();
						loginFailTimerTask.stop();
					}
					MainService.rewind.logout();
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Disconnect, data2);
					Log.d("ServiceConnector", "AMBE - Connector did not send Disconnect message because there was no live session");
				}
			}
			break;
			
			case BMEventMessage.BM_LOGIN_CONNECT: // login message
			{
				Log.v("ServiceConnector", "AMBE - Connector received Login messege");
				messengerToActivity = message.replyTo;
				
				// The login bundle must hold CallerID as a decimal string and either GroupID or a
				// non-empty GroupList; otherwise the parsing below throws.
				serverListPos = data.getInt("Position");
				// These locals shadow the fields; the fields are assigned a few lines down, once
				// the TX group is resolved.
				String loginHost = data.getString("LoginHost");
				String loginPW = data.getString("LoginPW");
				String stringUserID = data.getString("CallerID");
				String stringGroupID = data.getString("GroupID");
				
				ArrayList<String> stringGroupList = data.getStringArrayList("GroupList");
				if (stringGroupID != null) {
					groupTxID = Integer.parseInt(stringGroupID);
				} else {
					// With no GroupID, the first GroupList entry becomes the TX group and is also
					// echoed back as GroupID.
					stringGroupID = stringGroupList.get(0);
					groupTxID = Integer.parseInt(stringGroupID);					
				}
				this.loginHost = loginHost;
				this.loginPW = loginPW;
				userID = Integer.parseInt(stringUserID);				
				
				HashMap<String,String> data_back = new HashMap<String, String>();
		        data_back.put("GroupID", stringGroupID);
				data_back.put("CallerID", stringUserID);
				data_back.put("LoginHost", loginHost);
				data_back.put("LoginPW", loginPW);
	            // The login values are published as a ROIP_BM_CONNECTION call-info update before
	            // the state check, so they are broadcast even when the login is refused below.
	            callInfoManager.UpdateCallInfo(data_back, "ROIP_BM_CONNECTION");

				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				Log.d("ServiceConnector", "Conn checking ServiceStateManager state: " + currentState);
				// A login starts only from Initial or Disconnect with no live session; any other
				// state gets a BM_LOGIN_FAIL reply instead.
				if( (currentState == StatueConst.RFinder_Statue_Initial || currentState == StatueConst.RFinder_Statue_Disconnect) && (!sessionInProgress) ) {		
					Log.d("ServiceConnector", "Connector Logging in");

					// LoginHost must be "name:port" with a decimal port. Example: "server:54005"
					// gives the name "server" and the port 54005, which are passed to rewind.login
					// together with the password.
					String[] host_port=loginHost.split(":");
					if(MainService.rewind != null) {
						MainService.rewind.setup(Integer.parseInt(stringUserID), "RFINDER 100");
						String userName = host_port[0];
						int port = Integer.parseInt(host_port[1]);
						MainService.rewind.login(userName, port, loginPW, 0);
						
						Log.d("ServiceConnector", "Changing state to Connecting");
						// The state becomes Connecting here; Connected follows only from the
						// Rewind login listener.
						serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Connecting, data_back);
					}
					else {
						Log.d("ServiceConnector", "Issue with MainService.rewind");
					}
				} 
				else {
					Log.d("ServiceConnector", "Login could not proceed because state was not Initial or Disconnected");
					// The refusal reply echoes GroupID, CallerID, LoginHost and LoginPW and adds
					// Reason, together with the state that blocked the login.
					Message msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_FAIL);
					String errorMsg = "Login Failed - RoIP already logged in, or required restart";
					data_back.put("Reason", errorMsg);
					sendMessageToActivity(msgback, currentState, data_back);
				}
			}
			break;

			case BMEventMessage.BM_GROUP_SUBSCRIBE: // BM Set Group Message
			{
				// Runs on the worker thread, so while this waits no other queued request is
				// handled.
				while(subscripttrans) {
					try 
	                   {
	                       Thread.sleep(100);
	                   } catch (InterruptedException ex) {}
					Log.d("ServiceAct - AMBE", "Waiting for UnSubscribe to Finish");
				}
				
				Log.d("ServiceAct", "Connector received Group_Subscribe messege");
				
				// An explicit GroupID wins; otherwise lastHeardGrp is used.
				String stringGroupID = data.getString("GroupID");
				if (stringGroupID != null) {
					groupTxID = Integer.parseInt(stringGroupID);
				} else if (lastHeardGrp != null) {
					// Without GroupID, the last RX group recorded by 403 or by a GroupRX call-info
					// update is reused; before any, the group stays as it was.
					groupTxID = lastHeardGrp;
				}
				
				// GroupID is included only when a TX group is known. The same map collects status
				// text for both replies below.
				HashMap<String,String> data_back = new HashMap<String, String>();
				if(groupTxID != null) {
					data_back.put("GroupID", groupTxID.toString());
				}

				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				messengerToActivity = message.replyTo;	
				Message msgback = Message.obtain(null, BMEventMessage.BM_GROUP_SUBSCRIBE);
				
				// In IDLE or Connected, the group change is published, the RX group is set to the
				// TX group and a first reply is sent. The user ID is then added as an RX group and
				// a second reply with Status follows. The short sleeps space out successive Rewind
				// calls.
				if (currentState == StatueConst.RFinder_Statue_IDLE || currentState == StatueConst.RFinder_Statue_Connected ) {
					Log.d("ServiceAct", "Connector detedcted IDLE state, changing BM Group to " + groupTxID);
					callInfoManager.UpdateCallInfo(data_back, "ROIP_BM_GROUP_CHANGE");					
					try {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d("CatchError", "CoreServiceCallback Error 4 =" + e);
							e.printStackTrace();
						}
						// A failure of setRxGroup is caught and logged, and the first reply is
						// then skipped; the user-ID step and the final reply still run.
						MainService.rewind.setRxGroup(groupTxID);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d("CatchError", "CoreServiceCallback Error 4 =" + e);
							e.printStackTrace();
						}
						Log.d("ServiceConnector", "Connector detected IDLE state, changing BM Group to " + groupTxID);
						data_back.put("ServiceAct", "New Group subscription complete");
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d("CatchError", "CoreServiceCallback Error 5 =" + e);
							e.printStackTrace();
						}
						sendMessageToActivity(msgback, currentState, data_back);
					}  catch (Exception e) {
						Log.d("CatchError", "CoreServiceCallback Error 6 =" + e);
						Log.d("ServiceAct", "Unable to subscribe to " + groupTxID);						
						e.printStackTrace();
					}
					
					try {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.d("CatchError", "CoreServiceCallback Error 4 =" + e);
							e.printStackTrace();
						}
						// Kept in its own try block, so a failure here does not stop the final
						// Status reply.
						MainService.rewind.setRxGroup(userID);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.d("CatchError", "CoreServiceCallback Error 7 =" + e);
							e.printStackTrace();
						}
						Log.d("ServiceAct", "Connector detected IDLE state, adding to RX - BM Group to " + userID);
					}  catch (Exception e) {
						Log.d("CatchError", "CoreServiceCallback Error 8 =" + e);
						Log.d("ServiceAct", "Unable to subscribe to " + userID);						
						e.printStackTrace();
					}
					data_back.put("Status", "New Group subscription complete");
					sendMessageToActivity(msgback, currentState, data_back);
				}
				
				else if (currentState == StatueConst.RFinder_Statue_RXOn) {
					Log.d("ServiceAct", "Connector detected RX state, ATTEMPTING GROUP CHANGE; setting to IDLE");
						if(ListResults.refreshdmroip != 1) {
							MainService.rewind.stopRX();
						}		
						serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {

						}
						callInfoManager.UpdateCallInfo(data_back, "ROIP_BM_GROUP_CHANGE");

						try {
							MainService.rewind.setRxGroup(groupTxID);
							Log.d("ServiceConnector", "Connector detected IDLE state, changing BM Group to " + groupTxID);
							data_back.put("ServiceAct", "New Group subscription complete");
							sendMessageToActivity(msgback, currentState, data_back);
						}  catch (Exception e) {
							Log.d("ServiceAct", "Unable to subscribe to " + groupTxID);							
							e.printStackTrace();
						}
						
						try {
							MainService.rewind.setRxGroup(userID);
							Log.d("ServiceAct", "Connector detected IDLE state, adding to RX - BM Group to " + userID);
						}  catch (Exception e) {
							Log.d("ServiceAct", "Unable to subscribe to " + userID);							
							e.printStackTrace();
						}
						
						data_back.put("Status", "New Group subscription complete");
						sendMessageToActivity(msgback, currentState, data_back);
				}				
				
				else {
					data_back.put("ServiceAct", "Unable to complete subscription");
				}
				
				// Resetting the counter lets the next unsubscribe send clearRxGroup again.
				unsubscribed = 0;
			}
			break;
			case BMEventMessage.BM_GROUP_UNSUBSCRIBE: // BM UnSet Group Message
			{
				Log.d("ServiceConnector", "Connector received message to un-sub from group");
				
				// The flags are raised at entry and lowered in every branch below, so a subscribe
				// waiting on subscripttrans resumes once this request finishes.
				subscriptionnotfinished = 1;
				subscripttrans = true;
				
				HashMap<String,String> data_back = new HashMap<String, String>();
				if(groupTxID != null) {
					data_back.put("GroupID", groupTxID.toString());
				}

				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				messengerToActivity = message.replyTo;	
				Message msgback = Message.obtain(null, BMEventMessage.BM_GROUP_UNSUBSCRIBE);
				
				unsubscribed = unsubscribed + 1;
				
				// Only IDLE and RXOn clear the group and reply. RXOn just pauses 50 ms first and
				// does not stop reception; other states get no reply.
				if (currentState == StatueConst.RFinder_Statue_IDLE) {
					Log.d("ServiceConnector", "Connector detected IDLE state, clearing BM Group and responding to activity");
					subscriptionnotfinished = 1;
					subscripttrans = true;
					// Only the first unsubscribe since the last subscribe sends clearRxGroup, but
					// every one of them still gets a reply.
					if(unsubscribed == 1) {
						MainService.rewind.clearRxGroup();
					}
					Log.d("RewindTool", "AMBE - Sending clearRXGroup 1");
					Log.d("ServiceConnector", "Group un-subscription complete");
					sendMessageToActivity(msgback, currentState, data_back);
					subscriptionnotfinished = 0;
					subscripttrans = false;
				} else if (currentState == StatueConst.RFinder_Statue_RXOn) {
					Log.d("ServiceConnector", "Connector detected RX state, setting to IDLE");
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						subscriptionnotfinished = 1;
						subscripttrans = true;
						if(unsubscribed == 1) {
							MainService.rewind.clearRxGroup();
						}
						Log.d("RewindTool", "AMBE - Sending clearRXGroup 2");
						Log.d("ServiceConnector", "Group un-subscription complete");
						sendMessageToActivity(msgback, currentState, data_back);
						subscriptionnotfinished = 0;
						subscripttrans = false;
				} else {
					Log.d("ServiceConnector", "Unable to complete un-subscription");
					subscriptionnotfinished = 0;
					subscripttrans = false;
				}			
			}
			break;			
			
			// groupRxList is replaced by the parsed GroupList, which must be present and hold
			// decimal strings. It exists because onCreate created it.
			case BMEventMessage.BM_GROUP_SUBSCRIBE_MULTI: // BM Set Multiple Groups Message
			{
				Log.d("ServiceAct", "Connector received Group_Subscribe_Multi messege");
				
				ArrayList<String> stringGroupList = data.getStringArrayList("GroupList");
				
				groupRxList.clear();
				String groupListText = "";
				// The text keeps each entry untrimmed while parsing trims it. Example: ["91", "
				// 3100"] gives groupRxList [91, 3100] and the text "91,  3100".
				for ( int i = 0; i < stringGroupList.size() ; i++ ) {
					String s = stringGroupList.get(i);
					groupRxList.add(Integer.parseInt(s.trim()));
					groupListText += s;
					if( i < stringGroupList.size() - 1 )
						groupListText += ", ";
				}
				Log.d("ServiceAct", "Connector attempting to connect to groups: " + groupListText);
				
				HashMap<String,String> data_back = new HashMap<String, String>();
				data_back.put("GroupList", groupListText);

				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				messengerToActivity = message.replyTo;	
				Message msgback = Message.obtain(null, BMEventMessage.BM_GROUP_SUBSCRIBE_MULTI);
				Log.d("ServiceAct", "Connector recieved Multi Subscribe Message");
				if (currentState == StatueConst.RFinder_Statue_IDLE || currentState == StatueConst.RFinder_Statue_Connected ) {
					Log.d("ServiceAct", "Connector detedcted IDLE state, listening to BM Group List");
					callInfoManager.UpdateCallInfo(data_back, "ROIP_BM_GROUP_CHANGE");

					// For every group, the user ID and the TX group are sent again before the
					// group itself. Three groups therefore mean nine setRxGroup calls. An empty
					// list sends none, leaves lastHeardGrp unchanged and still replies.
					for (int subGroup : groupRxList) {
						MainService.rewind.setRxGroup(userID);
						Log.d("ServiceAct", "Connector detected IDLE state, adding to RX - BM Group to " + userID);
						
						MainService.rewind.setRxGroup(groupTxID);
						Log.d("ServiceAct", "Connector detected IDLE state, changing BM Group to " + groupTxID);

						MainService.rewind.setRxGroup(subGroup);
						lastHeardGrp = subGroup;
						Log.d("ServiceAct", "Connector subbed to RX Group: " + subGroup + " of multiRX groupList " + groupListText);
					}
					data_back.put("ServiceAct", "New MultiRX Groups subscription complete");
					sendMessageToActivity(msgback, currentState, data_back);
					unsubscribed = 0;
				} else if (currentState == StatueConst.RFinder_Statue_RXOn) {
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					callInfoManager.UpdateCallInfo(data_back, "ROIP_BM_GROUP_CHANGE");

					for (int subGroup : groupRxList) {
						MainService.rewind.setRxGroup(userID);
						Log.d("ServiceAct", "Connector detected RX state, adding to RX - BM Group to " + userID);
						MainService.rewind.setRxGroup(groupTxID);
						Log.d("ServiceAct", "Connector detected RX state, changing BM Group to " + groupTxID);
						MainService.rewind.setRxGroup(subGroup);
						lastHeardGrp = subGroup;
						Log.d("ServiceAct", "Connector subbed to RX Group: " + subGroup + " of multiRX groupList " + groupListText);
					}
					data_back.put("ServiceAct", "New MultiRX Groups subscription complete");
					sendMessageToActivity(msgback, currentState, data_back);
				} else {
					Log.d("ServiceAct", "Unable to complete subscription");
				}
				unsubscribed = 0;
			}
			break;
		} // switch
		
	} // message handler method
	

    /** 
     * State machine and call info managers this service listens to.
     */
    private ServiceStateManager serviceStateManager=ServiceStateManager.GetInstance();
    private CallInfoManager callInfoManager=CallInfoManager.GetInstance();
	
	/** 
	 * Target for service to send message to activity
	 */
	private Messenger messengerToActivity=null;	
	
	/** 
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);					
			
			Bundle data = msg.getData();
			// A copy is queued because the framework recycles the incoming Message once
			// handleMessage returns.
			Message newMsg=new Message();
			newMsg.what=msg.what;
			newMsg.setData(data);
			newMsg.replyTo=msg.replyTo;
			
			synchronized (messages) {
				messages.add(newMsg);
				messages.notify();
			}
		}
	});
	
    /**
     * Builds a fresh Bundle holding "State" as the enum name plus every map entry as a string, and
     * data_back may be null. Example: IDLE with {GroupID=91} gives State="RFinder_Statue_IDLE" and
     * GroupID="91". The Bundle replaces any data msgback already had.
     */
    private void sendMessageToActivity(Message msgback, StatueConst currentState,
    		HashMap<String, String> data_back)
    {
    	Bundle data = new Bundle();
		data.putString("State", currentState.name());
		
		if(data_back != null) {
			for (Map.Entry<String, String> entry : data_back.entrySet())
			{
			    data.putString(entry.getKey(), entry.getValue());
			}
		}
		
		msgback.setData(data);
        	            
        try {
        	if(messengerToActivity != null) {
        		Log.d("ServiceConnector", "Sending Msg to Activity");
        		// Replies need an activity messenger registered by request 100, 111, 200, 300,
        		// 400, 401 or 403. Without one, the reply is logged and dropped.
        		// a copy: the activity is in this process, where a delivered message is recycled
        		// and could not be sent a second time (cases 400 and Connecting send twice)
        		messengerToActivity.send(Message.obtain(msgback));
        	} else {
        		Log.d("ServiceConnector", "Could not send Msg to Activity; messengerToActivity = null");
        	}
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }	
	
	   /**
     * Called when the service is being created.  (Used for initialization)
     */
	public void onCreate() {
		Log.d("ServiceConnector", "onCreate of CoreServiceConnector called");
		super.onCreate();

		/* Acquire a partial wakelock so the CPU keeps running while the screen is off. */
		wakeLock = RFinderWakeLock.createPartialWakeLock(
			getApplicationContext(),
			"RFinder::CoreServiceCallbackConnector");
		// Acquired without a timeout; only onDestroy releases it.
		wakeLock.acquire();
		
		/**
		 * Add the callback defined here to the State machine notification Queue
		 */
		serviceStateManager.AddEventListen(this);	
		/**
		 * Add the callback defined here to the Callinfo notification Queue
		 */
		callInfoManager.AddEventListen(this);
		
		// Initialize Rewind login listener
		showRewindLogin = new RewindLoginListenerClass();
		
		// wait until the Rewind connection exists
		while (MainService.rewind == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		MainService.rewind.addLoginListener(showRewindLogin);
		
		if(groupRxList == null) {groupRxList = new ArrayList<Integer>();}
		if (thread==null) {
			thread = new Thread(this);     
			thread.start();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		log("onBind: " + getClass().getName()+" OK");
        // Clients bound through this binder talk to the Handler behind mMessenger, which feeds the
        // worker queue.
        return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.d("ServiceConnector", "onDestroy of CoreServiceConnector called");
		// isAlive is cleared before the interrupt, so the woken worker sees false and leaves its
		// loop instead of waiting again.
		isAlive = false;
		if (thread != null)
			thread.interrupt();
		thread = null;
		// the managers outlive this service: a destroyed one must not stay in their lists
		serviceStateManager.RemoveEventListen(this);
		callInfoManager.RemoveEventListen(this);
		// Ends the schedule of the ConnectionDetector created by the last successful login.
		if (connectionAnalysis != null) {
			connectionAnalysis.shutdownNow();
		}
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// Relies on MainService.rewind, which onCreate waited for.
		MainService.rewind.clearRxGroup();
		Log.d("RewindTool", "AMBE - Sending clearRXGroup 3");
		super.onDestroy();
	}	

	// RewindLoginListener Class
	
	private class RewindLoginListenerClass implements RewindLoginListener {

		@Override
		public void onLogin(boolean success) {
			if (success) {
				Log.d("ServiceConnector", "RewindLoginListener status successful");
				sessionInProgress = true;
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Connected, null);
				try {
                    Thread.sleep(250);} catch (Exception e){}
				HashMap<String,String> data_back = new HashMap<String, String>();
				// Integer.toString unboxes groupTxID, which is set by the login request that led
				// here.
				data_back.put("GroupID", Integer.toString(groupTxID));
				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				connectionAnalysis = Executors.newSingleThreadScheduledExecutor();
				connCheck = new ConnectionDetector();
				connectionAnalysis.scheduleAtFixedRate(connCheck, 300000000, 300000000, TimeUnit.HOURS);
				Message msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_CONNECTED, 1, 1);
				sendMessageToActivity(msgback, currentState, data_back);
			} else {
				sessionInProgress = false;
				Log.d("RewindTool", "RewindLoginListener status failed");
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Initial, null);
				Message msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_FAIL);
				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				HashMap<String,String> data_back = new HashMap<String, String>();
				if(groupTxID != null) data_back.put("GroupID", Integer.toString(groupTxID));
				if(userID != null) data_back.put("CallerID", Integer.toString(userID));
				data_back.put("LoginHost", loginHost);
				data_back.put("LoginPW", loginPW);
				String errorMsg = "Connection Dropped\n\nPlease Confirm, your Hotspot Security Password and that the Internet is working on your device.";
				data_back.put("Reason", errorMsg);
				sendMessageToActivity(msgback, currentState, data_back);
				// MediaPlayer.create returns null when it cannot prepare the sound; the catch
				// absorbs the resulting exception along with any start failure.
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.disconnect);
				try { mp.start();
				} catch (Exception e) {}
			}
		}
	    			
	}		
	
	/***************************Service call back**************************************
	 * Change Notification methods 
	 * Trigered by state Machine
	 *
	 *
	 */
	@Override
	public void OnStateChannged(Object sender, StatueConst newStatue, HashMap<String,String> data) {
		
		Log.d("ServiceConnector", "Connector received OnStateChanged");
		
		Message msgback;
		
		switch (newStatue) {
		case RFinder_Statue_Initial:
		{
			Log.d("ServiceConnector", "Connector recognized State Initial callback");
			
			msgback = Message.obtain(null, BMEventMessage.ROIP_INITIALIZED, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);			
		}
		break;
	
		case RFinder_Statue_Connecting:
		{
			
			Log.d("ServiceConnector", "Connector recognized State Connecting callback");
			
			msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_CONNECTING, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);
			sendMessageToActivity(msgback,newStatue,data);
		}
		break;
		
		case RFinder_Statue_Connected:
		{
			
			Log.d("ServiceConnector", "Connector recognized State Connected callback");
				
			// A running LoginTimeout is told the login succeeded, and its server position is added
			// to the caller's map before the reply.
			if(loginTimeoutThread != null) {
				loginTimeoutThread.stop();
				data.put("Position", loginTimeoutThread.serverPosition);
			}
			msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_CONNECTED, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);
		}
		break;
		
		case RFinder_Statue_IDLE:
		{
			Log.d("ServiceConnector", "Connector recognized State Idle callback");

			rxTimerResult = null;
			msgback = Message.obtain(null, BMEventMessage.BM_IDLE, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);

		}
		break;
		
		case RFinder_Statue_TXOn:
		{
			Log.d("ServiceConnector", "Connector recognized State TX callback");
	
			msgback = Message.obtain(null, BMEventMessage.BM_TX_START, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);
		}
		break;
		
		case RFinder_Statue_RXOn:
		{	
			Log.d("ServiceConnector", "Connector recognized State RX callback");
			
			msgback = Message.obtain(null, BMEventMessage.BM_RX_START, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);

		}
		break;
		
		case RFinder_Statue_Disconnect:
		{
			Log.d("ServiceConnector", "Connector recognized State Disconnect callback");
			
			// Disconnect ends the session, stops reception and clears the RX groups, then passes
			// through IDLE and pauses 200 ms. It replies BM_LOGOUT with the Disconnect state and
			// finally resets to Initial, ready for a new login.
			sessionInProgress = false;
			
			String condition = data.get("Condition");
				MainService.rewind.stopRX();
				MainService.rewind.clearRxGroup();
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
				try{
					Thread.sleep(200);
				} catch (InterruptedException e) {}
				
				Log.d("RewindTool", "AMBE - Sending clearRXGroup 4");
				
				msgback = Message.obtain(null, BMEventMessage.BM_LOGOUT, 1, 1);
				sendMessageToActivity(msgback,newStatue,data);			
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Initial, null);
		}
		break;
		
		case RFinder_Statue_Error:
		{
			Log.d("ServiceConnector", "Connector recognized State Error callback");
			msgback = Message.obtain(null, BMEventMessage.ROIP_ERROR, 1, 1);
			sendMessageToActivity(msgback,newStatue,data);			
		}
		break;
		
		case RFinder_Statue_Close:
		{
			MainService.rewind.clearRxGroup();
			Log.d("RewindTool", "AMBE - Sending clearRXGroup 5");
			Log.d("ServiceConnector", "Connector recognized State Close callback");
		}
		break;

		}
		
	}

	/**
	 * Send Paramaters to Main Call Back
	 * 
	 */
	@Override
	public void OnCallInfoChannged(Object sender,
			HashMap<String, String> data, String actionType) {
		
		Log.d("ServiceConnector", "Connector received OnCallInfoChanged");
		if(data == null)
			return;

		String stringGroupID = data.get("GroupID");
		String stringUserID = data.get("CallerID");
		String stringLastHeardID = data.get("LastHeard");
		String host = data.get("LoginHost");
		String pw = data.get("LoginPW");
		String holdGroup = data.get("GroupRX");
		if (stringGroupID != null) {
			groupTxID = Integer.parseInt(stringGroupID);
		}
		if (stringUserID != null) {
			userID = Integer.parseInt(stringUserID);
		}
		if (stringLastHeardID != null) {
			lastHeardID = Integer.parseInt(stringLastHeardID);
		}
		if (host != null) {
			loginHost = host;
		}
		if (pw != null) {
			loginPW = pw;
		}
		if(holdGroup != null) {
			lastHeardGrp = Integer.parseInt(holdGroup);
		}
		
        // create state for msg return
        StatueConst currentState = serviceStateManager.GetCurrectStatue();
        // create returnMsg
        Message msg=null;
		// assign values base on the action
		switch (actionType)
		{
			case "ROIP_BM_CONNECTION":
			{
				msg=Message.obtain(null, BMEventMessage.ROIP_BM_CONNECTION);
			}
			break;
			case "ROIP_BM_GROUP_CHANGE":
			{
				msg=Message.obtain(null, BMEventMessage.ROIP_BM_GROUP_CHANGE);
			}
			break;
			case "ROIP_BM_LAST_HEARD":
			{
				msg=Message.obtain(null, BMEventMessage.ROIP_BM_LAST_HEARD);
			}
			break;
			default:
			{
				msg=Message.obtain(null, BMEventMessage.ROIP_CALL_DATA_CHANGED);
			}
		}				
		
		// The action name is written into the caller's map itself. Example: ({GroupID=91},
		// "ROIP_BM_GROUP_CHANGE") sets groupTxID to 91 and replies ROIP_BM_GROUP_CHANGE with
		// GroupID=91, CallInfoAction and State.
		data.put("CallInfoAction", actionType);		
		// Send message to activity
		sendMessageToActivity(msg,currentState, data);			
	}	
	
	/**
	 * Login Time Out check and Process
	 * 
	 *
	 */
	class LoginTimeout implements Runnable {
		Thread t;
		boolean connected;
		int timeoutTime;
		String serverPosition;
		public LoginTimeout(int waitTime, int serverListPos) {
			timeoutTime = waitTime;
			serverPosition = Integer.toString(serverListPos);
			connected = false;
			t = new Thread(this);
			t.start();
	       
	    }
		
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (connected == true) { Log.d("ServiceConnector", "Login Sucessful; no timeout");  return;}
			else {
				Log.d("ServiceConnector", "Login Timeout Expired");
				sessionInProgress = false;
				HashMap<String,String> data_back = new HashMap<String, String>();
				data_back.put("Condition", "Timeout");
				data_back.put("Position", serverPosition);
				data_back.put("Wait", Integer.toString(timeoutTime));
				Message msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_TIMEOUT);
				sendMessageToActivity(msgback, StatueConst.RFinder_Statue_Initial, data_back);
				serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_Initial, data_back);
				// start the LoginFail timer
				loginFailTimer = new Timer();
                loginFailTimerTask = new LoginFailTimerTask(serverPosition);
                loginFailTimer.schedule(loginFailTimerTask, timeoutTime*1000);
			}
		}
		
		public void stop() {
			connected = true;
		}		
	}

    /**
     * When it fires and has not been stopped, it ends the session and reports
     * BM_LOGIN_FAIL_TIMEOUT_DONE with the server position. stop both disarms and cancels it, so it
     * cannot report if it runs late.
     */
    private class LoginFailTimerTask extends TimerTask {
    	String BMserverPos;
    	boolean IPon = true;

		public LoginFailTimerTask(String serverPosition) {
			BMserverPos = serverPosition;
		}

		@Override
	    public void run() {
			if (IPon) {
				HashMap<String,String> data_back = new HashMap<String, String>();
				sessionInProgress = false;
				data_back.put("Position", BMserverPos);
				Message msgback = Message.obtain(null, BMEventMessage.BM_LOGIN_FAIL_TIMEOUT_DONE);
				StatueConst currentState=serviceStateManager.GetCurrectStatue();
				sendMessageToActivity(msgback, currentState, data_back);
			}
		}
		
		public void stop() {
			IPon = false;
	        this.cancel();
		}
    }	
	
    /**
     * call records the start time, polls the state every 5 ms until it is IDLE, and returns the
     * elapsed milliseconds. Example: start 1000, IDLE seen at 1800, returns 800. getRxDuration
     * gives the same value after call returns and 0 before.
     */
    private class rxDuration implements Callable<Long> {
    	
    	long rxStart;
    	long rxEnd;

		@Override
        public Long call() {
        		// take systemTime of RX message received
        		Date rxMsgTime = new Date();
        		StatueConst currentState=serviceStateManager.GetCurrectStatue();
        		rxStart = rxMsgTime.getTime();
        		Log.d("ServiceConnectorRxTimer", "RX timer Callable start, rxStart: " + rxStart );

        		// wait until the state returns to IDLE
    			while (currentState != StatueConst.RFinder_Statue_IDLE) {
    				try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}    				
    				currentState=serviceStateManager.GetCurrectStatue();
    			}
    			
    			Date rxEndTime = new Date();
    			rxEnd = rxEndTime.getTime();
    			long rxTime = rxEnd - rxStart;
    			
	            Log.d("ServiceConnectorRxTimer", "RX timer Callable stop; rxEnd: " + rxEnd );	           
    			
    			return rxTime;                
       }
       
       public long getRxDuration() {
    	   
    	   return rxEnd - rxStart;
       }
    }	
	
    /**
     * Keeps a running tally of completed RX events and of those shorter than 750. It judges the
     * link from the share of short ones, smoothed against the previous result; a poor link makes
     * run post a reconnecting logout.
     */
    private class ConnectionDetector implements Runnable {
    		
    		final double threshold = 0.6;
    		/**
    		 * Starts at .001 rather than 0, so the ratio is 0 instead of a division by zero before
    		 * any RX completes.
    		 */
    		double numberOfRxCompleted = .001;
    		double numRxLengthUnder750 = 0;
    		double prevEvalFactor;
    		Date timeSinceLastEval;
    		
    		public ConnectionDetector() {
    		}
    		
    		public void rxCompleted(Long rxLength) {
    			Log.d("ServiceConnectorRxCheck" , "Adding RX event to tally");
    			numberOfRxCompleted++;
    			if (rxLength < 750) {
    				Log.d("ServiceConnectorRxCheck" , "RX event was considered abruptly short");
    				numRxLengthUnder750++;
    			}
    			Log.d("ServiceConnectorRxCheck" , "Current connection status - Total RX: " + numberOfRxCompleted + ", Bad RX's: " + numRxLengthUnder750);
    		}
    	
    		/**
    		 * Each call updates prevEvalFactor, so the result depends on the earlier calls. A call
    		 * fails when the ratio exceeds 0.6, or when the previous factor exceeds 0.3 and either
    		 * the new factor exceeds 0.3 or the ratio jumped more than 0.25. Example: previous 0
    		 * and ratio 0.5 give factor 0.25, which passes. A later ratio of 0.4 with previous 0.4
    		 * gives factor 0.4, which fails.
    		 */
    		public boolean isConnectionValid() {
        	
    			Log.d("ServiceConnectorRxCheck" , "Checking detection of connection strength...");
    			
    			double evalRatio = numRxLengthUnder750 / numberOfRxCompleted;
    			double evalFactor = (prevEvalFactor + evalRatio)/2;
    			boolean ratioCheck = false;
    			boolean factorCheck1 = false;
    			boolean factorCheck2 = false;
    			boolean factorFail = false;
    			
    			// determine if ration of bad RX:Total RX > acceptable ratio
    			if(evalRatio > threshold) {
    				ratioCheck = true;
    			}
    			if(evalFactor > .3) {
    				factorCheck1 = true;
    			}
    			if(evalRatio - prevEvalFactor > .25) {
    				factorCheck2 = true;
    			}
    			if( (factorCheck1 || factorCheck2) && prevEvalFactor > .3) {
    				factorFail = true;
    			}
    			prevEvalFactor = evalFactor;
    			if(ratioCheck || factorFail) {
    				return false;
    			} else {
    				return true;
    			}
    		}
    		
    		@Override
    		public void run () {
    			// The logout goes through mMessenger, so it is queued and handled on the worker
    			// thread like any client request, in order with them.
    			if( !isConnectionValid() ) {
    				Log.d("ServiceConnectorRxCheck" , "Connector Determined that the connection is poor; logging off" );
    				
    				Bundle bundle = new Bundle();
    				
    				bundle.putString("Condition", "Reconnect");
    				
		            Message aMessage= Message.obtain(null , BMEventMessage.BM_LOGOUT_RECONNECT);
					aMessage.setData(bundle);		            
					try {
						mMessenger.send(aMessage);
						Log.d("ServiceConnectorRxCheck" , "Sent internal BM_LOGOUT_RECONNECT message" );	
					} catch (RemoteException ex) {
					ex.printStackTrace();}
    			}		
    		}

    }

}
