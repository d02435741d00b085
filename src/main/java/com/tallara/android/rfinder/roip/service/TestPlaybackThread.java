/*
 * Replays ten fixed hex-encoded frames three times through the intercom manager's writeAMBEData,
 * on a background thread that the constructor starts. run first turns each hex string into a byte
 * array with convertHexToByteArray, which logs every array through display, then takes the manager
 * from MainService. Each pass writes the frames in order, paced so a new frame starts about every
 * 400 ms. One-second pauses separate the passes. Remote errors and interrupts are only logged, and
 * playback carries on.
 */
package com.tallara.android.rfinder.roip.service;

import android.os.RemoteException;
import android.util.Log;

import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.WriteAMBEData;

import java.util.ArrayList;
import java.util.Date;

public class TestPlaybackThread implements Runnable {
	
	/**
	 * Each string is a run of two-digit hex tokens split on single spaces, so a double space or
	 * another separator yields a token that fails to parse and ends run before any write.
	 */
	String frame1 = "C0 BE 82 60 3F 57 A8 48 FF BA 12 E7 17 5D 02 11 9B 36 A8 31 E4 53 5E 31 16 DF 66 E2 3C A7 22 57 86 75 5E 04 E0 3D A7 63 13 F1 03 7A 62 F4 1C 09 9A B0 11 BC A7 64 82 A5 6D AA 4F 83 97 70 C7 D6 94 3E 96 0B 69 A5 F7 73 82 F2 48 1A 7A C2 CF A7 6B B2 F0 43 30 1D 04 F1 39 E7 C3 E5 45 5E 17 C8 60 5F B3 F6 C0 2B 43 1E 6C 98 74 BF 82 F5 4D 83 85 00 08 6A D3 D5 42 08 BC 47 94 D8 0B 4D 82 25 08 BD 3A EC DD EF 27 F2 5E 05 9A E2 43 03 DE A7 91 6A 63 D5 B5 44 50 65 FB F5 A1 03 22 D0 5C 79 E6 71 E1 B4 05 26 D6 F1 7C EE BF B5 E0 65 20 D3 44 ED A7 AF";
	String frame2 = "83 D0 40 01 7B 35 F4 19 92 D1 82 6A D0 46 7F 45 25 81 A7 E7 3A A5 54 CE C6 3B A7 F5 B6 27 8C 5B CA FD 7D FE C7 95 01 25 68 D1 35 25 C4 D3 A2 07 21 3D 0D 64 0B 2B 91 E0 62 01 3F 66 C7 6A B3 83 E1 20 76 02 FC 31 E6 FA C7 85 6F D6 77 E6 54 3F 2F B4 D5 08 D1 76 88 95 49 B3 D7 F3 4D FD 10 DD B0 E3 A9 C5 C0 4E DB 52 CE D1 F3 9E C4 F1 E6 73 0D 19 03 F4 90 DD 1C 85 63 52 8C AD AB 88 83 7D 3B C8 35 C5 D0 87 BE 95 5B 66 F2 5F 41 6C B8 A6 E3 F2 22 E6 D2 D2 31 6E 32 B1 C0 21 67 53 BC 35 E5 8D D2 D4 5E 57 22 6C 29 94 1F B4 8C 6B E6 26 6D 4D CA 41";
	String frame3 = "E1 F3 09 FF F7 12 0B F4 D9 C4 F0 4D CA 20 98 F4 C1 9E 85 97 45 4E 84 49 68 2A 2A 91 E1 63 00 3E 66 E5 7B A1 A1 F0 41 21 0F 45 E5 79 87 83 D2 62 01 0C 50 F4 4D 91 93 C1 23 44 20 FF 11 E1 CD E5 6F 41 BF 31 9E 8F CE B2 E7 7D 20 9B 1D 76 6B 46 AB B7 3E 63 37 1F 22 11 3E 6F D1 4B 23 11 5F C3 C7 55 1D E4 92 23 24 C0 5C 0E F5 43 D3 5E 02 13 F4 6C CF F5 EF A2 68 64 5B B2 5C 8A 1D E7 93 6B 45 59 D1 2E 99 4E D3 E6 C6 00 4A E1 77 CD 6B F1 85 A0 66 0E 1F C1 55 BD 9A C3 A2 26 27 4D 5D 33 4C 1D C1 C7 42 B6 20 87 BD 56 FC F5 E0 7B 12 14 85 1F 9E C5";
	String frame4 = "F5 A7 6A 5B 42 88 DF 74 41 A5 C5 29 B1 36 AC E5 7A A5 82 98 6D E2 45 91 1A E1 FD E0 CA 49 E2 0F 40 69 6A 0F F5 FE 25 CE 76 A6 C7 63 36 87 AE 4A A1 33 69 1D C8 33 82 88 4F 96 24 D4 3D C3 D8 B7 EC 08 FF 87 63 71 3E 18 A4 30 6D BF 54 D8 1D 3A B6 97 3F 6F 87 7F DF D4 AA CD 97 08 7E 91 D2 66 AF 4D 2F F5 7D 24 57 3A 0B F1 5A F3 91 E2 40 02 3C 65 E5 7B E7 B3 96 76 87 2C 21 BD BD 4D E1 D4 45 6D 71 9C 30 09 D0 83 86 64 A5 1D 07 B9 F8 1B A3 94 26 A5 33 8D 69 60 47 86 C4 0A A3 72 FD 93 6E A3 C7 96 6E 87 54 87 51 5E 3F C6 A6 4C C5 56 94 44 3D 2F";
	String frame5 = "E6 94 6E C7 46 B0 41 6E 1B F5 85 4E E5 26 96 45 0E 3E E2 A3 49 C3 37 28 15 17 D1 9F CE E4 70 0A 36 B0 99 99 BF EC A5 72 42 9E 53 75 95 BD EE A4 52 61 9D 70 35 91 FF AE C3 70 64 F6 97 55 19 FF AE C3 70 64 F6 97 55 19 FD AD C3 50 47 F7 97 05 2D 22 C8 98 77 6F 37 EB 66 36 7D 42 BB 43 36 31 90 55 0A BF EF A5 52 22 E8 71 55 84 C6 51 38 9D 07 80 D9 7D 6C D4 79 24 20 80 87 FF 9E 17 D6 78 26 01 A6 F5 DE AF 15 D7 69 26 61 82 A1 9A 9F 35 F1 3C 23 29 3A 89 50 AD F9 C2 0A 20 38 B3 60 4C 2D 2A 80 4C 62 F3 7F DB 4D A6 4A F4 F3 7B 40 23 B4 6C EC 83";
	String frame6 = "A5 A0 6E 47 28 33 59 22 47 84 E6 2D 29 35 D0 2D 36 FE C1 93 6A D0 56 6E 75 04 A3 E6 88 0F AC 67 4B 4D 11 6D B7 E8 90 64 52 4D 99 CA D1 E7 D9 C0 F0 D8 9B 6E AA 76 50 88 A9 99 42 98 63 84 8A 86 7B 1F CA 00 6C 95 DB 21 C3 2E 2E CC 59 73 A3 48 4D C1 1D 0B 61 3E 69 3D 24 30 A3 5F 1D 36 32 9A 39 9A 81 87 48 66 D3 1B 11 3D B9 81 84 82 3E 23 00 FD E9 FD 6B D4 B7 4F D4 45 D4 52 6D 4F F6 B4 4F B5 46 E7 15 0D 0D 93 AA 6F E0 16 E5 19 E5 CA F1 8E 08 8F 73 A0 2D 1A D0 F2 AF A1 63 1C 47 9D 2F DB C5 F2 E4 47 5B 68 50 F1 A3 85 83 0B CB 13 E0 43 D3 73";
	String frame7 = "F4 18 80 72 74 3E 25 67 9D 9E DF E4 50 48 46 D4 98 E9 D6 38 1E 54 4E A1 79 2D A8 D3 0A 23 3B 90 57 5F 4D 09 D3 84 07 24 C4 B0 2D FB CB A3 F7 41 00 C6 EA CB 8B 73 97 F0 64 06 E6 24 FC C0 FF A5 F5 45 00 7A D8 E0 15 1B C3 A0 24 27 3E 7D 71 6E 3A E3 D6 26 58 4C 47 B5 F3 AB C1 F7 72 90 56 84 ED 70 DF B4 C4 4A F7 7D 31 11 83 DF A0 EC 6C E8 51 F9 C9 2D 28 B5 81 2B F8 34 95 30 87 37 D6 E1 6C EA 52 89 80 A4 DE 97 80 E2 47 73 9D 47 58 54 E1 0F A5 41 63 C3 01 3B 15 85 7F 5D B8 B6 0D 48 E7 9C 94 3A 22 56 FD 01 8A 54 96 B0 3D 45 37 C4 17 19 E3 67";
	String frame8 = "B0 1E 64 15 F6 21 48 E2 61 86 E4 45 06 1A BF 91 67 3B D7 A4 22 04 3A E1 45 33 90 A0 C0 40 41 0E 17 84 6F F0 B2 B7 01 2B 72 C1 A5 7F 3D A5 D6 0D 1C 06 E0 5B 25 AF F7 A6 4C F7 20 E2 41 4D 1F 96 B1 08 BB 33 E4 41 94 16 8C FE E6 76 28 51 D3 B9 8D 8C FF E7 76 28 53 F0 B9 9D E1 0E 5E FB 72 DF 67 A7 34 94 78 6C FC 4F E1 55 43 6E D0 5D 60 76 8F B3 5C 28 F1 D7 6A 24 56 D0 81 8C B9 72 C2 6E 23 15 D7 7A CD E7 8D F4 B1 20 64 F1 4E 59 F2 73 C6 A4 23 27 1B 82 15 71 86 B5 A2 4F 74 4E 35 4B 40 05 F5 B4 08 1E 6A 64 79 FA 0E 87 E4 29 92 50 F8 97 3C E7";
	String frame9 = "F7 D1 6C DF 12 BD C5 80 BB 90 DC 4D AA 55 DA AF 5C 58 B5 A0 E2 05 40 B9 34 5B 27 F7 D1 3E CA 78 44 02 5D 95 E3 1F 6E D9 14 8D 55 F3 33 97 6E 4F A9 A2 3A 5B 91 CE D3 38 0F AB D6 E8 CA EE FA A5 39 5F 91 E6 45 BD 6D 7E B4 92 27 6B 14 7B C7 32 E2 85 F4 28 97 14 88 95 0C 84 A0 FF 4D EE 72 9B AF 2C 5E 93 DE 4D EB 22 BA 8D 5B 7E F4 E2 0D D9 0D 25 14 3B B0 D6 C3 85 23 20 F2 85 3F 99 F4 F2 5D C8 36 88 C2 83 AE C7 C3 4D CD 60 CD F5 F2 8C D2 0E 4C DD 07 99 70 D3 20 F3 1C 6E C9 57 AD 55 A5 42 C6 68 59 D4 9F B4 8E F1 8A F5 2D 35 5D A2 8F 09 13 A6";
	String frame10 = "E6 A3 21 44 C2 4C 58 B3 67 A2 82 42 6A F3 C4 59 26 D0 84 A2 3D 45 53 CF CB 99 48 95 F6 2C 19 66 A1 69 26 BD E7 A5 2A 39 2B 20 38 88 19 82 C4 48 7E F7 1F D2 75 FA 94 F3 4E 1F 82 D5 84 6C 42 F6 EC 4B 2C 6E E3 91 7D 8E 80 99 6A 0F 32 B9 C4 FC 93 E3 D8 2C 7E 67 D6 51 E9 0F 91 8B 6D 96 06 B0 39 F2 CD 80 98 4E E7 34 B4 08 D0 EF B3 8A 4D A5 30 80 59 A0 EF 80 B9 6D E1 50 F0 08 F6 C8 86 E8 B0 61 77 2D D9 AA A5 FD BC A2 72 28 7E 54 B8 56 9D DE E7 36 6C 16 D0 B8 9A 9D CE E6 36 6C 16 D0 BB 98 B9 E8 81 52 61 73 00 2A 6B B9 E8 81 52 61 73 00 2A 6B";
	
