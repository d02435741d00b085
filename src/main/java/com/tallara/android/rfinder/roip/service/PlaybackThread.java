package com.tallara.android.rfinder.roip.service;

import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.WriteAMBEData;
import com.tallara.android.rfinder.roip.Rewind;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/** Thread to handle playback and threading to improve performance on Playback 
 *  function.
 *  
 *  Sends AMBE frames pulled from the rxBufferQueue to the PC Board.
 */
public class PlaybackThread implements Runnable {
	
	ListResults listResults;
	ReentrantLock locker = new ReentrantLock();

	Thread thread;

	/**
	 * Static fields are shared by every PlaybackThread, so a new instance can see values left by
	 * an earlier one.
	 */
	static IMyIntercomManager myIntercomManager;
	RXBufferQueue rxBufferQueue;
	
	/**
	 * Flag to tell the playback function to keep writing to chip.
	 * Decode process may tell to stop, or functions
	 * that call stop()
	 */
	boolean playback = true;
	
	/**
	 * Arraylist of AMBE Frame data to be sent to decode chip.
	 * Each cell is single byteBlockSize (size 108) array of bytes, 
	 * that contain 12 AMBE frames of 9 bytes.
	 */
	ArrayList<byte[]> ambeBufferArray = new ArrayList<byte[]>();

	// bufferBlockNum, sets the size of ambeBufferArray:
	// a count of byteBlockSize byte[] stored in the RXBufferQueue.
	// This allows complete blocks of byte[] to be 
	// ...transfered, and also buffered from rx and out in blocks.
	static int bufferBlockNum = 4;
	/**
	 * 108 bytes = 12 AMBE frames x 9 bytes, one write to the chip.
	 */
	static int byteBlockSize = 108;
	
	public static int buffercount;
	static int extWait;
	
	/** base millisec between writes of AMBE frame blocks.
	 */
	static int baseSleepTime = 240;
	/**
	 * Set to a quarter of the last write's sleep, and used as the pause when playback is skipped.
	 */
	static long sleeplat;


	private ServiceStateManager serviceStateManager = ServiceStateManager.GetInstance();
	
	int noambedata = 0;
	int ambemode = 0;
	int ambecounter = 0;
	/**
	 * True only while the final remaining blocks are being flushed.
	 */
	public static boolean wait4finish = false;
	public static int skipped = 0;
	/** Read by the older Rewind_Old only; nothing in this version sets it. */
	public static int playbackfinished = 0;
	
	public PlaybackThread(RXBufferQueue rxBufferQueue){
		this.rxBufferQueue = rxBufferQueue;
	}
	
