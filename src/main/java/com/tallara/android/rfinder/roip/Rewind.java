/*
 * Runs a client for a UDP protocol whose packets start with the REWIND01 signature. Login opens a
 * socket and answers challenges with a SHA-256 digest; on success it starts a keep-alive timer and
 * a listener thread that reads packets until it is interrupted. The listener dispatches by packet
 * type. The second voice header of a call switches the intercom's AMBE mode to 4 and starts a 60
 * ms playback timer, audio frames are queued for that timer, and terminators set iamterminated so
 * playback stops once the queue runs dry and the mode goes back to 2. Each keep-alive also starts
 * a watcher thread that logs in again if no reply clears the shared keepalivewaiting flag in time.
 * The socket, the queue and the flags are fields read and written by the UI, timer, listener and
 * task threads.
 */
package com.tallara.android.rfinder.roip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.roip.service.MainService;
import com.tallara.android.rfinder.roip.service.PlaybackThread;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Extends Activity so droppedconnection can call startActivity; the listener, timers and tasks
 * below are inner classes that work directly on this object's fields.
 */
public class Rewind extends Activity
{
	public final int REWIND_VERSION_LENGTH = 5;
	/**
	 * 18 = 8 signature bytes + 2 type + 2 channel + 4 sequence + 2 payload length, the layout
	 * written by createPacket and read by getPacketType and getPacketLength.
	 */
	public final int REWIND_HEADER_LENGTH = 18;
	public final int REWIND_CALL_LENGTH = 10;
	/**
	 * Times are in milliseconds: keep-alives go out every 5 s, login waits about 5 s, and each
	 * socket receive blocks at most 2 s.
	 */
	public final int REWIND_KEEP_ALIVE_INTERVAL = 5 * 1000;
	public final int REWIND_CONNECT_TIMEOUT = 5 * 1000;
	public final int REWIND_RECEIVE_TIMEOUT = 2 * 1000;
	/**
	 * Login answers at most 3 challenges; a fourth challenge in the same login fails it.
	 */
	public final int REWIND_ATTEMPT_COUNT = 3;
	public final int REWIND_SIGN_LENGTH = 8;
	public final String REWIND_PROTOCOL_SIGN = "REWIND01";

	public final int REWIND_FLAG_NONE = 0;
	/**
	 * Single-bit flags meant to be OR-ed together; the default set has no bits.
	 */
	public final int REWIND_FLAG_REAL_TIME_1 = (1 << 0);
	public final int REWIND_FLAG_REAL_TIME_2 = (1 << 1);
	public final int REWIND_FLAG_BUFFERING = (1 << 2);
	
	public final int REWIND_FLAG_DEFAULT_SET = REWIND_FLAG_NONE;

	public final int REWIND_ROLE_REPEATER_AGENT = 0x10;
	public final int REWIND_ROLE_APPLICATION = 0x20;

	/**
	 * Service code = role | index, so REWIND_SERVICE_OPEN_TERMINAL is 0x20 | 0x1 = 0x21, the value
	 * setup writes into byte 4 of mVersion.
	 */
	public final int REWIND_SERVICE_CRONOS_AGENT = REWIND_ROLE_REPEATER_AGENT | 0x0;
	public final int REWIND_SERVICE_TELLUS_AGENT = REWIND_ROLE_REPEATER_AGENT | 0x1;
	public final int REWIND_SERVICE_SIMPLE_APPLICATION = REWIND_ROLE_APPLICATION | 0x0;
	public final int REWIND_SERVICE_OPEN_TERMINAL = REWIND_ROLE_APPLICATION | 0x1;

	/**
	 * Option bits: login sends context.option as a configuration when it is nonzero, and the
	 * listener sends SUPER_HEADER when a connection resumes.
	 */
	public final int REWIND_OPTION_SUPER_HEADER = (1 << 0);
	public final int REWIND_OPTION_LINEAR_FRAME = (1 << 1);

	private ServiceStateManager serviceStateManager= ServiceStateManager.GetInstance();
       
	public static final int REWIND_TYPE_KEEP_ALIVE				= 0x0000;
	public static final int REWIND_TYPE_CLOSE					= 0x0001;
	public static final int REWIND_TYPE_CHALLENGE				= 0x0002;
	public static final int REWIND_TYPE_AUTHENTICATION			= 0x0003;
	public static final int REWIND_TYPE_REDIRECTION			= 0x0008;
	public static final int REWIND_TYPE_REPORT					= 0x0100;
	public static final int REWIND_TYPE_BUSY_NOTICE			= 0x0200;
	public static final int REWIND_TYPE_ADDRESS_NOTICE			= 0x0201;
	public static final int REWIND_TYPE_BINDING_NOTICE			= 0x0202;
	public static final int REWIND_TYPE_EXTERNAL_SERVER		= 0x0800;
	public static final int REWIND_TYPE_CONFIGURATION			= 0x0900;
	public static final int REWIND_TYPE_SUBSCRIPTION				= 0x0901;
	public static final int REWIND_TYPE_CANCELLING				= 0x0902;
	public static final int REWIND_TYPE_SESSION_POLL			= 0x0903;
	public static final int REWIND_TYPE_REMOTE_CONTROL			= 0x0801;
	public static final int REWIND_TYPE_SNMP_TRAP				= 0x0802;
	public static final int REWIND_TYPE_MEDIA_DATA				= 0x0812;
	public static final int REWIND_TYPE_PEER_DATA				= 0x0810;
	public static final int REWIND_TYPE_RDAC_DATA				= 0x0811;
	public static final int REWIND_TYPE_DMR_DATA_BASE			= 0x0910;
	public static final int REWIND_TYPE_DMR_VOICE_HEADER		= 0x0911;
	public static final int REWIND_TYPE_DMR_AUDIO_FRAME		= 0x0920;
	public static final int REWIND_TYPE_DMR_TERMINATOR			= 0x0912;
	public static final int REWIND_TYPE_DMR_EMBEDDED_DATA		= 0x0927;
	public static final int REWIND_TYPE_SUPER_HEADER			= 0x0928;
	public static final int REWIND_TYPE_FAILURE_CODE			= 0x0929;
	public static final int REWIND_TYPE_TERMINAL_IDLE			= 0x0A00;
	public static final int REWIND_TYPE_TERMINAL_ATTACH		= 0x0A02;
	public static final int REWIND_TYPE_TERMINAL_DETACH		= 0x0A03;

