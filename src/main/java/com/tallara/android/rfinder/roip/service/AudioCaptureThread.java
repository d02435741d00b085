/*
 * Records blocks of AMBE frame bytes from the intercom manager in data mode 2, then plays them
 * back in mode 4 once capture is stopped. Creating the object starts its own thread at once. run()
 * reads one block about every 240 ms into echoByteBuff until stop() clears running, then calls
 * echo(). echo() switches to mode 0 and then 4, writes the whole recording three times with the
 * same pacing and 400 ms gaps between passes, and finally sets mode 2 again on a separate
 * short-lived thread. The intercom manager is read from MainService when run() starts, so it must
 * be set there before construction.
 */
package com.tallara.android.rfinder.roip.service;

import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.aidl.WriteAMBEData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Thread to execute audio capture (AMBE frames) from the intercom manager
 * while AMBE mode 2 is set, then echo the captured frames back in mode 4.
 */
public class AudioCaptureThread implements Runnable {

	/**
	 * Loop flag for run(); stop() clears it, which ends capture and leads straight into the echo.
	 */
	boolean running = true;
	Thread thread;

	/**
	 * Static, so every instance shares it; it is reassigned from MainService each time run()
	 * starts.
	 */
	static IMyIntercomManager myIntercomManager;
	IBufferQueey encodedBuffer;

	/**
	 * Captured blocks in read order, each trimmed to the byte count the read returned; echo()
	 * replays this list three times, and nothing here empties it.
	 */
	ArrayList<byte[]> echoByteBuff;
	
	/** base millisec between reads/writes of AMBE frame blocks.
	 */
	static int baseSleepTime = 240;

	/**
	 * byteArraySize - max size byte array that PC Board may return from read (12 frames) 
	 */
	static int byteArraySize = 108;
	
	/**
	 * Capture begins immediately; callers keep the object only to call stop() later.
	 */
	public AudioCaptureThread(IBufferQueey buffer){

		this.encodedBuffer = buffer;

		thread = new Thread(this);
		running = true;
        echoByteBuff = new ArrayList<byte[]>();
		// Started last so that run() finds echoByteBuff already created.
		thread.start();
	}

	@Override
	public void run(){
		
		// Start Engage Loop
		myIntercomManager = MainService.myIntercomManager;
		
		try {
			// A failure here is only logged; the capture loop still runs.
			myIntercomManager.setAMBEDateMode(2);
			Log.d("AMBE-Switch", "Setting to AMBE Mode 2 - 2");
		} catch (RemoteException e) {
			Log.d("CatchError", "Error AudioCapture 1 =" + e );
			e.printStackTrace();
		}
		
		Date datePrev = new Date();
		Date dateNow = new Date();
		
		while(running){
			// Subtracts the previous read's duration from 240 ms. For example, a 15 ms read gives
			// a 225 ms sleep, so reads start about 240 ms apart. On the first pass both dates are
			// equal, so the full 240 ms is used.
			long startSleeptime = baseSleepTime - (dateNow.getTime() - datePrev.getTime());
			try {
				// max keeps the argument non-negative when a read took longer than 240 ms, since
				// Thread.sleep rejects negative values.
				Thread.sleep(Math.max(0, startSleeptime));
			} catch (InterruptedException e) {
				Log.d("CatchError", "Error AudioCapture 2 =" + e);
				e.printStackTrace();
			}
					
			datePrev = new Date();

			ReadAMBEData ambeFrames;
			byte[] byteBuff = new byte[byteArraySize];
			int sizeBuff = 0;
			
			try {
				ambeFrames = new ReadAMBEData(byteBuff);
				// On RemoteException sizeBuff stays 0, so nothing is stored for this period.
				sizeBuff = myIntercomManager.readAMBEData(ambeFrames);
			} catch (RemoteException e) {
				Log.d("CatchError", "Error AudioCapture 3 =" + e);
				e.printStackTrace();
			}
			
			// Empty or failed reads are dropped, so every stored block has at least one byte.
			if(sizeBuff > 0){
				// trim out what we don't need
				byte[] customByteBuff = Arrays.copyOfRange(byteBuff, 0, sizeBuff);
				
		        display(customByteBuff, true);
		        echoByteBuff.add(customByteBuff);
		    }
			
			dateNow = new Date();
				
			
		}
		
			// Runs on the capture thread after the loop ends, so stop() returns before any
			// playback happens.
			echo();
	}
	
	public void stop(){
		running = false;	
	}
	
	private void display(byte[] ambe, boolean encode) {
		
		String str = "";
		
			for (int i = 0; i < ambe.length; i++) {
				str = str + " " + ambe[i];
			}

	}
	