	@Override
	public void run() {	
		
		// AMBE Switch here 				
		myIntercomManager = MainService.myIntercomManager;

		// clear buffers at playback start
		rxBufferQueue.clearRXBuffer();
        // Cleared at start so frames left over from an earlier transmission are not played.
        ambeBufferArray.clear();
		
		
		Log.v("RewindTool - AMBE", "AMBE 4 is = " + Rewind.AmbeMode);
		// Rewind.AmbeMode is updated before the remote call and a RemoteException is ignored, so
		// it can read 4 even if the chip was not switched.
		if(Rewind.AmbeMode != 4){
			Rewind.AmbeMode = 4;
			Log.d("RewindTool - AMBE", "AMBE 4 Mode Changing Mode from playback - Start ");
           	try {
				myIntercomManager.setAMBEDateMode(4);
			} catch (RemoteException e2) {}
           	Log.d("RewindTool - AMBE", "AMBE 4 Mode Change from playback -  Finish");
		}
    							
		// sleep before sending rx'd AMBE data
		try {
			// 500ms lead-in lets the receive buffer fill before the first check.
			Thread.sleep(500);
			} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		Date datePrev = new Date();
		Date dateNow = new Date();
		boolean write2chip = false;
		
		// while flag set to true and state is RXOn, thread runs
		while(playback && serviceStateManager.GetCurrectStatue() == StatueConst.RFinder_Statue_RXOn){
					
          		boolean dobuffer = true;
          		int tbufferwait = 0;
      			
          		
          		// ************** load buffer if needed ******************
          		// up to 10 waits of 200ms before playback is skipped
          		while(dobuffer){
					buffercount = rxBufferQueue.getRXBufferCount();
					Log.w("RewindTool - AMBE", "Playback Buffer count " + buffercount + ", AMBE Mode = " + Rewind.AmbeMode);

	           	    // change mode to playback if need be
	           	    if(buffercount >= 4){
	           	       	if(Rewind.AmbeMode != 4){
           	       	    	Rewind.AmbeMode = 4;
           	       	    	Log.d("RewindTool - AMBE", "********* AMBE 4 Mode Changing Mode from playback - Start ");
           	       	    	try {
           				    	myIntercomManager.setAMBEDateMode(4);
           				    } catch (RemoteException e) {}
           	       	    	Log.d("RewindTool - AMBE", "********* AMBE 4 Mode Change from playback -  Finish");
	           		   	}
	           	    }
	           	    
	           	    // check that the rxBuffer has enough frames to write
					if(buffercount >= bufferBlockNum){
						// set the arraylist to available buffer size, up to bufferBlockNum
						ambeBufferArray = rxBufferQueue.getRXBuffer(bufferBlockNum,byteBlockSize);
						
						dobuffer = false;
						skipped = 0;

					} else {
							
					  	// wait for req'd buffers, max 2 sec, then skip

				    	try {
							Thread.sleep(200);
							extWait = 1;
							tbufferwait++;
							
				    		Log.d("ServiceRX", "AMBE Playback Buffer Waiting - wait time, 200ms x =: " + tbufferwait);

				    	} catch (InterruptedException e) {
				    		// break out of function
				    		
				    		return;
				    	}
					}
					
					// if 2 sec or more, drop audio
		          	if(tbufferwait >= 10){ // 2sec
		          		// Ten waits of 200ms equal 2 seconds without enough data. The audio is
		          		// then dropped and skipped is set to 1.
		          		dobuffer = false;
		          		playback = false;
		          		skipped = 1;
		          		
		          		Log.d("ServiceRX", "SleepLat = " + sleeplat);
		          		
		          		try {
							// Pauses for sleeplat, a quarter of the last write sleep, e.g. a 40ms
							// write gives sleepTime 200 and sleeplat 50.
							Thread.sleep(sleeplat);
						} catch (InterruptedException e) {}
		          		
		          		// clear buffer & AMBE arraylist
		          		try {
		          			rxBufferQueue.clearRXBuffer();
		          		} catch(Exception e){Log.d("ServiceRX", "Cant clear Buffer");}

		          		try {
		          			ambeBufferArray.clear();
		          		} catch(Exception e){Log.d("ServiceRX", "Cant AMBE Frames");}
		          			
		          		Log.d("ServiceRX", "Playback Skipped: waitTime = " + tbufferwait);
		          		
		          		break;
		          	} 	
					
					// Rechecked inside the wait so stop() or a state change ends buffering without
					// waiting out 2 seconds.
					if(!playback || (serviceStateManager.GetCurrectStatue() != StatueConst.RFinder_Statue_RXOn)){
		            	dobuffer = false;
		            	break;
					}
					
          		} // end while(dobuffer)
          			

					// After a skip the array is empty, so no blocks are written.
					for (byte[] b : ambeBufferArray){
						if(b.length > 0){
							
							datePrev = new Date();
								
							WriteAMBEData ambeFrames = new WriteAMBEData(b.length, b);
								
							try {
								myIntercomManager.writeAMBEData(ambeFrames);
								write2chip = true;
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							
						} else {
							Log.d("ServiceRX", "No AMBE data in byte[] for playback");
						}
							
						dateNow = new Date();
						sleeplat = (dateNow.getTime() - datePrev.getTime());
						long sleepTime = baseSleepTime - sleeplat;
						sleeplat = Math.max(0, sleepTime/4);
						// Thread.sleep rejects negative values, so a write taking longer than
						// 240ms still sleeps 1ms.
						if(sleepTime < 1){
							sleepTime = 1;
						}
						Log.d("ServiceRX", "writeAMBEData() sleep time: " + sleepTime);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
								
							extWait = 0;
					} // end for(byte[] b : ambeBufferArray)
		} // end while(playback)
		
		
		// The remaining frames are drained only if at least one block reached the chip in the main
		// loop.
		if(write2chip == true){
			
			// send remaining AMBE Data
			ambeBufferArray = rxBufferQueue.getRXBufferRemaining(byteBlockSize);

			// After a skip, the remaining frames are discarded instead of played.
			if(skipped == 1){
				setRoiptoIDLE();		
        		Log.d("ServiceRX", "Skipping end - AMBE - Set to IDLE 0");
        		return;
			} else {

				for (byte[] b : ambeBufferArray){
					if(b.length > 0){
						datePrev = new Date();

						WriteAMBEData ambeFrames = new WriteAMBEData(b.length, b);

						try {
							myIntercomManager.writeAMBEData(ambeFrames);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						// An empty block sets idle, but the loop still continues over the rest.
						setRoiptoIDLE();		
						Log.d("ServiceRX", "AMBE - Set to IDLE 1");
					}

					dateNow = new Date();
					sleeplat = (dateNow.getTime() - datePrev.getTime());
					long sleepTime = baseSleepTime - sleeplat;

					if(sleepTime < 1){
						sleepTime = 1;
					}

						ambecounter = ambecounter + 1;
					
						Log.d("ServiceRX", "writeAMBEData() sleep time 2: " + sleepTime);
						wait4finish = true;
						
					// Sleeps twice per final block, so each takes about 2 x sleepTime, e.g. 2 x
					// 220 = 440ms.
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
							
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

						wait4finish = false;
				} // end for(byte[] b : ambeBufferArray)

			}
		
		} else {
			Log.w("ServiceRX", "No AMBE Written");
		}
			
		Log.w("ServiceRX", "AMBE setRoiptoIDLE 2");
		// Every path that reaches here ends in IDLE, whether or not anything was written.
		setRoiptoIDLE();
	}
		
	/**
	 * Also clears playback, so a running loop stops on its next check.
	 */
	public void setRoiptoIDLE(){
		Log.w("ServiceRX", "AMBE Starting setRoipIDLE");

		//set to idle
		playback = false;
		serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
	}
	
	public void stop(){
		playback = false;
	}
	
	
	public void interruptThread(){
		thread.interrupt();
	}
}