	// Text message and location report types
	public static final int REWIND_TYPE_MESSAGE_TEXT	= 0x0A10;
	public static final int REWIND_TYPE_MESSAGE_STATUS	= 0x0A11;
	public static final int REWIND_TYPE_LOCATION_REPORT	= 0x0A20;
	public static final int REWIND_TYPE_LOCATION_REQUEST = 0x0A21;
	
	/**
	 * Each class value matches the high byte of the types sharing its prefix, e.g. TERMINAL 0x0A00
	 * with TERMINAL_ATTACH 0x0A02; DEVICE_DATA and KAIROS_DATA share 0x0800.
	 */
	public static final int REWIND_CLASS_REWIND_CONTROL		= 0x0000;
	public static final int REWIND_CLASS_SYSTEM_CONSOLE		= 0x0100;
	public static final int REWIND_CLASS_SERVER_NOTICE			= 0x0200;
	public static final int REWIND_CLASS_DEVICE_DATA			= 0x0800;
	public static final int REWIND_CLASS_KAIROS_DATA			= 0x0800;
	public static final int REWIND_CLASS_HYTERA_DATA			= 0x0810;
	public static final int REWIND_CLASS_TERMINAL				= 0x0A00;
	public static final int REWIND_CLASS_APPLICATION			= 0x0900;
        
	/**
	 * Keep-alive payload built by setup: 4 bytes of source id, 1 service byte, then the name
	 * bytes.
	 */
	private byte[] mVersion;
	/**
	 * Two sequence counters, indexed by the low bit of the channel, so channel 0 control packets
	 * and channel 1 voice packets count separately.
	 */
	private int[] mSequence = new int[2];
	private int mSource;
	
	private InternetConnectionListener internetConnectionListener;
	/**
	 * Counts voice headers since the last terminator; playback starts when it reaches 2.
	 */
	private int voice_header = 0;
	private int RX_ON = 0;
	private Handler extHandler;
	
	private RewindContext context = null;
	private int length=0;

	private InetAddress mAddress;
	private int mPort;
	private DatagramSocket mSocket;
	
	public int DMR_Challenge = 0;
	public int SendingKeepAlive = 0;
	public int KeepAliveRecieved = 0;

	public String Pass = null;
	public byte[] staticDigest = null;
	public byte[] staticPacket = null;
	public int truelogin = 0;
	
	/**
	 * When this is 0 at a keep-alive reply, the listener marks the connection resumed and resends
	 * configuration, then sets it back to 1.
	 */
	public static int RewindConnectionIdle = 1;
	public static int RewindConnectionLost = 0;
	public static int RewindConnectionResumed = 0;
	public static int RewindConnectionDropped = 0;
	
	/**
	 * Busy flag for AMBE mode changes: a thread sets it while calling setAMBEDateMode, and the
	 * others poll it with sleeps before starting their own change.
	 */
	boolean AMBETransition = false;
	public int AmbeChangeSkipped = 0;
	
	/**
	 * Set when a challenge arrives or the keep-alive watcher gives up; the next keep-alive reply
	 * then triggers a fresh login.
	 */
	public int resubscribeneeded = 0;
	boolean talkgroupchanged = false;
	
	/**
	 * Raised by each keep-alive watcher and cleared by a keep-alive reply, by logout or by a
	 * failed login; one shared flag serves every pending watcher.
	 */
	public boolean keepalivewaiting;
	int keepalivereset = 0;
	public  int keepalivecouter = 0;
	int sendkeepalive=0;
	public static int keepConnection = -1;
	/**
	 * Static, so all instances share it; it starts at 0, which neither startPlayBack's test for 2
	 * nor stopPlayBack's skip for 2 matches.
	 */
	public static int AmbeMode=0;
	public static int playbackstarted=0;
	int terminatorcounter=0;

	/**
	 * Set to 1 by terminators and location requests and cleared when playback starts or stops; the
	 * playback timer uses it to decide how soon to stop on an empty queue.
	 */
	public static int iamterminated =0;
	public static int terminationRX =0;
	
	private RewindListener mRequestListener = null;
	private RewindLoginListener mLoginListener = null;
	private mListenerThread mListener = new mListenerThread();
	private Timer mAliveTimer = null;
	private TimerTask mAliveTimerTask = null;
	
	private Timer mWatchDog = null;
	private TimerTask mWatchDogTask = null;
	
	/**
	 * -1 means the voice header has not yet been announced to the listener for this playback; 1
	 * means frames are being handed out.
	 */
	private int mPlayBackRun = -1;
	private int mPlayBackCount = 10;
	private int mPlayBackPeriod = 60;
	private int counter = 0;
	private boolean mPlayBackOn = false;
	/**
	 * Unbounded, so put never blocks; it is cleared on every start and cancel of playback.
	 */
	private LinkedBlockingQueue<byte[]> mPlayBackQueue = new LinkedBlockingQueue<byte[]>();
	private Timer mPlayBack = null;
	private TimerTask mPlayBackTask = null;
	
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Login parameters; re-logins build a copy from these fields so a background login works on
	 * its own instance.
	 */
	private class RewindContext
	{
		String url;
		int port;
		String password;
		int option;
		RewindContextState state;
		
		public RewindContext(String url, int port, String password, int option)
		{
			this.url = url;
			this.port = port;
			this.password = password;
			this.option = option;
		}				
	}
	
	/**
	 * The listener sets Terminated when a call ends, RXon during reception and IDLE on keep-alive
	 * replies.
	 */
	enum RewindContextState
	{
		NONE, CONNECT, AUTH, IDLE, RXon , Terminated, DISCONNECT
	}	
	