	/**
	 * Built from the frame fields declared above it, so their initializers have already run and
	 * every entry is non-null; this array order is the playback order.
	 */
	String[] frames = new String[] {
			frame1,
			frame2,
			frame3,
			frame4,
			frame5,
			frame6,
			frame7,
			frame8,
			frame9,
			frame10
	};
	/**
	 * Static, so it is shared by every instance and overwritten from MainService each time a run
	 * starts.
	 */
	static IMyIntercomManager myIntercomManager;
	/**
	 * Filled once at the start of run and then iterated by all three passes without being cleared.
	 */
	ArrayList<byte[]> ambeByteFrames = new ArrayList<>();
	Thread thread;
	
	/**
	 * Construction alone starts playback; the caller gets the object back while the new thread is
	 * already running.
	 */
	public TestPlaybackThread() {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		this.convertHexToByteArray();
		Log.d("TestPlayback", "Setting to ambe mode 4 and Playing Back.......");
		// The manager is read before the following pause, so MainService must have set it by this
		// point; a value set later is not picked up by this run.
		myIntercomManager = MainService.myIntercomManager;
        Log.d("TestPlayback", "OnConnected myIntercomManager:" + myIntercomManager);
		try {
			// Gives roughly 1.15 s between reading the manager and the first write.
			Thread.sleep(1150);
		} catch (InterruptedException ie) {ie.printStackTrace();}
		// Both stamps start at almost the same moment, so if the first frame were empty its
		// elapsed time would be about 0 and the full 400 ms pause would follow.
		Date tBegin = new Date();
		Date tEnd = new Date();
		// Each frame gets a 400 ms slot; the write time is subtracted from the pause
		for(byte[] ambFrame : ambeByteFrames) {
			// An empty array skips the write but leaves tBegin and tEnd from the previous frame,
			// so the pause below reuses that frame's write time.
			if(ambFrame.length > 0) {
				Log.d("TestPlayback", "Sending byte[] to writeAMBEData, length: "+ambFrame.length);
				tBegin = new Date();
		        try {
		        	// A RemoteException is caught here, so a failed write still records tEnd and
		        	// moves on to the next frame.
		        	myIntercomManager.writeAMBEData(new WriteAMBEData(ambFrame.length, ambFrame));
				} catch (RemoteException e) {e.printStackTrace();}
		        tEnd = new Date();
			} else {
				Log.d("TestPlayback", "No data in byte[] for playback");
			}
			long tElapsed = tEnd.getTime() - tBegin.getTime();
			// Example: a write taking 30 ms leaves a 370 ms pause, keeping the slot at 400 ms; a
			// write taking 450 ms gives -50.
			long ambeSleep = 400 - tElapsed;
			Log.d("TestPlayback", "writeAMBEData() sleep time: "+ambeSleep);
			try {
				// Thread.sleep rejects a negative duration, so the -50 case is clamped to 0 and
				// that slot simply runs long.
				Thread.sleep(Math.max(0, ambeSleep));
			} catch (InterruptedException ie) {ie.printStackTrace();}
		}
		
		try {
			// Gap between the first and second pass; an interrupt here is only printed and the
			// pass still starts.
			Thread.sleep(1000);
		} catch (InterruptedException ie) {ie.printStackTrace();}
		Log.d("TestPlayback", "2nd Play Back.......");
		// Same pacing as the first pass, resending the same byte arrays built once in
		// convertHexToByteArray.
		for(byte[] ambFrame : ambeByteFrames) {
			if(ambFrame.length > 0) {
				Log.d("TestPlayback", "Sending byte[] to writeAMBEData, length: "+ambFrame.length);
				tBegin = new Date();
		        try {
		        	myIntercomManager.writeAMBEData(new WriteAMBEData(ambFrame.length, ambFrame));
				} catch (RemoteException e) {e.printStackTrace();}
		        tEnd = new Date();
			} else {
				Log.d("TestPlayback", "No data in byte[] for playback");
			}
			long tElapsed = tEnd.getTime() - tBegin.getTime();
			long ambeSleep = 400 - tElapsed;
			Log.d("TestPlayback", "writeAMBEData() sleep time: "+ambeSleep);
			try {
				Thread.sleep(Math.max(0, ambeSleep));
			} catch (InterruptedException ie) {ie.printStackTrace();}
		}
		
		// Gap before the third and last pass; after it run returns and the thread ends.
		try {Thread.sleep(1000);} catch (InterruptedException ie) {ie.printStackTrace();}
		Log.d("TestPlayback", "3rd Play Back.......");
		for(byte[] ambFrame : ambeByteFrames) {
			if(ambFrame.length > 0) {
				Log.d("TestPlayback", "Sending byte[] to writeAMBEData, length: "+ambFrame.length);
				tBegin = new Date();
		        try {
		        	myIntercomManager.writeAMBEData(new WriteAMBEData(ambFrame.length, ambFrame));
				} catch (RemoteException e) {e.printStackTrace();}
		        tEnd = new Date();
			} else {
				Log.d("TestPlayback", "No data in byte[] for playback");
			}
			long tElapsed = tEnd.getTime() - tBegin.getTime();
			long ambeSleep = 400 - tElapsed;
			Log.d("TestPlayback", "writeAMBEData() sleep time: "+ambeSleep);
			try {
				Thread.sleep(Math.max(0, ambeSleep));
			} catch (InterruptedException ie) {ie.printStackTrace();}
		}
		
	}
	
