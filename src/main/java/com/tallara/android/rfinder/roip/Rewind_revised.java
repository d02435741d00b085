/*
 * Runs a client for a UDP protocol whose datagrams start with the REWIND01 signature and an
 * 18-byte header. login stores the server parameters and starts a listener thread and a keep-alive
 * timer; the first keep-alive opens the socket. The server's challenge is answered with a SHA-256
 * digest of the challenge plus the password, and the next keep-alive reply moves the connection to
 * IDLE, sends the configuration and reports success to the login listener. Incoming voice switches
 * the intercom AMBE mode to 4 and feeds a 60 ms playback timer that passes queued frames to the
 * request listener; when the stream ends, the timer cancels itself and the mode goes back to 2.
 * The listener thread, the timers and outside callers all share the state, AmbeMode and
 * AMBETransition fields, and AMBETransition is polled so that mode switches do not overlap.
 */
package com.tallara.android.rfinder.roip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.roip.service.MainService;
import com.tallara.android.rfinder.roip.service.PlaybackThread;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class Rewind_revised extends Activity {
	public static final int REWIND_CLASS_REWIND_CONTROL = 0x0000;
	public static final int REWIND_CLASS_SYSTEM_CONSOLE = 0x0100;
	public static final int REWIND_CLASS_SERVER_NOTICE = 0x0200;
	public static final int REWIND_CLASS_DEVICE_DATA = 0x0800;
	public static final int REWIND_CLASS_KAIROS_DATA = 0x0800;
	public static final int REWIND_CLASS_HYTERA_DATA = 0x0810;
	public static final int REWIND_CLASS_APPLICATION = 0x0900;
	public static final int REWIND_CLASS_TERMINAL = 0x0A00;

	/**
	 * Packet type codes are stored in the two bytes that follow the signature; the listener thread
	 * switches on them and the send methods write them through createPacket.
	 */
	public static final int REWIND_TYPE_KEEP_ALIVE = 0x0000;
	public static final int REWIND_TYPE_CLOSE = 0x0001;
	public static final int REWIND_TYPE_CHALLENGE = 0x0002;
	public static final int REWIND_TYPE_AUTHENTICATION = 0x0003;
	public static final int REWIND_TYPE_REDIRECTION = 0x0008;
	public static final int REWIND_TYPE_REPORT = 0x0100;
	public static final int REWIND_TYPE_BUSY_NOTICE = 0x0200;
	public static final int REWIND_TYPE_ADDRESS_NOTICE = 0x0201;
	public static final int REWIND_TYPE_BINDING_NOTICE = 0x0202;
	public static final int REWIND_TYPE_EXTERNAL_SERVER = 0x0800;
	public static final int REWIND_TYPE_REMOTE_CONTROL = 0x0801;
	public static final int REWIND_TYPE_SNMP_TRAP = 0x0802;
	public static final int REWIND_TYPE_PEER_DATA = 0x0810;
	public static final int REWIND_TYPE_RDAC_DATA = 0x0811;
	public static final int REWIND_TYPE_MEDIA_DATA = 0x0812;
	public static final int REWIND_TYPE_CONFIGURATION = 0x0900;
	public static final int REWIND_TYPE_SUBSCRIPTION = 0x0901;
	public static final int REWIND_TYPE_CANCELLING = 0x0902;
	public static final int REWIND_TYPE_SESSION_POLL = 0x0903;
	public static final int REWIND_TYPE_TERMINAL_IDLE = 0x0A00;
	public static final int REWIND_TYPE_TERMINAL_ATTACH = 0x0A02;
	public static final int REWIND_TYPE_TERMINAL_DETACH = 0x0A03;
	public static final int REWIND_TYPE_MESSAGE_TEXT = 0x0A10;
	public static final int REWIND_TYPE_MESSAGE_STATUS = 0x0A11;
	public static final int REWIND_TYPE_LOCATION_REPORT = 0x0A20;
	public static final int REWIND_TYPE_LOCATION_REQUEST = 0x0A21;
	public static final int REWIND_TYPE_DMR_DATA_BASE = 0x0910;
	public static final int REWIND_TYPE_DMR_VOICE_HEADER = 0x0911;
	public static final int REWIND_TYPE_DMR_AUDIO_FRAME = 0x0920;
	public static final int REWIND_TYPE_DMR_TERMINATOR = 0x0912;
	public static final int REWIND_TYPE_DMR_EMBEDDED_DATA = 0x0927;
	public static final int REWIND_TYPE_SUPER_HEADER = 0x0928;
	public static final int REWIND_TYPE_FAILURE_CODE = 0x0929;
	
    /**
     * Static, so it is shared by every instance; stopPlayBack clears it.
     */
    public static int terminationRX = 0;
	
	/**
	 * Size of the fixed prefix of the version block built by setup: four bytes of source, then one
	 * service byte, then the version string.
	 */
	public final int REWIND_VERSION_LENGTH = 5;
	
	/**
	 * Header layout as createPacket writes it: 8 signature bytes, type at offset 8, flags at 10,
	 * sequence at 12 (18 - 6) and payload length at 16 (18 - 2); the payload starts at 18.
	 */
	public final int REWIND_HEADER_LENGTH = 18;
	/**
	 * sendCallInfo builds a 12-byte payload from this, with the target in bytes 3 to 5 and the
	 * source in bytes 6 to 8.
	 */
	public final int REWIND_CALL_LENGTH = 10;
	
	/**
	 * The period, in milliseconds, of the alive timer that login starts.
	 */
	public final int REWIND_KEEP_ALIVE_INTERVAL = 5000;
	public final int REWIND_CONNECT_TIMEOUT = 5000;
	/**
	 * Applied as the socket's receive timeout, so a blocked receive returns within 2 s and the
	 * listener loop can check its interrupt flag again.
	 */
	public final int REWIND_RECEIVE_TIMEOUT = 2000;
	public final int REWIND_ATTEMPT_COUNT = 3;
	
	public final int REWIND_SIGN_LENGTH = 8;
	public final String REWIND_PROTOCOL_SIGN = "REWIND01";
	
	/**
	 * Locally only bit 0 of the flags is interpreted: createPacket uses it to pick one of the two
	 * sequence counters.
	 */
	public final int REWIND_FLAG_NONE = 0x0000;
	public final int REWIND_FLAG_REAL_TIME_1 = 0x0001;
	public final int REWIND_FLAG_REAL_TIME_2 = 0x0002;
	public final int REWIND_FLAG_BUFFERING = 0x0004;
	
	public final int REWIND_FLAG_DEFAULT_SET = REWIND_FLAG_NONE;
	
	/**
	 * setup writes REWIND_SERVICE_OPEN_TERMINAL (0x21) into byte 4 of the version block that every
	 * keep-alive carries.
	 */
	public final int REWIND_ROLE_REPEATER_AGENT = 0x0010;
	public final int REWIND_ROLE_APPLICATION = 0x0020;
	public final int REWIND_SERVICE_CRONOS_AGENT = 0x0010;
	public final int REWIND_SERVICE_TELLUS_AGENT = 0x0011;
	public final int REWIND_SERVICE_SIMPLE_APPLICATION = 0x0020;
	public final int REWIND_SERVICE_OPEN_TERMINAL = 0x0021;
	
	/**
	 * This is the option that the listener sends in sendConfiguration once the login finishes.
	 */
	public final int REWIND_OPTION_SUPER_HEADER = 1;
	public final int REWIND_OPTION_LINEAR_FRAME = 2;
	
	public final String TAG = "Rewind";
	
	/**
	 * Pass and staticDigest keep the password and digest from the latest sendAuthentication call.
	 */
	public String Pass = null;
	public byte[] staticDigest = null;
	public byte[] staticPacket = null;
	public int truelogin = 0;
	
    /**
     * Set while a call to setAMBEDateMode is in progress; other paths sleep in 50 ms steps while
     * it is true, so that two mode changes do not run at once.
     */
    boolean AMBETransition = false;
    
    /**
     * Set to 1 when audio arrives while AmbeMode is already 4, meaning no switch was made;
     * cancelPlayBack clears it again.
     */
    public int AmbeChangeSkipped = 0;
	
	/**
	 * Set on each challenge and cleared by the next keep-alive reply, which only logs it.
	 */
	public int resubscribeneeded = 0;
	/**
	 * Set when the server sends a subscription packet and cleared by setRxGroup.
	 */
	boolean talkgroupchanged = false;
	
	public static int iamterminated;
	public static int playbackstarted;
	/**
	 * Keep-alives sent since the last one received. sendKeepAlive increments it and the listener
	 * resets it; the alive timer gives up once it passes 2 while the state is still CONNECT.
	 */
	public int keepalivecouter;
	/**
	 * dropped() returns 1 only when this equals 1.
	 */
	public static int keepConnection = -1;
	int keepalivereset;
	
	/**
	 * The last mode requested from the intercom manager: 4 while receiving and 2 after playback
	 * stops. It starts at 0, so the first audio always triggers a switch to 4.
	 */
	public static int AmbeMode;
    int terminatorcounter = 0;

    /**
     * Two independent sequence counters indexed by flag bit 0. Control packets use index 0, and
     * voice, terminator, call-info and location packets use index 1.
     */
    private int[] mSequence = new int[2];
    private int RX_ON = 0;
    
	private DatagramSocket mSocket;
	private int mSource;
	private InetAddress mAddress;
	private byte[] mVersion;
	private int mPort;
	/**
	 * Holds the payload length of the last audio packet queued by executePlayBack.
	 */
	private int length;
	
	/**
	 * Set only by login. openSocket, RewindSendAsync and the challenge handler read url, port and
	 * password from it, so login must run before any send or receive.
	 */
	private RewindContext context = null;

	private ServiceStateManager serviceStateManager = ServiceStateManager.GetInstance();

	private RewindListener mRequestListener = null;
	private RewindLoginListener mLoginListener = null;
	/**
	 * This first thread is never started; startListener replaces it with a fresh one, because a
	 * Thread object cannot be started twice.
	 */
	private mListenerThread mListener = new mListenerThread();

	private Timer mAliveTimer = null;
	private TimerTask mAliveTimerTask = null;

	private Timer mWatchDog = null;
	private TimerTask mWatchDogTask = null;
	
	// PlayBack Controls
	private int mPlayBackRun = -1;
	/**
	 * Each playback tick hands at most one frame to the request listener, so frames leave the
	 * queue at about one per 60 ms.
	 */
	private int mPlayBackCount = 10;
	private int mPlayBackPeriod = 60;
	/**
	 * Counts consecutive empty ticks while in RXon; any tick that finds data resets it.
	 */
	private int counter = 0;
	private boolean mPlayBackOn = false;
	/**
	 * Unbounded, so put never blocks. The listener thread fills it and the playback timer thread
	 * drains it.
	 */
	private LinkedBlockingQueue<byte[]> mPlayBackQueue = new LinkedBlockingQueue<byte[]>();
	private Timer mPlayBack = null;
	private TimerTask mPlayBackTask = null;
	
	PowerManager.WakeLock wakeLock = null;

	private InternetConnectionListener internetConnectionListener;

	private Handler extHandler;
	/**
	 * Connection and call state. It is read and written by the listener thread, the alive timer,
	 * the playback timer and callers of the send methods.
	 */
	public RewindContextState state = RewindContextState.NONE;
	
	/**
	 * Only the handler is stored; the Context argument is not kept.
	 */
	public Rewind_revised(Context context, Handler extHandler) {
		this.extHandler = extHandler;
	}
	
	public Rewind_revised() {
	}

	/**
	 * Holds a single listener, so a second call replaces the first.
	 */
	public void addRequestListener(RewindListener listener) {
		mRequestListener = listener;
	}

	/**
	 * The three onRequestListener overloads do nothing when no listener is registered; otherwise
	 * they forward on the calling thread, which here is usually the listener or playback timer
	 * thread.
	 */
	public void onRequestListener(int type) {
		if (mRequestListener != null)
			mRequestListener.onRequestReceived(type);
	}

	public void onRequestListener(int type, CallInfo callinfo) {
		if (mRequestListener != null)
			mRequestListener.onRequestReceived(type, callinfo);
	}

	public void onRequestListener(int type, byte[] data) {
		if (mRequestListener != null)
			mRequestListener.onRequestReceived(type, data);
	}

	public void addLoginListener(RewindLoginListener listener) {
		mLoginListener = listener;
	}

	private void onLoginListener(boolean isLogin) {
		if (mLoginListener != null)
			mLoginListener.onLogin(isLogin);
	}

	/**
	 * Loops until interrupted. Each pass blocks for up to 2 s in receivePacket and then dispatches
	 * on the type read from bytes 8 and 9 of the 1024-byte buffer.
	 */
	private class mListenerThread extends Thread {
		@Override
		public void run() {
			while (!currentThread().isInterrupted()) {
				byte[] packet = receivePacket();

                // A null comes from a receive timeout, an I/O error or a socket that could not be
                // opened; the loop just goes back to check the interrupt flag.
                if (packet == null)
                    continue;

				int type = getPacketType(packet);

				switch (type) {
				case REWIND_TYPE_AUTHENTICATION:
					break;
				case REWIND_TYPE_CHALLENGE:
                    Log.v("RewindTool - AMBE", "CHALLENGE Received");
                    Log.v("RewindTool", "Send Authentication from Challenge, Packet = " + packet);
					// CONNECT must be set here so that the next keep-alive reply completes the
					// login.
					state = RewindContextState.CONNECT;
					sendAuthentication(packet, context.password);

                    resubscribeneeded = 1;

					break;

                case REWIND_TYPE_SUBSCRIPTION:
                    Log.v("RewindTool - AMBE", "REWIND_TYPE_SUBSCRIPTION Recieved");
                    talkgroupchanged = true;
                    break;
                case REWIND_TYPE_CANCELLING:
                    Log.v("RewindTool - AMBE", "REWIND_TYPE_CANCELLING Recieved");
                    break;
				case REWIND_TYPE_MESSAGE_TEXT:
					break;
				case REWIND_TYPE_MESSAGE_STATUS:
					break;
				case REWIND_TYPE_LOCATION_REPORT:
					break;
				case REWIND_TYPE_LOCATION_REQUEST:
					Log.d("RewindTool - AMBE", "LOCATION_REQUEST Receieved");
					break;

				// The first audio frame of a call, seen outside RXon, only switches the mode and
				// starts playback; the frame itself is not queued. Later frames in RXon are queued
				// by executePlayBack.
				case REWIND_TYPE_DMR_AUDIO_FRAME:
					if (state != RewindContextState.RXon) {
						// Switch AMBE Mode to 4
						try {    
			                if (AmbeMode != 4) {
			                    // The interrupt flag is restored but the loop does not exit on it;
			                    // it ends only when AMBETransition goes false.
			                    while(AMBETransition) {
			                        try {   
			                            Thread.sleep(50);
			                        } catch (InterruptedException ignored){ Thread.currentThread().interrupt(); }
			                        Log.d("RewindTool - AMBE", "Waiting for AMBE Mode 2 to Finish");
			                    }
			                    AMBETransition = true;
							// AmbeMode is set before the remote call, so it reads 4 even when
							// setAMBEDateMode throws RemoteException.
							AmbeMode = 4;
			                    Log.d("RewindTool - AMBE", "AMBE 4 Mode Changing Mode Start - Rewind");
							try {
								MainService.myIntercomManager.setAMBEDateMode(4);
							} catch (RemoteException e) {
							}
			                    Log.d("RewindTool - AMBE", "AMBE 4 Mode Change Finish - Rewind");
			                    AMBETransition = false;		
			                } else {
			                    Log.d("RewindTool - AMBE", "Skipping AMBE 4 Mode Change");
			                    AmbeChangeSkipped = 1;
			                }
			                        				
			                // RXon is set before startPlayBack here. startPlayBack sees AmbeMode 4
			                // and skips its own secondary switch.
			                state = RewindContextState.RXon;
			                startPlayBack();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} else {
						executePlayBack(packet);
					}
					break;

				// A header is acted on only in IDLE: the call info goes to the request listener,
				// then the mode switch and playback start. In NONE, CONNECT or RXon, headers are
				// ignored.
				case REWIND_TYPE_DMR_VOICE_HEADER:
					if(state == RewindContextState.IDLE) {

						// getPacketCallInfo reads the type, target and source from the payload
						// offsets that sendCallInfo writes.
						CallInfo info = getPacketCallInfo(packet);
						onRequestListener(type, info);

                        if (state != RewindContextState.RXon) {
                            // Switch AMBE Mode to 4
                            try {
                                if (AmbeMode != 4) {
                                    while(AMBETransition) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException ignored){ Thread.currentThread().interrupt(); }
                                        Log.d("RewindTool - AMBE", "Waiting for AMBE Mode 2 to Finish");
                                    }
                                    AMBETransition = true;
                                    AmbeMode = 4;
                                    Log.d("RewindTool - AMBE", "AMBE 4 Mode Changing Mode Start - Rewind");
                                    try {
                                        MainService.myIntercomManager.setAMBEDateMode(4);
                                    } catch (RemoteException e) {
                                    }
                                    Log.d("RewindTool - AMBE", "AMBE 4 Mode Change Finish - Rewind");
                                    AMBETransition = false;
                                } else {
                                    Log.d("RewindTool - AMBE", "Skipping AMBE 4 Mode Change");
                                    AmbeChangeSkipped = 1;
                                }

                                startPlayBack();
                                state = RewindContextState.RXon;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
					}

					break;
				case REWIND_TYPE_DMR_TERMINATOR:
					Log.d("RewindTool - AMBE", "DMR_TERMINATOR Received");

					if(state == RewindContextState.RXon) {
						Log.d("RewindTool - AMBE", "DMR Voice stream terminated correctly");
					} else {
						if(state != RewindContextState.IDLE) {
							Log.d("RewindTool - AMBE", "DMR Voice stream terminated incorrectly");
						}
					}
					// IDLE is set in every case. The playback timer then drains what is left, and
					// once the queue is empty outside RXon it waits 1 s and tears down.
					state = RewindContextState.IDLE;

					break;
				case REWIND_TYPE_DMR_EMBEDDED_DATA:
					break;
				case REWIND_TYPE_REPORT:
					try {
						// Decodes the whole 1024-byte buffer, so the header and the zero bytes
						// after the datagram are logged too.
						Log.v("RewindTool - AMBE", new String(packet, "ASCII"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				case REWIND_TYPE_KEEP_ALIVE:
                    Log.d("RewindTool - AMBE", "KEEP_ALIVE Received, resubscribe = " + resubscribeneeded);

					// Any received keep-alive counts as the reply, so the alive timer's give-up
					// check restarts from zero.
					keepalivecouter = 0;
					// A reply while in CONNECT finishes the login. Ordinary keep-alive replies in
					// IDLE or RXon leave the state alone.
					if (state == RewindContextState.CONNECT) {
						state = RewindContextState.IDLE;
						sendConfiguration(REWIND_OPTION_SUPER_HEADER);
						onLoginListener(true);
					} 
                    if (resubscribeneeded == 1) {
                        Log.d("RewindTool - AMBE", "Sending Login and Subscription");
                        resubscribeneeded = 0;
                    }
					break;
				default:					break;
				}
			}
		}
	};

	/**
	 * Does nothing if the current thread is still running, so repeated logins do not start a
	 * second receiver.
	 */
	private void startListener() {
		if (!mListener.isAlive()) {
			mListener = new mListenerThread();
			mListener.start();
		}
	}

	/**
	 * The thread stops only after its current receive returns, which can take up to 2 s.
	 */
	private void cancelListener() {
		if (!mListener.isInterrupted()) {
			mListener.interrupt();
		}
	}

	private void startAliveTimer() {
		startAliveTimer(REWIND_KEEP_ALIVE_INTERVAL);
	}

	/**
	 * Does nothing if a timer already exists. The first tick runs at once, then one tick every
	 * interval ms. Trace: sends at 0, 5 and 10 s raise keepalivecouter to 3, so the tick at 15 s
	 * gives up if no reply has moved the state out of CONNECT. In other states the ticks keep
	 * sending.
	 */
	private void startAliveTimer(int interval) {
		if ((mAliveTimer == null) && (mAliveTimerTask == null)) {
			mAliveTimerTask = new TimerTask() {
				@Override
				public void run() {
					if ((keepalivecouter > 2) && (state == RewindContextState.CONNECT)) {
						keepalivecouter = 0;
						state = RewindContextState.NONE;
						onLoginListener(false);
						// Timer.cancel may be called from inside its own task; the current run
						// finishes and no further ticks follow.
						cancelAliveTimer();
						cancelListener();	
					} else {
						sendKeepAlive(false);						
					}
				}
			};
			mAliveTimer = new Timer();
			mAliveTimer.schedule(mAliveTimerTask, 0, interval);
		}
	}

	private void cancelAliveTimer() {
		if (mAliveTimer != null) {
			mAliveTimer.cancel();
			mAliveTimer = null;
		}
		if (mAliveTimerTask != null) {
			mAliveTimerTask.cancel();
			mAliveTimerTask = null;
		}
	}

	/**
	 * A one-shot timer: after 1000 ms it reports a terminator to the request listener, unless
	 * cancelWatchDog runs first.
	 */
	private void startWatchDog() {
		if ((mWatchDog == null) && (mWatchDogTask == null)) {
			mWatchDogTask = new TimerTask() {
				@Override
				public void run() {
					onRequestListener(REWIND_TYPE_DMR_TERMINATOR);
				}
			};
			mWatchDog = new Timer();
			mWatchDog.schedule(mWatchDogTask, 1000);
		}
	}

	private void cancelWatchDog() {
		if (mWatchDog != null) {
			mWatchDog.cancel();
			mWatchDog = null;
		}
		if (mWatchDogTask != null) {
			mWatchDogTask.cancel();
			mWatchDogTask = null;
		}
	}

	private void resetWatchDog() {
	}

	private class RewindLogoutAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// The CLOSE packet takes its sequence from counter 0, like the other control packets.
			byte[] packet = createPacket(REWIND_TYPE_CLOSE, 0, null);

			// sent on this task's thread: a queued send would find the socket closed below
			new RewindSendAsync().doInBackground(packet);

			// The socket is closed and nulled after the CLOSE is sent, so the next send or receive
			// opens a new one through openSocket.
			if (mSocket != null) {

				mSocket.close();
				mSocket = null;

			}

			return null;
		}
	}
	
	/**
	 * Sends one datagram. execute() queues these tasks on AsyncTask's serial executor, so packets
	 * leave in the order sendPacket queued them.
	 */
	private class RewindSendAsync extends AsyncTask<byte[], Void, Void> {

		@Override
		protected Void doInBackground(byte[]... params) {
			
			byte[] packet = null;
			packet = params[0];
			
			// Before the first address lookup has finished, this waits 750 ms once and does not
			// check again.
			if (mAddress == null)
			{
				Log.d("RewindTool - AMBE", "mSocket Null sleep");
				try {
					Thread.sleep(750); 	
				} catch(InterruptedException ignored){}
			}

			// The datagram takes mAddress and mPort as they are at this moment; the lookup below
			// only refreshes them for later sends.
			DatagramPacket dataPacket = new DatagramPacket(params[0], params[0].length, mAddress, mPort);
			
			try {
				// The host name is looked up again on every send. A failed lookup keeps the
				// previous address.
				mAddress = InetAddress.getByName(context.url);
				mPort = context.port;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			// read once: logout may close and null the socket meanwhile
			DatagramSocket socket = mSocket;
			try {
				if (socket != null)
					socket.send(dataPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Builds header plus payload. Example: type 0x0911, flags 1 and a 12-byte payload give a
	 * 30-byte packet, with the type at 8, flags at 10, the next counter-1 sequence at 12 and the
	 * length 12 at 16. Each call uses up one sequence number, even if the packet is later sent
	 * several times.
	 */
	public byte[] createPacket(int type, int flags, byte[] payload) {
		byte[] packet = null;
		int length = 0;
		// Only bit 0 is used, to select the counter: 0 for control packets, 1 for voice and
		// related traffic.
		int source = flags & 0x00000001;
		int sequence = 0;

		if (payload == null)
			length = 0;
		else
			length = payload.length;

		packet = new byte[length + REWIND_HEADER_LENGTH];

		// sig	
		System.arraycopy(REWIND_PROTOCOL_SIGN.getBytes(), 0, packet, 0, REWIND_SIGN_LENGTH);
		// type + flags
		System.arraycopy(Util.short2ByteLE((short) type), 0, packet, REWIND_SIGN_LENGTH, 2);
		System.arraycopy(Util.short2ByteLE((short) flags), 0, packet, REWIND_SIGN_LENGTH + 2, 2);

		sequence = mSequence[source];
		mSequence[source]++;

		// The sequence is the counter's value before the increment. The check below resets the
		// counter once it reaches 100, so sequence numbers run from 0 to 99 and then start over.
		System.arraycopy(Util.int2ByteLE(sequence), 0, packet, REWIND_HEADER_LENGTH - 6, 4);
		System.arraycopy(Util.short2ByteLE((short) length), 0, packet, REWIND_HEADER_LENGTH - 2, 2);

		if (payload != null)
			System.arraycopy(payload, 0, packet, REWIND_HEADER_LENGTH, payload.length);

		if (mSequence[source] >= 100)
			mSequence[source] = 0;
		
		return packet;

	}

	/**
	 * The "10" prefix keeps leading zero bytes and keeps BigInteger from treating the value as
	 * negative. Example: "00 FF" becomes "1000FF", which gives the bytes 10 00 FF, and the result
	 * is 00 FF. All whitespace is removed before parsing.
	 */
	public static byte[] fromHexString(final String s) {
		byte[] bytes = new BigInteger("10" + s.replaceAll("\\s", ""), 16).toByteArray();
		// drop the leading marker byte
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}

	/**
	 * Opens the socket on first use. If that fails, the packet is logged and dropped. The isAsync
	 * argument does not change the path taken.
	 */
	public void sendPacket(final byte[] packet, final boolean isAsync) {
		Log.d(TAG, "Send Packet");
		if (mSocket == null) {
			if (!openSocket()) {
				Log.e("RewindreceivPacket", "Error opening socket!");
				return;
			}
		}

		// packets are always sent on a background task
		if (!Boolean.TRUE) {
			DatagramPacket dataPacket = new DatagramPacket(packet, packet.length, mAddress, mPort);
			
			try {
				if ((mSocket != null) && (packet != null) && (packet.length > 0))
					mSocket.send(dataPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else {
			new RewindSendAsync().execute(packet);
		}
		
	}

	/**
	 * Binds to any free local port, sets a 2 s receive timeout and a 1024-byte receive buffer,
	 * then resolves the server. If the lookup fails, the socket is closed and left null, so the
	 * next send or receive tries again.
	 */
	public boolean openSocket() {
		
		try {
			mSocket = new DatagramSocket(0);
			mSocket.setSoTimeout(REWIND_RECEIVE_TIMEOUT);
			mSocket.setReuseAddress(true);
			mSocket.setReceiveBufferSize(1024);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}

		try {
			mAddress = InetAddress.getByName(context.url);
			mPort = context.port;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			mSocket.close();
			mSocket = null;
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the whole 1024-byte buffer, not trimmed to the datagram's length. Bytes beyond the
	 * datagram stay zero because each call allocates a new buffer, and callers rely on the
	 * header's length field. A timeout ends up in the IOException branch and returns null.
	 */
	public byte[] receivePacket() {
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		if (mSocket == null) {
			if (!openSocket()) {
				Log.e("RewindreceivPacket", "Error opening socket!");
				return null;
			}
		}

		try {
			if (mSocket != null)
				mSocket.receive(packet);
			else {
				Log.e("RewindreceivPacket", "mSocket is null!");
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return buffer;
	}

	/**
	 * Reads two bytes at offset 8 (18 - 10).
	 */
	public int getPacketType(byte[] payload) {

		return Util.byte2IntLE(payload, REWIND_HEADER_LENGTH - 10, 2);

	}

	/**
	 * Reads two bytes at offset 16 (18 - 2).
	 */
	public int getPacketLength(byte[] payload) {

		return Util.byte2IntLE(payload, REWIND_HEADER_LENGTH - 2, 2);

	}

	/**
	 * Byte 1 of the payload selects the target type: 0 when it is zero, 1 for any other value. The
	 * 3-byte target at payload offset 3 and the 3-byte source at offset 6 are read with
	 * byte2IntBE, matching the layout written by sendCallInfo.
	 */
	public CallInfo getPacketCallInfo(byte[] payload) {
		CallInfo info = null;

		if (payload.length < REWIND_HEADER_LENGTH - 6)
			return info;
		else {

			info = new CallInfo();

			// mode
			if (Util.byte2IntLE(payload, REWIND_HEADER_LENGTH + 1, 1) == 0)
				info.targetType = 0;
			else
				info.targetType = 1;

			// target
			info.targetID = Util.byte2IntBE(payload, REWIND_HEADER_LENGTH + 3, 3);

			// source
			info.sourceID = Util.byte2IntBE(payload, REWIND_HEADER_LENGTH + 6, 3);
		}

		return info;
	}
	
	/**
	 * Builds the version block that keep-alives carry. Example: version "1.0" gives 8 bytes:
	 * source in 0 to 3, 0x21 in byte 4, the text in 5 to 7. It also forgets any socket and address
	 * and resets both sequence counters. Until setup runs, mVersion is null and keep-alives go out
	 * with an empty payload.
	 */
	public void setup(int source, String version) {
		this.mSource = source;

		int version_length = version.length();

		mVersion = new byte[REWIND_VERSION_LENGTH + version_length];

		Arrays.fill(mVersion, (byte) 0);
		// service : REWIND_SERVICE_OPEN_TERMINAL
		mVersion[REWIND_VERSION_LENGTH - 1] = REWIND_SERVICE_OPEN_TERMINAL;
		// source
		System.arraycopy(Util.int2ByteLE(source), 0, mVersion, 0, 4);
		// version_string
		System.arraycopy(version.getBytes(), 0, mVersion, REWIND_VERSION_LENGTH, version_length);

		mPort = 0;
		mSocket = null;
		mAddress = null;
		
		Arrays.fill(mSequence, 0);
	}

	public void sendAuthentication(final byte[] packet, final String password) {
		byte[] digest = null;

		// The challenge length comes from the header. The check below rejects lengths that would
		// read past the received buffer.
		int length = getPacketLength(packet);

		if (length < 0 || length > packet.length - REWIND_HEADER_LENGTH) {
			Log.e("RewindTool", "Challenge length out of range: " + length);
			return;
		}

		// The hash input is the challenge followed by the password. Example: a 4-byte challenge
		// and password "abc" give a 7-byte input, and the 32-byte SHA-256 result makes a 50-byte
		// AUTHENTICATION packet.
		byte[] byte_password = new byte[length + password.length()];

		System.arraycopy(packet, REWIND_HEADER_LENGTH, byte_password, 0, length);

		System.arraycopy(password.getBytes(), 0, byte_password, length, password.length());

		Pass = password;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			digest = md.digest(byte_password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}

		staticDigest = digest;
		
		Log.d("RewindTool", "staticdigest = " + staticDigest);
				
		sendPacket(createPacket(REWIND_TYPE_AUTHENTICATION, 0, digest), true);
	}

	/**
	 * The first keep-alive moves NONE to CONNECT, which starts the alive timer's give-up counting.
	 * The counter rises after each send and drops back to zero on any reply.
	 */
	public void sendKeepAlive(final boolean isAsync) {
		Log.d("RewindTool", "Send Keep Alive");
		if (state == RewindContextState.NONE) {
			state = RewindContextState.CONNECT;
		} 
		// the keep-alive carries the version block
		sendPacket(createPacket(REWIND_TYPE_KEEP_ALIVE, 0, mVersion), isAsync);
		keepalivecouter = keepalivecouter +1;
	}
	
	public static int dropped(){
		if (keepConnection == 1)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Always returns 1.
	 */
	public static int connectiondropped(){
		return 1;
	}
	
	/**
	 * Starts ListResults with the extra Dropped set to 1, using this Activity as the Context.
	 */
	public void droppedconnection(){
        Intent intent = new Intent();
        intent.setClass(this, ListResults.class);
        intent.putExtra("Dropped",1);
        startActivity(intent);
	}
	
	public void sendConfiguration(int option) {
	
		// The payload is the 4 bytes from int2ByteLE(option). Example: option 1 gives a 22-byte
		// packet.
		sendPacket(createPacket(REWIND_TYPE_CONFIGURATION, 0, Util.int2ByteLE(option)), false);

	}
	
	/**
	 * Builds an 8-byte payload: byte 0 is 0x07, bytes 1 to 3 are zero and bytes 4 to 7 hold the
	 * target. It then blocks the calling thread for 100 ms after queuing the send.
	 */
	public void setRxGroup(int targetID) {
		byte[] tmp = new byte[8];
		
		Arrays.fill(tmp, (byte) 0);
		talkgroupchanged = false;
		tmp[0] = 0x07;
		System.arraycopy(Util.int2ByteLE(targetID), 0, tmp, 4, 4);
		
		byte[] packet = createPacket(REWIND_TYPE_SUBSCRIPTION, 0, tmp);
		Log.v("RewindTool", "AMBE - Sending REWIND_TYPE_SUBSCRIPTION = "+ targetID);	
		sendPacket(packet, true);
		try {
			Thread.sleep(100); 	
		} catch(InterruptedException e){}
	}
	
	public void clearRxGroup() {
		byte[] packet = createPacket(REWIND_TYPE_CANCELLING, 0, null);
		Log.v("RewindTool", "AMBE - Sending REWIND_TYPE_CANCELLING");	
		sendPacket(packet, true);
	}

	public void stopRX() {
		byte[] packet = createPacket(REWIND_TYPE_BUSY_NOTICE, 0, null);
		Log.v("RewindTool", "AMBE - Sending REWIND_TYPE_BUSY_NOTICE - Stop RX");	
		sendPacket(packet, true);
	}
	
	/**
	 * The packet is built once, so all three copies carry the same sequence number.
	 */
	public void reject() {
		byte[] packet = createPacket(REWIND_TYPE_BUSY_NOTICE, 0, null);
		sendPacket(packet, true);
		sendPacket(packet, true);
		sendPacket(packet, true);
	}
	
	/**
	 * Flags 1, so the terminator takes its sequence from counter 1. All three copies share that
	 * one number.
	 */
	public void hook() {
		byte[] packet = createPacket(REWIND_TYPE_DMR_TERMINATOR, 1, null);		
		sendPacket(packet, true);
		sendPacket(packet, true);
		sendPacket(packet, true);
	}

	/**
	 * Each frame gets its own sequence number from counter 1.
	 */
	public void sendVoice(byte[] amber_data) {
		byte[] packet = createPacket(REWIND_TYPE_DMR_AUDIO_FRAME, 1, amber_data);
        Log.d("RewindTool - AMBE", "Voice Audio Frame");
		sendPacket(packet, true);
	}

	/**
	 * Only the low 24 bits of each ID are kept. Example: target 0x0123AB puts 01 23 AB in payload
	 * bytes 3 to 5, and bytes 0 to 2, 9, 10 and 11 stay zero. All three sends share one sequence
	 * number.
	 */
	public void sendCallInfo(int source, int target) {
		byte[] payload = new byte[REWIND_CALL_LENGTH + 2];

		Arrays.fill(payload, (byte) 0);

		// target
		payload[REWIND_CALL_LENGTH - 7] = (byte) ((target >> 16) & 0xFF);
		payload[REWIND_CALL_LENGTH - 6] = (byte) ((target >> 8) & 0xFF);
		payload[REWIND_CALL_LENGTH - 5] = (byte) (target & 0xFF);
		// source
		payload[REWIND_CALL_LENGTH - 4] = (byte) ((source >> 16) & 0xFF);
		payload[REWIND_CALL_LENGTH - 3] = (byte) ((source >> 8) & 0xFF);
		payload[REWIND_CALL_LENGTH - 2] = (byte) (source & 0xFF);		
		byte[] packet = createPacket(REWIND_TYPE_DMR_VOICE_HEADER, 1, payload);
		
		sendPacket(packet, true);
		sendPacket(packet, true);
		sendPacket(packet, true);
	}
	
	public void sendLocation(byte[] location) {

		byte[] packet = createPacket(REWIND_TYPE_LOCATION_REPORT, 1, location);	
		sendPacket(packet, true);
	}

	/**
	 * Replaces the server parameters and starts the listener and the alive timer. The alive
	 * timer's first tick runs at once and opens the socket through sendKeepAlive, which starts the
	 * challenge exchange.
	 */
	public void login(String url, int port, String password, int option) {
		context = new RewindContext(url, port, password, option);
		
		startListener();
		startAliveTimer();
	}
	
	public void logout() {
		Log.v("RewindTool", "AMBE - Logging Out");	
		cancelAliveTimer();
		cancelPlayBack();
		cancelListener();
		
		if (mSocket != null) {
			// the task sends the CLOSE and only then closes the socket
			new RewindLogoutAsync().execute();
		}
	}
	
	/**
	 * Resets the queue and sets the run marker to -1, so the next tick that finds data reports a
	 * new voice header. An existing timer keeps running. When AmbeMode is still 2 here, it
	 * switches to 4 and pauses 200 ms. Example: with 5 frames queued, tick 0 reports the header
	 * and the ticks at 60 to 300 ms deliver the frames.
	 */
	private void startPlayBack() {
        playbackstarted = 1;
        
		mPlayBackOn = true;
		mPlayBackRun = -1;
		mPlayBackQueue.clear();
		
        while(AMBETransition) {
            try {   
                Thread.sleep(50);
            } catch (InterruptedException ignored){ Thread.currentThread().interrupt(); }
            Log.d("RF-RX-Start-Service", "Waiting for AMBE Playback Switch to Finish");
        }
        
		if (AmbeMode == 2)
		{
			
            AMBETransition = true;
		AmbeMode = 4;
            Log.v(TAG+" - AMBE", "**** AMBE 4 Mode Secondary Change Start - Rewind");
            try {
				MainService.myIntercomManager.setAMBEDateMode(4);
			} catch (RemoteException e) {
			}
            try {   
                Thread.sleep(200);
            } catch (InterruptedException ignored){ Thread.currentThread().interrupt(); }
            Log.v(TAG+" - AMBE", "AMBE 4 Mode Secondary Change Finish - Rewind");
            AMBETransition = false;
			
		} 
		
		Log.d(TAG+" - AMBE", "Playback Start");
		
		if ((mPlayBack == null) && (mPlayBackTask == null)) {
			mPlayBackTask = new TimerTask() {
				@Override
				public void run() {

					if (mPlayBackQueue.size() > 0) {

						if ((mPlayBackRun == -1) || (mPlayBackRun == 0)) {
							counter = 0;
							if (mPlayBackRun == -1)
                                onRequestListener(REWIND_TYPE_DMR_VOICE_HEADER, (byte[]) null);
							mPlayBackRun = 1;
						} else {
							counter = 0;
							byte[] frame = null;
							try {
								frame = mPlayBackQueue.remove();
							} catch (Exception e) {}
							if (frame != null)
								onRequestListener(REWIND_TYPE_DMR_AUDIO_FRAME, frame);
							}
					} else {

						// This fires on every empty tick, so the request listener can receive
						// several terminators before teardown.
						onRequestListener(REWIND_TYPE_DMR_TERMINATOR, (byte[]) null);
						
						// Out of RXon, the timer waits 1 s, which also holds back its own next
						// tick, then tears down unless a new call moved the state to RXon. In RXon
						// it tolerates empty ticks and cancels after 10 in a row, about 600 ms,
						// leaving RXon. The counter is reset whenever a frame is available.
						if (state != RewindContextState.RXon) {
	                           try {
	                                    Thread.sleep(1000);
	                            } catch (InterruptedException e1) {
	                            }
	                            int sz = mPlayBackQueue.size();
	                            counter = 0;
	                             Log.d("RewindTool", "AMBE - Closing size AMBE Queue = " + sz );
	                             
	                             // a call that began during the wait keeps its playback
	                             if (state != RewindContextState.RXon)
	                                 cancelPlayBack();
	                     } else {
	                             int sz = mPlayBackQueue.size();
		                         counter++;
		                         Log.w("RewindTool", "AMBE - I am NOT Terminated = "+counter + ", Closing Queue = " + sz );
		                         if (counter >= 10) {
		                                   // out of RXon, so the next frame starts playback again
		                                   state = RewindContextState.IDLE;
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
	 * Each queued frame is its own 27-byte copy taken from the start of the decoded constant.
	 */
	private void playbackSilenceFrames(int frames) {
		byte[] silence = fromHexString("B9E881526173002A6BB9E881526173002A6BB9E881526173002A6B");
		
		for(int i=0;i<frames;i++){
			try {
				mPlayBackQueue.put(Arrays.copyOfRange(silence, 0, 27));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}	
	
	/**
	 * Copies payload bytes from 18 up to 18 + length. Example: a 27-byte payload gives bytes 18 to
	 * 44. copyOfRange pads with zeros if the header claims more bytes than the buffer holds.
	 */
	private void executePlayBack(byte[] packet) {
		length = getPacketLength(packet);
		try {
			mPlayBackQueue.put(Arrays.copyOfRange(packet, REWIND_HEADER_LENGTH, (length + REWIND_HEADER_LENGTH)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs synchronously inside cancelPlayBack. When a switch back is needed, the calling thread
	 * (the playback timer or a caller of logout) is held for at least 1 s, plus any waits for
	 * AMBETransition and PlaybackThread.wait4finish.
	 */
	private void stopPlayBack() {
         playbackstarted = 0;
         mPlayBackOn = false;
         iamterminated = 0;
         terminationRX = 0;
         Log.d(TAG+" - AMBE", "Stopping Playback");
         
         Log.v(TAG+" - AMBE", "\nStop Playback " +
                     "\nCurrent AMBE MODE = " + AmbeMode +
                     "\nNeeded AMBE Mode = 2" + 
                     "\nAmbe 2 Change Skipped = " + AmbeChangeSkipped + 
                     "\nPlayback Started = " + playbackstarted);

         if (AmbeMode != 2) {                        
                     while(AMBETransition) {
                             try {
                                     Thread.sleep(50);
                             } catch (InterruptedException ignored){}
                             Log.d(TAG+" - AMBE", "Waiting for AMBE mode 4 to Finish");
                     }
                     
                     while(PlaybackThread.wait4finish) {
                             try {
                                     Thread.sleep(50);
                             } catch (InterruptedException ignored){}
                             Log.d(TAG+" - AMBE", "Waiting for Write AMBE Sleep to Finish");
                     }

                     // From cancelPlayBack both fields are already 0, so the switch to mode 2 runs
                     // whenever AmbeMode is not already 2.
                     if ((AmbeChangeSkipped == 0) || (playbackstarted == 0)){
                     
                             AMBETransition = true;
                             AmbeMode = 2;
                             Log.d(TAG+" - AMBE", "AMBE 2 Mode Change Start - Rewind");				
                             try {
                                     Thread.sleep(1000);
                             } catch (InterruptedException ignored){}
         
                         try {
                                 MainService.myIntercomManager.setAMBEDateMode(2);
                         } catch (RemoteException e) {
                                 e.printStackTrace();
                         }
                         
                         AmbeMode = 2;
                         Log.d(TAG+" - AMBE", "AMBE 2 Mode Change Finish - Rewind");
                         AMBETransition = false;
                     } else {
                             Log.d(TAG+" - AMBE", "AMBEChangeSkipped Indicated = " + AmbeChangeSkipped);
                             AmbeChangeSkipped = 0;
                     }
         } else {
                 Log.d(TAG+" - AMBE", "Skipping AMBE 2 Mode Change");                    
         }                  
         
         Log.d(TAG+" - AMBE", "AMBE - Stopped playback...");
	}
	
	/**
	 * Stops the timer, empties the queue and resets the run marker before calling stopPlayBack, so
	 * a later startPlayBack builds a fresh timer. It may run on the timer's own thread, where
	 * Timer.cancel lets the current tick finish.
	 */
	private void cancelPlayBack() {

		playbackstarted = 0;
		
		if (mPlayBack != null) {
			Log.d(TAG+" - AMBE", "Cancel playback...");		
			mPlayBack.cancel();
			mPlayBack = null;
		}
		if (mPlayBackTask != null) {
			mPlayBackTask.cancel();
			mPlayBackTask = null;
		}
		AmbeChangeSkipped = 0;
		mPlayBackOn = false;
		mPlayBackRun = -1;
        mPlayBackQueue.clear();
        iamterminated = 0;
        stopPlayBack();
	}
	
	/**
	 * Login parameters stored by login.
	 */
	private class RewindContext {

		RewindContextState state;
		String url;
		int port;
		String password;
		int option;
		
		public RewindContext(String url, int port, String password, int option) {
			this.url = url;
			this.port = port;
			this.password = password;
			this.option = option;
		}
	};

	/**
	 * The code moves through NONE to CONNECT (keep-alive or challenge), then IDLE (keep-alive
	 * reply), RXon (voice), and back to IDLE (terminator or ten empty playback ticks). A failed
	 * login returns the state to NONE.
	 */
	enum RewindContextState {
		NONE, CONNECT, AUTH, IDLE, RXon, DMRHEADER, DMRVOICE, DISCONNECT
	};	
}