	/**
	 * Android creates activities through a public no-argument constructor.
	 */
	public Rewind()
	{
	}	
	
	/**
	 * Only the handler is stored; the Context argument is not kept.
	 */
	public Rewind(Context context, Handler extHandler)
	{
		this.extHandler = extHandler;
		
	}
	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void addRequestListener(RewindListener listener)
	{
		this.mRequestListener = listener;
	}	
	
	/**
	 * The overloads do nothing while no listener is set; callers pass (byte[]) null to select the
	 * byte[] overload, because a bare null would match both the CallInfo and byte[] versions.
	 */
	public void onRequestListener(int type)
	{
		if(mRequestListener != null)
			mRequestListener.onRequestReceived(type);
	}
	
	public void onRequestListener(int type, CallInfo info)
	{
		if(mRequestListener != null)
			mRequestListener.onRequestReceived(type, info);
	}

	public void onRequestListener(int type, byte[] packet)
	{
		if(mRequestListener != null)
			mRequestListener.onRequestReceived(type, packet);
	}	
	
	public void addLoginListener(RewindLoginListener listener)
	{
		this.mLoginListener = listener;
	}	
	
	private void onLoginListener(boolean result)
	{
		if(mLoginListener != null)
			mLoginListener.onLogin(result);
	}
	
	/**
	 * A finished Thread cannot be started again, so a new instance replaces it, and only when the
	 * old one is no longer alive.
	 */
	private void startListener()
	{
		if(!mListener.isAlive())
		{
			mListener = new mListenerThread();
			mListener.start();
		}
	}
	
	/**
	 * The thread only sees the interrupt between receives, so it ends after its current receive
	 * returns, within the 2 s timeout or when the socket closes.
	 */
	private void cancelListener()
	{
		if(!mListener.isInterrupted())
			mListener.interrupt();
	}
	
	/**
	 * Does nothing while a timer exists; the first keep-alive goes out at once (delay 0) and then
	 * every 5 s on the timer's thread.
	 */
	private void startAliveTimer()
	{
		if(mAliveTimer == null && mAliveTimerTask == null)
		{
			mAliveTimerTask = new TimerTask()
			{
				public void run()
				{
					sendKeepAlive(false);
				}
			};
			
			mAliveTimer = new Timer();
			mAliveTimer.schedule(mAliveTimerTask, 0, REWIND_KEEP_ALIVE_INTERVAL);
		}
	}	
	
	/**
	 * Both fields are cleared so startAliveTimer's null check lets a later login start a new
	 * timer.
	 */
	private void cancelAliveTimer()
	{
		if(mAliveTimer != null)
		{
			mAliveTimer.cancel();
			mAliveTimer = null;
		}
		
		sendkeepalive = 0;
		if(mAliveTimerTask != null)
		{
			mAliveTimerTask.cancel();
			mAliveTimerTask = null;
		}
	}	

	/**
	 * One-shot: unless cancelled within 1000 ms it reports a terminator to the request listener.
	 */
	private void startWatchDog()
	{
		if(mWatchDog == null && mWatchDogTask == null)
		{
			mWatchDogTask = new TimerTask()
			{
				public void run()
				{
					onRequestListener(REWIND_TYPE_DMR_TERMINATOR); 
				}
			};
			
			mWatchDog = new Timer();
			mWatchDog.schedule(mWatchDogTask, 1000);
		}
	}	
	
	private void cancelWatchDog()
	{
		if(mWatchDog != null)
		{
			mWatchDog.cancel();
			mWatchDog = null;
		}
		

		if(mWatchDogTask != null)
		{
			mWatchDogTask.cancel();
			mWatchDogTask = null;
		}
	}	

	/**
	 * Runs on the listener thread. Calling it while the timer is already running only clears the
	 * queue and resets mPlayBackRun, so the running timer announces a new voice header on its next
	 * tick.
	 */
	private void startPlayBack()
	{
		//Start timer loop which will check playback queue every 60 ms
		playbackstarted = 1;
		mPlayBackOn = true;
		mPlayBackRun = -1;
		mPlayBackQueue.clear();
		
		// Switch to AMBE 4 mode so that it can playback...
		
		while(AMBETransition == true)
		{
			try {Thread.sleep(50);}
			catch (InterruptedException e) {Thread.currentThread().interrupt();}
			Log.d("RF-RX-Start-Service", "Waiting for AMBE Playback Switch to Finish");
		}
		
		// Frames are played in mode 4; this switches from 2 itself and sleeps 200 ms to let the
		// change take effect before the timer starts.
		if(AmbeMode == 2)
		{
			AMBETransition = true;
			AmbeMode = 4;
			
			Log.wtf("Rewind - AMBE", "**** AMBE 4 Mode Secondary Change Start - Rewind");
			
			try {
				MainService.myIntercomManager.setAMBEDateMode(4);
			} 
			catch (RemoteException e) {}		
			
			try {Thread.sleep(200);} 
			catch (InterruptedException e) {Thread.currentThread().interrupt();}

			Log.wtf("Rewind - AMBE", "AMBE 4 Mode Secondary Change Finish - Rewind");

			AMBETransition = false;			
		}

		
		Log.d("Rewind - AMBE", "Playback Start");
		// The task runs every 60 ms on a single Timer thread, so a sleep inside it delays the
		// following ticks.
		if(mPlayBack == null && mPlayBackTask == null)
		{
			mPlayBackTask = new TimerTask()
			{
				public void run()
				{
					if(mPlayBackQueue.size() > 0)
					{
						// The first tick with queued audio only announces the header, so the first
						// frame goes out one period later and each later tick hands out one frame.
						if(mPlayBackRun == -1 || mPlayBackRun == 0)
						{
							counter = 0;
							if(mPlayBackRun == -1)
							// at the start of playback it will send a voice header. This handles it.
								onRequestListener(REWIND_TYPE_DMR_VOICE_HEADER, (byte[]) null);
							
							mPlayBackRun = 1;
						}
						else
						{					
							counter = 0;
							
							try
							{
								// take the next frame from the queue and hand it to the listener
								byte[] frame = mPlayBackQueue.remove();
								
								if(frame != null)
									onRequestListener(REWIND_TYPE_DMR_AUDIO_FRAME, frame);
							}
							catch (Exception e){}
						}						
					}
					else
					{
						// no more audio, Hold until closing the queue is verified.
						onRequestListener(REWIND_TYPE_DMR_TERMINATOR, (byte[]) null);
						
						// Once a terminator has been seen, the first empty tick waits 1 s on the
						// timer thread and then cancels playback; cancelling its own Timer from
						// inside the task is allowed.
						if (iamterminated ==1 )
						{
							try {Thread.sleep(1000);} 
							catch (InterruptedException e) {}
							
							int queueSize = mPlayBackQueue.size();
							counter = 0;
							Log.d("RewindTool","AMBE - Closing size AMBE Queue = " + queueSize);
						    cancelPlayBack();
						}
						else
						{
							// Closing queue
							int queueSize = mPlayBackQueue.size();
							counter = counter + 1;
							Log.w("RewindTool","AMBE - I am NOT Terminated = " + counter + ", Closing Queue = " + queueSize);

							// Without a terminator, playback stops after 10 consecutive empty
							// ticks, about 600 ms; any tick that hands out a frame resets counter
							// to 0.
							if (counter>=10)
							{	
								cancelPlayBack();
								counter = 0;
							}
						}	
					}
				}
			};
			
			mPlayBack = new Timer();
			mPlayBack.schedule(mPlayBackTask, 0, mPlayBackPeriod);
		}	
	}
	
	
	/**
	 * Prefixing "10" keeps leading zero bytes: "00FF" becomes 0x1000FF, toByteArray gives {0x10,
	 * 0x00, 0xFF}, and dropping the first byte leaves {0x00, 0xFF}. It expects an even number of
	 * hex digits.
	 */
	public static byte[] fromHexString(String hexString) 
	{
	    BigInteger i = new BigInteger("10"+hexString.replaceAll("\\s",""), 16);
	    byte[] byteArray = i.toByteArray();
	    return Arrays.copyOfRange(byteArray, 1, byteArray.length);
	}

