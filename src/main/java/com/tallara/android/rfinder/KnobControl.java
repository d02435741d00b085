/*
 * Turns readings from a rotary knob that reports positions 1 to 16 into either a volume level or a
 * channel index, chosen by the volume flag that changeMode toggles. The constructor seeds the
 * previous reading from a sysfs file. Each setPosition call compares the new reading with that
 * stored one to pick a direction, then usually stores it for the next call. Some device models
 * instead map the reading straight to a value. Channel steps wrap around memory_size through the
 * local floorMod, so memory_size must be positive before channel mode steps.
 */
package com.tallara.android.rfinder;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class KnobControl {
	/**
	 * Volume level; the relative stepping path keeps it between 0 and max_volume.
	 */
	int volumePos;
	int channelPos;
	/**
	 * Previous knob reading, used to tell turn direction; starts as the value read from the
	 * device.
	 */
	int position;
	/**
	 * Channel count; channel indices wrap or clamp into 0..memory_size-1.
	 */
	int  memory_size;
	int max_volume;
	/**
	 * True while knob turns change volume, false while they change channel.
	 */
	boolean volume = true;

	public KnobControl(int vol_pos) {
		volumePos   = vol_pos;
		channelPos  = 0;
		position    = readChannelKnobPosition();
		if ( Build.MODEL.contains("B1") || Build.MODEL.contains("B14") || Build.MODEL.contains("P10"))
			max_volume = 15;
		else max_volume = 15;
	}

	public int getVolumePosition() {
		return volumePos;
	}

	public int getChannelPos() {
		return channelPos;
	}

	public void resetChannelPos() {
		channelPos = 0;
	}

	/**
	 * Applies one new knob reading. The early-return branches (P10 and the model volume tables)
	 * set the value directly and skip both the position update and the log line, so position keeps
	 * the last reading taken on a relative path.
	 */
	public void setPosition(int pos) {
		// cleared when the knob wrapped between 16 and 1, so no further step is taken
		boolean forward = true;
		if ( volume ) {
			// On models containing "P10" the reading is absolute: volume is pos minus 1, so
			// reading 1 gives 0. This test comes before the other models.
			if (  Build.MODEL.contains("P10") ) {
				volumePos = pos-1;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 1 ) {
				// Model names containing B14, a B14-plus included, use this table: readings 1 to
				// 12 map to themselves, 13 to 14, 14 to 16, and 15 and 16 to 0. Readings outside 1
				// to 16 fall through to relative stepping.
				volumePos = 1;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 2 ) {
				volumePos = 2;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 3 ) {
				volumePos = 3;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 4 ) {
				volumePos = 4;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 5 ) {
				volumePos = 5;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 6 ) {
				volumePos = 6;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 7 ) {
				volumePos = 7;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 8 ) {
				volumePos = 8;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 9 ) {
				volumePos = 9;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 10 ) {
				volumePos = 10;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 11 ) {
				volumePos = 11;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 12 ) {
				volumePos = 12;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 13 ) {
				volumePos = 14;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 14 ) {
				volumePos = 16;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 15 ) {
				volumePos = 0;
				return;
			}
			else if ( Build.MODEL.contains("B14") && pos == 16 ) {
				volumePos = 0;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 1 ) {
				// Names with capital Plus but no B14 map 1 to 14 to themselves and 15 and 16 to 0.
				volumePos = 1;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 2 ) {
				volumePos = 2;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 3 ) {
				volumePos = 3;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 4 ) {
				volumePos = 4;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 5 ) {
				volumePos = 5;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 6 ) {
				volumePos = 6;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 7 ) {
				volumePos = 7;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 8 ) {
				volumePos = 8;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 9 ) {
				volumePos = 9;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 10 ) {
				volumePos = 10;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 11 ) {
				volumePos = 11;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 12 ) {
				volumePos = 12;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 13 ) {
				volumePos = 13;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 14 ) {
				volumePos = 14;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 15 ) {
				volumePos = 0;
				return;
			}
			else if ( Build.MODEL.contains("Plus") && pos == 16 ) {
				volumePos = 0;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 1 ) {
				// Lower-case plus names use the same table as B14.
				volumePos = 1;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 2 ) {
				volumePos = 2;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 3 ) {
				volumePos = 3;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 4 ) {
				volumePos = 4;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 5 ) {
				volumePos = 5;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 6 ) {
				volumePos = 6;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 7 ) {
				volumePos = 7;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 8 ) {
				volumePos = 8;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 9 ) {
				volumePos = 9;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 10 ) {
				volumePos = 10;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 11 ) {
				volumePos = 11;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 12 ) {
				volumePos = 12;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 13 ) {
				volumePos = 14;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 14 ) {
				volumePos = 16;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 15 ) {
				volumePos = 0;
				return;
			}
			else if ( Build.MODEL.contains("plus") && pos == 16 ) {
				volumePos = 0;
				return;
			}
			else if ( pos == 16 && position == 1 ) {
				forward = false;
				if ( volumePos > 0 )
					volumePos--;
			}
			else if ( pos == 1 && position == 16 ) {
				// A move from 16 to 1 is the upward wrap, so volume rises one step.
				forward = false;
				if ( volumePos < max_volume )
					volumePos++;
			}
			// Ordinary move: a lower reading steps down one, and any other reading steps up one,
			// an unchanged one included. The result is clamped to 0..max_volume. Example: position
			// 5 and pos 7 give volumePos plus 1, not plus 2.
			if ( forward == true ) {
				if ( pos < position ) {
					if ( volumePos > 0 ) volumePos--;
				}
				else { if ( volumePos < max_volume ) volumePos++; }
			}
		}
		else {
			// P10 channel is absolute: pos minus 1, clamped into 0..memory_size-1. If memory_size
			// is 0, the result ends at 0.
			if ( Build.MODEL.contains("P10") ) {
				channelPos = pos - 1;
				if ( channelPos >= memory_size )
					channelPos = memory_size - 1;
				if ( channelPos < 0 )
					channelPos = 0;
				return;
			}
            else if ( pos == 16 && position == 1 ) {
				forward = false;
				channelPos--;
				// floorMod keeps the index non-negative: with memory_size 10, channel 0 stepping
				// down gives -1 and then 9.
				channelPos = floorMod(channelPos,memory_size);
		    }
	        else if ( pos == 1 && position == 16 ) {
		        forward = false;
			    channelPos++;
				channelPos = floorMod(channelPos,memory_size);
	        }
	        // As with volume, each call moves one channel, wrapping in both directions.
	        if ( forward == true ) {
		        if ( pos < position ) {
			        channelPos--;
				    channelPos = floorMod(channelPos,memory_size);
	            }
		        else {
			        channelPos++;
				    channelPos = floorMod(channelPos,memory_size);
	            }
            }
        }
		// Reached only on the relative paths, so the next call compares against this reading.
		position = pos;
		Log.d("RFINDER_KNOB","volume position " + volumePos + "channel position " + channelPos + "\n");
	}

	public void changeMode() {
		if ( volume == true ) volume = false;
		else volume = true;
	}

	/**
	 * Reads the knob's current position from a sysfs file chosen by Build.MODEL. If no model
	 * matches, the file can't be read, or it is empty, the text becomes "0" and 0 is returned.
	 * Unparsable text or a negative number yields 1.
	 */
	public int readChannelKnobPosition() {
		String dev_path = "";
		if (    (Build.MODEL.equals("RFinder-B1")) )
			dev_path =  "/sys/bus/i2c/drivers/sn7325/channel_value";

		if ( (Build.MODEL.contains("B14")) || (Build.MODEL.contains("P7")) ||
				(Build.MODEL.contains("B14-plus")) || (Build.MODEL.contains("B1-plus")) ||
				(Build.MODEL.contains("P10")) )
			dev_path =  "/sys/devices/platform/knob/channel";


		File file      = new File(dev_path);
		int  pos = 1;
		String knob_value = "";

		try {
			InputStream in = new FileInputStream(file);
			// The buffer is sized to what available() reports and filled by a single read.
			byte[] buf = new byte[in.available()];
			in.read(buf);
			knob_value = new String(buf);
			knob_value = knob_value.trim();
			in.close();
		}
		catch ( Exception e ) { e.getMessage(); }

		// An empty string here also covers every failed read, because the exception above is
		// swallowed.
		if ( knob_value.equals("") )
			knob_value = "0";

		try {
			pos = Integer.parseInt(knob_value);
		}
		catch (Exception e) {
			Log.d("KnobControl",e.getMessage());
			pos = 1;
		}
		Log.d("KnobControl","Parsed knob position: " + pos);

		if ( pos >= 0 ) return pos;
		else return 1;
	}

	/**
	 * Division rounding toward negative infinity. For floorDiv(-1, 10), r is 0, the signs differ
	 * and 0*10 is not -1, so r becomes -1.
	 */
	private static int floorDiv(int x, int y) {
		int r = x / y;
		// if the signs are different and modulo not zero, round down
		if ((x ^ y) < 0 && (r * y != x)) {
			r--;
		}
		return r;
	}

	/**
	 * Remainder with the sign of y: floorMod(-1, 10) = -1 - (-1*10) = 9, which is how channelPos
	 * wraps from 0 to the last channel. A y of 0 throws ArithmeticException.
	 */
	private static int floorMod(int x, int y) {
		return x - floorDiv(x, y) * y;
	}
}
