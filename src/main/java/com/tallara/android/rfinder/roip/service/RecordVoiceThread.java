package com.tallara.android.rfinder.roip.service;

import android.media.MediaPlayer;
import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;

import java.util.Arrays;
import java.util.Date;

/**
 * Polls the AMBE encoder roughly every 240 ms and queues each non-empty read. After five empty
 * reads in a row it stops itself, plays a tone, requests IDLE and sets AMBE mode 0.
 */
public class RecordVoiceThread implements Runnable
{
	static int baseSleepTime = 120*2;
	static int byteBlockSize = 54*2;
	static int bufferBlockNum = 4;
	static IMyIntercomManager myIntercomManager;
	Thread thread;
	TxBufferQueue txBufferQueue;
	boolean recording=true;
	int count = 0;
	int dmrdata = 0;
	private ServiceStateManager serviceStateManager;

	public RecordVoiceThread(TxBufferQueue txBufferQueue)
	{
		this.serviceStateManager = ServiceStateManager.GetInstance();

		this.txBufferQueue = txBufferQueue;
		// The thread starts inside the constructor, so recording begins as soon as the object
		// exists.
		thread=new Thread(this);
		thread.start();
	}
	@Override
	public void run()
	{
		myIntercomManager = MainService.myIntercomManager;
		// Set AMBE3K Module to Encode Mode
		try {
			myIntercomManager.setAMBEDateMode(2);
			Log.d("AMBE-Switch", "Setting to AMBE Mode 2 - 5");
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		try {
			// The first read happens at least 500 ms after the switch to mode 2.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Date startread = new Date();
		Date endread = new Date();
		while(recording)
		{
			dmrdata = 0;

			// This keeps reads about 240 ms apart. If the last read took 30 ms, the wait is 210
			// ms. On the first pass both Dates are fresh, so the wait is about 240 ms.
			long sleep = baseSleepTime - (endread.getTime() - startread.getTime());
			try {
				// a slow read leaves no time to wait
				Thread.sleep(Math.max(0, sleep));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startread = new Date();
			// 108 bytes equals byteBlockSize (54*2). A new array is used for every read.
			byte[] readAmbeArray = new byte[byteBlockSize];
			int readCount = 0;
			try {
				readCount = myIntercomManager.readAMBEData(new ReadAMBEData(readAmbeArray));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A zero count and a RemoteException both count as an empty read.
			if (readCount > 0) {
				Log.d("ServiceRecord", "readAmbeArray byte[] contains data, with total length: " + readCount);
				Log.d("ServiceRecord", " encoding data into buffer, size=" + readCount);
				// Trimming to readCount means the queue holds only the bytes actually read.
				byte[] buffer = Arrays.copyOfRange(readAmbeArray, 0, readCount);
				display(buffer, true);
				txBufferQueue.pushTxBufferByteArrayList(buffer);
				dmrdata = 1;
				// a read with data ends a run of empty reads
				count = 0;

			} else {
				count++;
				// count holds the empty reads in a row. The rest of this pass still runs, and so
				// does the read after the loop.
				if (count >= 5) {
					stop();
					count = 0;

					// A tone plays only when radioSilent is 0. rejectTone is preferred, with the
					// built-in inhibit tone as the fallback.
					if (ListResults.radioSilent==0) {
						MediaPlayer mp;
						if (ListResults.rejectTone != null) {
							mp = MediaPlayer.create(com.tallara.android.rfinder.RFinderApplication.getAppContext(), ListResults.rejectTone);
						} else {
							mp = MediaPlayer.create(RFinderApplication.getAppContext(), R.raw.inhibit);
							Log.d("Tones", "Inhibit tone 5");
						}
						mp.start();
					}

					// IDLE is accepted only from Connected, RXOn or TXOn. From any other state
					// this call does nothing.
					serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
					// Clear AMBE3K Mode to radio
					try {
						myIntercomManager.setAMBEDateMode(0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
					Log.d("ServiceRecord", "readAmbeArray byte[] contains no data - 1 - count = " + count);
			}

			endread = new Date();
		}

		// Once the loop ends, one more read follows a fixed 240 ms wait and is queued the same
		// way. This also happens when the loop stopped itself after five empty reads.
		Log.d("ServiceRecord", "final 240ms ambe read...");
		Log.d("ServiceRecord", "readAMBEData() sleep time: " + 240L);
		try {
			Thread.sleep(240);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		startread = new Date();

		//read smallest quantity if AMBE data from the AMBE3K Module and store it in readAmbeArray byte array
		Log.d("ServiceRecord", "attempting to use readAMBEDATA() to capture ambe into readAmbeArray byte[]");
		byte[] readAmbeArray = new byte[byteBlockSize];
		int readCount = 0;
		try {
			readCount = myIntercomManager.readAMBEData(new ReadAMBEData(readAmbeArray));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		//push captured AMBE data from the AMBE3K Module into the TX buffer queue
		if(readCount>0)
		{
			Log.d("ServiceRecord", "readAmbeArray byte[] contains data, with total length: " + readCount);
			Log.d("ServiceRecord", " encoding data into buffer, size="+readCount);
			byte[] buffer;
			buffer = Arrays.copyOfRange(readAmbeArray, 0, readCount);
			Log.d("ServiceRecord", "Adding byte[] to echo list buffer, length: " + buffer.length);
			display(buffer, true);
			txBufferQueue.pushTxBufferByteArrayList(buffer);
		} else {
			Log.d("ServiceRecord", "readAmbeArray byte[] contains no data - count = " + count);
		}
	}
	/**
	 * This only clears the flag. The loop notices it at its next check, and the final read still
	 * runs.
	 */
	public void stop()
	{
		recording=false;
	}

	/**
	 * Requests IDLE before clearing the flag. The tail read after the loop still runs.
	 */
	public void stopnoreadloop()
	{
		serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE, null);
		recording=false;
	}


	/**
	 * Logs each byte as a signed decimal. read only selects the log wording.
	 */
	private void display(byte[] buffer, boolean read)
	{
		String s="";
		for(int i=0;i<buffer.length;i++)
		{
			s+=" "+buffer[i];
		}
		if (read) {
			Log.d("ServiceRecord", "readAMBEData() collected byte array values:   " + s);
		} else {
			Log.d("ServiceRecord", "writeAMBEData() being sent byte array values:   " + s);
		}
	}
}