	/**
	 * Each queued frame is a separate 27-byte copy, so a consumer that changes one frame does not
	 * change the others.
	 */
	private void playbackSilenceFrames(int frames)
	{	
		String silenceSample = "B9E881526173002A6BB9E881526173002A6BB9E881526173002A6B";	
		byte[] silenceFrame = fromHexString(silenceSample);
		
		for(int x = 0; x < frames; x ++)
		{
			try
			{
				mPlayBackQueue.put(Arrays.copyOfRange(silenceFrame, 0, 27));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Queues only the payload after the 18-byte header; a declared length that is negative or
	 * larger than the received buffer drops the packet. Frames queued before playback starts are
	 * discarded by startPlayBack's clear.
	 */
	private void executePlayBack(byte[] packet)
	{
		//write audio frame to _queue
		length = getPacketLength(packet);	
		if(length < 0 || length > packet.length - REWIND_HEADER_LENGTH)
			return;
		try
		{
			mPlayBackQueue.put(Arrays.copyOfRange(packet, REWIND_HEADER_LENGTH, (REWIND_HEADER_LENGTH + length)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
	}

	/**
	 * Runs on the caller's thread and can block for seconds while it waits for another mode
	 * change, for PlaybackThread.wait4finish and for its own 1 s settle delay.
	 */
	private void stopPlayBack()
	{
			// OK to be quieted...
			 playbackstarted = 0;
			
			mPlayBackOn = false;
			
			iamterminated =0;
			terminationRX = 0;
			
			Log.d("Rewind - AMBE","Stopping Playback");
			Log.v("Rewind - AMBE","\n" +
								  "Stop Playback " + "\n" +
								  "Current AMBE MODE = " + AmbeMode + "\n" +
								  "Needed AMBE Mode = 2" + "\n" +
								  "Ambe 2 Change Skipped = " + AmbeChangeSkipped + "\n" +
								  "Playback Started = " + playbackstarted) ;

			// Nothing is changed back when the mode is already 2.
			if(AmbeMode != 2)
			{
					// Make sure no one is already acting on Ambe mode...
					while(AMBETransition == true)
					{
						try {Thread.sleep(100);} 
						catch (InterruptedException e) {}
						Log.d("Rewind - AMBE", "Waiting for AMBE mode 4 to Finish");
					}

					// Finish writing the AMBE_4 Audio Frames to queue
					while(PlaybackThread.wait4finish == true)
					{
						try {Thread.sleep(400);}
						catch (InterruptedException e) {}
						Log.d("Rewind - AMBE", "Waiting for Write AMBE Sleep to Finish");				
					}
			          
					// No Change to AMBE 2 if skipped the change to AMBE 4
					if (AmbeChangeSkipped != 0 && playbackstarted != 0)
					{
						Log.d("Rewind - AMBE", "AMBEChangeSkipped Indicated = " + AmbeChangeSkipped );
						AmbeChangeSkipped = 0;
					}
					else //Change back to AMBE 2
					{
		        		AMBETransition = true;
		        		AmbeMode = 2;
		        		Log.d("Rewind - AMBE", "AMBE 2 Mode Change Start - Rewind");
		        		// Sleeps 1 s before switching, with AMBETransition held, so other mode
		        		// changes wait until it is done.
		        		try {Thread.sleep(1000);} 
		        		catch (InterruptedException e) {}

		        		try {
		        			MainService.myIntercomManager.setAMBEDateMode(2);
		        		} 
		        		catch (RemoteException e) {}
		        		AmbeMode = 2;
		        		Log.d("Rewind - AMBE", "AMBE 2 Mode Change Finish - Rewind");
		        		AMBETransition = false;
					}
			}
			else
			{
				Log.d("Rewind - AMBE", "Skipping AMBE 2 Mode Change");
			}
		Log.d("Rewind - AMBE","AMBE - Stopped playback...");
	}
	
	/**
	 * The timer is cancelled before the queue is cleared, then stopPlayBack returns the mode to 2;
	 * it is called from the playback timer thread and from logout.
	 */
	private void cancelPlayBack()
	{
		// OK to be quieted...
		 playbackstarted = 0;
					
		if(mPlayBack != null)
		{
			Log.d("Rewind - AMBE","Cancel playback...");
			mPlayBack.cancel();
			mPlayBack = null;
		}
		
		if(mPlayBackTask != null)
		{
			mPlayBackTask.cancel();
			mPlayBackTask = null;
		}
		
		
		AmbeChangeSkipped = 0;
		mPlayBackOn = false;
		mPlayBackRun = -1;
		mPlayBackQueue.clear();
		
		// Returning back to 2
		iamterminated =0;
		stopPlayBack();
	}

	/**
	 * Worked example: type 0x0920 on channel 1 with a 27-byte payload gives a 45-byte packet, the
	 * signature in bytes 0-7, type in 8-9, channel in 10-11, sequence in 12-15, length 27 in
	 * 16-17, and the payload from byte 18.
	 */
	public byte[] createPacket(int type, int channel, byte[] payload)
	{
		int dataLength = 0;
		
		if(payload != null)
			dataLength = payload.length;
		
		byte[] packet = new byte[REWIND_HEADER_LENGTH + dataLength];
		
		int sequence;
		int mid;
		
		System.arraycopy(REWIND_PROTOCOL_SIGN.getBytes(), 0, packet, 0, REWIND_SIGN_LENGTH);
		System.arraycopy(Util.short2ByteLE((short)type), 0, packet, 8, 2);
		System.arraycopy(Util.short2ByteLE((short)channel), 0, packet, 10, 2);
		
		// The sequence written is the value before the increment.
		mid = channel & 1;
		sequence = mSequence[mid];
		mSequence[mid] ++;
		
		System.arraycopy(Util.int2ByteLE(sequence), 0, packet, 12, 4);
		System.arraycopy(Util.short2ByteLE((short)dataLength), 0, packet, 16, 2);
				
		if(payload != null)
			System.arraycopy(payload, 0, packet, REWIND_HEADER_LENGTH, payload.length);

		// Wraps after the increment, so sequences run 0 to 99: after 99 is used the counter
		// reaches 100 and is reset to 0.
		if(mSequence[mid] >= 100)
			mSequence[mid] = 0;
		
		return packet;
	}	

	/**
	 * The synchronous path does the socket I/O on the calling thread; the synchronous calls in
	 * this class come from the timer, listener, login and logout threads. Send errors are only
	 * printed.
	 */
	public void sendPacket(byte[] packet, boolean async)
	{
		if(async == false)
		{
			DatagramPacket dataPacket = new DatagramPacket(packet, packet.length, mAddress, mPort);
			
			try
			{
				if(mSocket != null)
					mSocket.send(dataPacket);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}
		else
		{
			new RewindSendAsync().execute(packet);
		}
	}	
	
	/**
	 * Returns the whole 1024-byte buffer, so callers take sizes from the header length field, not
	 * from the array. A receive timeout is an IOException and yields null, which lets the loops
	 * check their exit conditions at least every 2 s.
	 */
	public byte[] receivePacket()
	{
		int len = 1024;
		
		byte[] packet = new byte[len];
		DatagramPacket dataPacket = new DatagramPacket(packet, len);
		
		try
		{
			if(mSocket != null)
				mSocket.receive(dataPacket);
			else
				return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return packet;
	}

	public int getPacketType(byte[] packet)
	{
		return Util.byte2IntLE(packet, 8, 2);
	}

	public int getPacketLength(byte[] packet)
	{
		return Util.byte2IntLE(packet, 16, 2);
	}
	
	/**
	 * Reads the layout that sendCallInfo writes: byte 19 is zero for targetType 0, the target id
	 * is in bytes 21-23 and the source id in bytes 24-26. Packets from sendCallInfo therefore read
	 * back with targetType 0.
	 */
	public CallInfo getPacketCallInfo(byte[] packet)
	{
		if(packet.length < 12)
			return null;
		
		CallInfo callInfo = new CallInfo();
		
		if(Util.byte2IntLE(packet, 19, 1) == 0)
			callInfo.targetType = 0;
		else
			callInfo.targetType = 1;

		callInfo.targetID = Util.byte2IntBE(packet, 21, 3);
		callInfo.sourceID = Util.byte2IntBE(packet, 24, 3);
		
		return callInfo;
	}

	/**
	 * Must run before login so keep-alives carry the source id and name; it also resets the socket
	 * fields and both sequence counters.
	 */
	public void setup(int source, String name)
	{
		mSource = source;
		
		mVersion = new byte[REWIND_VERSION_LENGTH + name.length()];
		
		Arrays.fill(mVersion, (byte)0);
		mVersion[4] = REWIND_SERVICE_OPEN_TERMINAL;
		
		System.arraycopy(Util.int2ByteLE(source), 0, mVersion, 0, 4);
		System.arraycopy(name.getBytes(), 0, mVersion, 5, name.length());
		
		mPort = 0;
		mSocket = null;
		mAddress = null;
		
		Arrays.fill(mSequence, 0);
	}

	/**
	 * Digest = SHA-256 of the challenge payload followed by the password bytes, sent as the
	 * 32-byte authentication payload on channel 0. A bad declared length returns without sending.
	 */
	public void sendAuthentication(byte[] packet, String code)
	{
		byte[] temp = null;
		byte[] digest = null;		
		
		int dataLength = getPacketLength(packet);
		
		if(dataLength < 0 || dataLength > packet.length - REWIND_HEADER_LENGTH)
			return;
		
		temp = new byte[dataLength + code.length()];		
		System.arraycopy(packet, REWIND_HEADER_LENGTH, temp, 0, dataLength);	
		System.arraycopy(code.getBytes(), 0, temp, dataLength, code.length());
		
		Pass = code;
		
		try
		{
			digest = MessageDigest.getInstance("SHA-256").digest(temp);			
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return;
		}
		
		staticDigest = digest;
		Log.d("RewindTool", "staticdigest = " + staticDigest);
		
		packet = createPacket(REWIND_TYPE_AUTHENTICATION, 0, digest);
			
		sendPacket(packet, false);
	}

	/**
	 * Each call starts a watcher thread that polls keepalivewaiting every 500 ms; after 50 polls
	 * (about 25 s) without a reply it starts a fresh login and sets resubscribeneeded. With the 5
	 * s timer several watchers run at once, and one reply ends all of them.
	 */
	public void sendKeepAlive(boolean async)
	{
		sendkeepalive = 1;
		byte[] packet = null;
		
		packet = createPacket(REWIND_TYPE_KEEP_ALIVE, 0, mVersion);
		// Send Keep Alive
		sendPacket(packet, async);
		
		new Thread
		(
			new Runnable()
			{
				@SuppressWarnings("static-access")
				public void run()
				{					
						int num=0;
						Intent intent = new Intent();
						keepalivewaiting = true;
						
						// Wait for the keep alive reply; log in again after 50 checks without one
						while(keepalivewaiting == true)
						{
							num = num + 1;
							try
							{
								Thread.sleep(500);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							Log.d("RewindTool","AMBE - Sending Keep Alive = " + num +" KeepAliveReset = " + keepalivereset );
							if (num>=50)
							{
								keepalivereset = 1 + keepalivereset;
								Log.v("RewindTool","AMBE - Passed number = " + num + " KeepAliveReset = " + keepalivereset );
								
								// keepalivereset has just been incremented from 0 or more, so this
								// branch runs every time the 50 polls pass.
								if(keepalivereset >=1)
								{
									Log.v("RewindTool","AMBE - Attempting Login");
									context = new RewindContext(context.url, context.port, context.password, context.option);							
									new RewindLoginAsync().execute(context);
									keepalivereset =0;
								}
								
								resubscribeneeded = 1;
								keepalivewaiting = false;
							}
						}
				} 
			}
		).start();
		
	}	
	

	/**
	 * An initial -1, 0 or the redirect value 2 all return 0.
	 */
	public static int dropped()
	{
		//keepConnection == 0 alive, 1 for dropped, 2 for dropped/redirected
		if( keepConnection == 1)
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Opens ListResults with the extra "Dropped" = 1 through this activity.
	 */
	public void droppedconnection()
	{
		// Intent to build notification for connection dropped
		Intent intent = new Intent();		
		intent.setClass(Rewind.this,ListResults.class);		
		intent.putExtra("Dropped",1);
		startActivity(intent);
	}
	
	public static int connectiondropped()
	{	
		return 1;
	}
	
	/**
	 * The flag is sent as a 4-byte payload built by Util.int2ByteLE.
	 */
	public void sendConfiguration(int flag)
	{
		byte[] packet = createPacket(REWIND_TYPE_CONFIGURATION, 0, Util.int2ByteLE(flag));
		sendPacket(packet, false);
	}	
	
	/**
	 * Payload: byte 0 = 0x7, bytes 1-3 zero, bytes 4-7 the group id. talkgroupchanged is cleared
	 * here and set again by the listener when the subscription reply arrives. The 100 ms sleep
	 * blocks the caller.
	 */
	public void setRxGroup(int id)
	{
		byte[] packet = null;
		byte[] temp = new byte[8];
		
		Arrays.fill(temp, (byte)0);

		talkgroupchanged = false;
		temp[0] = 0x7;			
		System.arraycopy(Util.int2ByteLE(id), 0, temp, 4, 4);

		packet = createPacket(REWIND_TYPE_SUBSCRIPTION, 0 , temp);
		Log.v("RewindTool","AMBE - Sending REWIND_TYPE_SUBSCRIPTION");
		sendPacket(packet, true);
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
	}
		
	public void clearRxGroup()
	{
		byte[] packet = null;

		packet = createPacket(REWIND_TYPE_CANCELLING, 0 , null);
		Log.v("RewindTool","AMBE - Sending REWIND_TYPE_CANCELLING");
		sendPacket(packet, true);
	}		
	
	public void stopRX()
	{
		byte[] packet = null;
		
		packet = createPacket(REWIND_TYPE_BUSY_NOTICE, 0, null);
		Log.v("RewindTool","AMBE - Sending REWIND_TYPE_BUSY_NOTICE - Stop RX");
		sendPacket(packet, true);			
	}	
	
	/**
	 * All three sends reuse one packet, so they carry the same sequence number.
	 */
	public void reject()
	{
		byte[] packet = null;
		
		packet = createPacket(REWIND_TYPE_BUSY_NOTICE, 0, null);
		sendPacket(packet, true);	
		sendPacket(packet, true);	
		sendPacket(packet, true);	
	}	
	
	/**
	 * Sent on channel 1, the voice sequence counter; the three copies share one sequence number.
	 */
	public void hook()
	{
		byte[] packet = null;
		
		packet = createPacket(REWIND_TYPE_DMR_TERMINATOR, 1, null);
		sendPacket(packet, true);	
		sendPacket(packet, true);	
		sendPacket(packet, true);			
	}	
		
	public void sendVoice(byte[] data)
	{
		byte[] packet = null;		
		packet = createPacket(REWIND_TYPE_DMR_AUDIO_FRAME, 1, data);
		
		sendPacket(packet, true);
	}

	/**
	 * 12-byte payload: 3 zero bytes, target id big-endian in bytes 3-5, source id in 6-8, and 3
	 * zero bytes; sent three times with one sequence number.
	 */
	public void sendCallInfo(int from, int to)
	{
		byte[] packet = null;
		byte[] temp = new byte[3 + 3 + 3 + 3];

		Arrays.fill(temp, (byte)0);
		
		temp[3] = (byte) ((to >> 16) & 0xff);
		temp[4] = (byte) ((to >> 8) & 0xff);
		temp[5] = (byte) (to & 0xff);
		
		temp[6] = (byte) ((from >> 16) & 0xff);
		temp[7] = (byte) ((from >> 8) & 0xff);
		temp[8] = (byte) (from & 0xff);
			
		packet = createPacket(REWIND_TYPE_DMR_VOICE_HEADER, 1, temp);
		
		sendPacket(packet, true);
		sendPacket(packet, true);
		sendPacket(packet, true);
	}	
	
	public void sendLocation(byte[] data)
	{
		byte[] packet = null;
		packet = createPacket(REWIND_TYPE_LOCATION_REPORT, 1, data);
		
		sendPacket(packet, true);		
	}		
	
	/**
	 * The saved context is reused by every later re-login from the watcher and listener.
	 */
	public void login(String url, int port, String password, int option)
	{
		context = new RewindContext(url, port, password, option);		
		new RewindLoginAsync().execute(context);
	}
	
	/**
	 * Stops the sources of new work first (timer, watchers, playback, listener), then waits 1 s
	 * before the close packet and socket shutdown run in a background task.
	 */
	public void logout()
	{
		Log.v("RewindTool","AMBE - Logging Out");
		cancelAliveTimer();
		// the keep-alive watchers must not log in again after a logout
		keepalivewaiting = false;
		cancelPlayBack();
		cancelListener();
	
		try {Thread.sleep(1000);} 
		catch (InterruptedException e) 
		{ e.printStackTrace();}

		new RewindLogoutAsync().execute();
	}

	private void resetWatchDog()
	{
	}
	
	/**
	 * Returns true once the server answers with a keep-alive, when no option is set, or with a
	 * configuration; returns false on socket or host errors, too many challenges or timeout,
	 * closing the socket each time.
	 */
	private class RewindLoginAsync extends AsyncTask<RewindContext, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(RewindContext... aContext)
		{
			RewindContext context = aContext[0];
			byte[] packet = null;
			int count = 0;
			int currentType;
			long start;
			long current;
			
			// a listener still running would take this login's replies off the socket
			cancelListener();
			// The never-started initial thread is not alive, so join returns at once; otherwise
			// this waits for the listener's current receive to end.
			try {mListener.join();}
			catch (InterruptedException e) {e.printStackTrace();}
			
			try
			{
				// Port 0 binds any free local port; the 2 s timeout lets receivePacket return null
				// instead of blocking forever.
				mSocket = new DatagramSocket(0);	
				mSocket.setSoTimeout(REWIND_RECEIVE_TIMEOUT);
			}
			catch (SocketException e1)
			{
				e1.printStackTrace();
				return false;
			}
			
			try
			{
				mAddress = InetAddress.getByName(context.url);
				mPort = context.port;
			}
			catch (UnknownHostException e1)
			{
				e1.printStackTrace();
				mSocket.close();
				mSocket = null;
				return false;
			}
		
			voice_header = 0;
		
			start = System.currentTimeMillis();
			
			current = start;
			
			// Send Keep Alive for the first time to initate
			sendKeepAlive(false);
			
			// current is sampled before each blocking receive, so the loop can outlast
			// REWIND_CONNECT_TIMEOUT by up to two receive timeouts.
			while((current - start) < REWIND_CONNECT_TIMEOUT)
			{
				current = System.currentTimeMillis();	
				// Receive packet including each packet received
				packet = receivePacket();
				
				if(packet != null)
				{
					currentType = getPacketType(packet);
										
					switch(currentType)
					{										
						case REWIND_TYPE_KEEP_ALIVE:
							// With an option set, the keep-alive reply only leads to sending the
							// configuration, and success waits for the CONFIGURATION reply.
							if(context.option != 0)
							{
								sendConfiguration(context.option);
								break;
							}
							
							return true;
						
						case REWIND_TYPE_CHALLENGE:
							// Every challenge gets a new digest and is kept in staticPacket; count
							// limits the answers to REWIND_ATTEMPT_COUNT per login.
							if(count < REWIND_ATTEMPT_COUNT)
							{
								sendAuthentication(packet, context.password);
								staticPacket = packet;
								Log.v("RewindTool","Send Authentication, Packet = " + packet);
								count ++;
								break;
							}
							
							if(mSocket != null)
							{
								mSocket.close();
								mSocket = null;
							}
								
							return false;
						
						case REWIND_TYPE_CONFIGURATION:
							return true;
					}	
				}	
			}
			
			if(mSocket != null)
			{
				mSocket.close();
				mSocket = null;
			}
			
			return false;
		}		
		
		/**
		 * Runs on the main thread; the timer and the listener start only after the socket is set
		 * up, so the listener does not compete with the login loop for replies.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result == true)
			{				
				startAliveTimer();
				startListener();
			}
			else
			{
				// no session: the keep-alive watcher of this login must not log in again
				keepalivewaiting = false;
			}
			
			onLoginListener(result);
		}		
	}
	
	/**
	 * The close packet is sent before the socket is closed, since sendPacket skips sending when
	 * mSocket is null.
	 */
	private class RewindLogoutAsync extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			byte[] packet = null;

			packet = createPacket(REWIND_TYPE_CLOSE, 0, null);
			sendPacket(packet, false);

			if(mSocket != null)
			{
				mSocket.close();
				mSocket = null;
			}

			return null;
		}
	}	
		
	/**
	 * Reads the shared socket until interrupted; receive timeouts return null and simply loop.
	 */
	private class mListenerThread extends Thread
	{
		public void run()
		{
			int currentType;
			byte[] packet = null;
			Message message = null;			
			
			while(!Thread.currentThread().isInterrupted())
			{
				packet = receivePacket();
				
				if(packet != null)
				{
					currentType = getPacketType(packet);					
					
					switch(currentType)
					{
					
					// A location request falls through into the terminator: either ends the call and
					// resets voice_header to 0, so playback starts on the second voice header of the
					// next call. Only audio frames reach executePlayBack.
					case REWIND_TYPE_LOCATION_REQUEST :
						Log.d("RewindTool - AMBE", "LOCATION_REQUEST Receieved");
						
						iamterminated = 1;
						context.state = RewindContextState.Terminated;
						voice_header = 0;
					    
						terminationRX = 1;
						
					case REWIND_TYPE_DMR_TERMINATOR:
						
						Log.d("RewindTool - AMBE", "DMR_TERMINATOR Received");
						
						iamterminated = 1;
						context.state = RewindContextState.Terminated;
						voice_header = 0;
						
						terminationRX = 1;
						break;
						
					// The first header of a call is ignored and the second starts playback;
					// callInfo is reported to the request listener before the mode switch.
					case REWIND_TYPE_DMR_VOICE_HEADER:
						Log.d("RewindTool - AMBE", "I am Terminated = " + iamterminated);
						voice_header = voice_header + 1;
						Log.d("RewindTool - AMBE","VOICE_HEADER Received = " + voice_header);
						
						if (voice_header == 2)
						{		
							onRequestListener(currentType, getPacketCallInfo(packet));
							
							Log.d("RewindTool - AMBE","Starting Playback");
							
							// Next transmission, lets receive again...
							iamterminated = 0;
							terminationRX = 0;
							
					  		Log.v("RewindTool - AMBE","\n" +
									  "Start Playback " + "\n" +
									  "Current AMBE MODE = " + AmbeMode + "\n" +
									  "Needed AMBE Mode = 4" + "\n" +
									  "Ambe 2 Change Skipped = " + AmbeChangeSkipped);
							
							// Switch to AMBE 4 mode unless it is already selected
							if(AmbeMode != 4)
							{
								// Make sure nobody is changing the ambe value
								while(AMBETransition == true)
								{
									try {Thread.sleep(50);} 
									catch (InterruptedException e) {Thread.currentThread().interrupt();}
									Log.d("RewindTool - AMBE", "Waiting for AMBE Mode 2 to Finish");
								}
								
								  // Switching here, before startPlayBack, makes startPlayBack's
								  // own switch from 2 unnecessary for this path.
								  AMBETransition = true;
						        	AmbeMode = 4;
						        	Log.d("RewindTool - AMBE", "AMBE 4 Mode Changing Mode Start - Rewind");
						        	try {
						        		MainService.myIntercomManager.setAMBEDateMode(4);
						        } catch (RemoteException e1) {}
						        	Log.d("RewindTool - AMBE", "AMBE 4 Mode Change Finish - Rewind");
						        	AMBETransition = false;
							}
							else
							{
								Log.d("RewindTool - AMBE", "Skipping AMBE 4 Mode Change");
								// Records that mode 4 was already set, which stopPlayBack checks
								// when deciding whether to switch back to 2.
								AmbeChangeSkipped=1;
							}
							
							// the interrupt of cancelListener is kept, so the loop ends
							try {Thread.sleep(200);} 
							catch (InterruptedException e) {Thread.currentThread().interrupt();}
							
							try
							{
								startPlayBack();
							}
							catch (Exception e)
							{
							}	
						
							// The rest is played from the queue.
							context.state = RewindContextState.RXon;
							
							voice_header = 0;
						}					
						break;
							
					// The built Message is not sent anywhere; the frame goes to the playback
					// queue.
					case REWIND_TYPE_DMR_AUDIO_FRAME:
						message = Message.obtain();
						message.what = currentType;
						message.obj = packet;
						
						executePlayBack(packet);
							
						context.state = RewindContextState.RXon;
						break;
						
					// A challenge on a live session is answered at once, and resubscribeneeded
					// makes the next keep-alive reply trigger a full login.
					case REWIND_TYPE_CHALLENGE:
				
						Log.v("RewindTool - AMBE","CHALLENGE Received");
						Log.v("RewindTool","Send Authentication from Challenge, Packet = " + packet);
						sendAuthentication(packet, context.password);
						resubscribeneeded=1;
						break;

					// Clearing keepalivewaiting stops every pending watcher thread, so none of
					// them logs in again.
					case REWIND_TYPE_KEEP_ALIVE:
						
						Log.d("RewindTool - AMBE", "KEEP_ALIVE Received, resubscribe = " + resubscribeneeded);
						keepalivewaiting = false;	
						keepalivecouter = 0;

					if  (RewindConnectionIdle == 0)
						{
						RewindConnectionResumed = 1;
						sendConfiguration(REWIND_OPTION_SUPER_HEADER);
						}
						
						// The new login task interrupts and joins this listener thread, so the
						// listener ends after its next receive and the login starts a new one on
						// success.
						if(resubscribeneeded == 1 )
						{
							Log.d("RewindTool - AMBE", "Sending Login and Subscription");
							context = new RewindContext(context.url, context.port, context.password, context.option);							
							new RewindLoginAsync().execute(context);
							resubscribeneeded=0;
						}
						RewindConnectionIdle = 1;
						context.state = RewindContextState.IDLE;
						
						iamterminated = 0;
						
						break;
					
					case REWIND_TYPE_CANCELLING:
						Log.v("RewindTool - AMBE","REWIND_TYPE_CANCELLING Recieved");
						break;	
						
					// Sets talkgroupchanged, which setRxGroup cleared when it sent the request.
					case REWIND_TYPE_SUBSCRIPTION:
						Log.v("RewindTool - AMBE","REWIND_TYPE_SUBSCRIPTION Recieved");				 
						talkgroupchanged = true;
						break;
					}	
				}
			}						
		}
	}	
	
	/**
	 * Reads mAddress, mPort and mSocket when the task runs, not when it was queued; if the socket
	 * has been closed by then the packet is dropped.
	 */
	private class RewindSendAsync extends AsyncTask<byte[], Void, Void>
	{
		protected Void doInBackground(byte[]... packets)
		{
			byte[] packet = packets[0];
			DatagramPacket dataPacket = new DatagramPacket(packet, packet.length, mAddress, mPort);
			
			try
			{
				if(mSocket != null)
					mSocket.send(dataPacket);		
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			
			return null;
		}
	} 	

}