	/**
	 * Fills ambeByteFrames in the same order as frames, one byte array per string, a byte for each
	 * token (180 for these frames). Calling it again appends a second copy of every frame.
	 */
	private void convertHexToByteArray() {
		byte[] byteFrame;
		// One-based frame number, used only in display's log line.
		int i = 1;
		for(String s: frames) {
			String[] split = s.split(" ");
			byteFrame = new byte[split.length];
			for(int j=0; j<split.length; j++) {
				// Each token is read as base 16 and narrowed to a byte, so "7F" becomes 127 and
				// "FF" becomes 255, then -1.
				byteFrame[j] = (byte) (Integer.parseInt(split[j], 16) & 0xFF);
			}
			display(byteFrame, i++);
			// Appending after display keeps the logged number and the list position in step: frame
			// number i lands at index i - 1.
			ambeByteFrames.add(byteFrame);
		}
	}
	private void display(byte[] bytes, int i) {
		String displayStr = "{ ";
		for(int j=0; j<bytes.length; j++) {
			// Widening a Java byte keeps its sign, so a stored 0xFF is logged as -1 rather than
			// 255.
			int byteVal = bytes[j];
			displayStr += byteVal;
			if(j<bytes.length-1)
				displayStr += ", ";
		}
		displayStr += " }";
		// One log line per frame, listing every byte as a signed decimal between braces.
		Log.d("TestPlayback", "AMBE frame "+i+" as byte value array: \n"+displayStr);
	}

}