	private void echo() {
		// -------------------------------------------------------
		// --- ECHO ---
		
		// change mode to receive AMBE, and send back out.
		try {
			// Mode 0 is set before 4; a failure in either switch is only logged and the writes
			// still go ahead.
			myIntercomManager.setAMBEDateMode(0);
			Log.d("AMBE Switch", "AMBE Switch 1.1");
		} catch (RemoteException e) {
			Log.d("CatchError", "Error AudioCapture 4 =" + e );
			e.printStackTrace();
		}
		 
		try {
			myIntercomManager.setAMBEDateMode(4);
			Log.d("AMBE-Switch", "Setting to AMBE Mode 4 - 2");
		} catch (RemoteException e) {
			Log.d("CatchError", "Error AudioCapture 5 =" + e);
			e.printStackTrace();
		}
		

		Date datePrev = new Date();
		Date dateNow = new Date();
		long sleeplat;
		
		// loop through and send each block of ambe frames, collected earlier
		for (byte[] b : echoByteBuff){

			if(b.length > 0){
					
				datePrev = new Date();
					
				WriteAMBEData ambeFrames = new WriteAMBEData(b.length, b);
					
				try {
					myIntercomManager.writeAMBEData(ambeFrames);
				} catch (RemoteException e) {
					Log.d("CatchError", "Error AudioCapture 6 =" + e);
					e.printStackTrace();
				}
				dateNow = new Date();
			}
				
			// 240 ms minus the write time, so blocks go out at about the rate they were captured.
			sleeplat = (dateNow.getTime() - datePrev.getTime());
			long sleepTime = baseSleepTime - sleeplat;

			String model = Build.MODEL;

			try {
				Thread.sleep(Math.max(0, sleepTime));
			} catch (InterruptedException e) {
				Log.d("CatchError", "Error AudioCapture 7 =" + e);
				e.printStackTrace();
			}
		}
		
		// wait 400 ms after last write
		try {
			// Gap between the first and second pass over the same recording.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			Log.d("CatchError", "Error AudioCapture 8 =" + e);
			e.printStackTrace();
		}
		
		// --------------------------------------------------------
		// resend second time
		for (byte[] b : echoByteBuff){

			// Second pass, identical to the first, including the pacing.
			if(b.length > 0){
					
				datePrev = new Date();
					
				WriteAMBEData ambeFrames = new WriteAMBEData(b.length, b);
					
				try {
					myIntercomManager.writeAMBEData(ambeFrames);
				} catch (RemoteException e) {
					Log.d("CatchError", "Error AudioCapture 9 =" + e);
					e.printStackTrace();
				}
			}
				
			dateNow = new Date();
			sleeplat = (dateNow.getTime() - datePrev.getTime());
			long sleepTime = baseSleepTime - sleeplat;

			try {
				Thread.sleep(Math.max(0, sleepTime));
			} catch (InterruptedException e) {
				Log.d("CatchError", "Error AudioCapture 10 =" + e);
				e.printStackTrace();
			}
		}	
		
		// wait 400ms before next set of blocks
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			Log.d("CatchError", "Error AudioCapture 11 =" + e);
			e.printStackTrace();
		}
		
		
		// resend THIRD time
				for (byte[] b : echoByteBuff){

					// Third and last pass over the recording.
					if(b.length > 0){
							
						datePrev = new Date();
							
						WriteAMBEData ambeFrames = new WriteAMBEData(b.length, b);
							
						try {
							myIntercomManager.writeAMBEData(ambeFrames);
						} catch (RemoteException e) {
							Log.d("CatchError", "Error AudioCapture 12 =" + e);
							e.printStackTrace();
						}
					}
						
					dateNow = new Date();
					sleeplat = (dateNow.getTime() - datePrev.getTime());
					long sleepTime = baseSleepTime - sleeplat;

					try {
						Thread.sleep(Math.max(0, sleepTime));
					} catch (InterruptedException e) {
						Log.d("CatchError", "Error AudioCapture 13 =" + e);
						e.printStackTrace();
					}
				}			
						
		
		
			// Mode 2 is restored on a new thread, so echo() returns without waiting for the
			// switch.
			new Thread(new Runnable() {
			@Override
			public void run() {	
		
				try {
					myIntercomManager.setAMBEDateMode(2);
					Log.d("AMBE-Switch", "Setting to AMBE Mode 2 - 2");	
				} catch (RemoteException e) {
					Log.d("CatchError", "Error AudioCapture 14 =" + e);
					e.printStackTrace();
				}
				Log.d("AMBE Switch", "New Thread: AMBE Switch 2");
			}	
		}).start();
	}
}
