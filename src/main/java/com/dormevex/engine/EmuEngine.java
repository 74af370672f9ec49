/*
 * Java-side bridge to a native emulator library for four console ROM families, plus bitmask tables
 * for each system's controls and display options. Callers open a ROM through openROM(Context,
 * FileEx, String). It first registers the app's signing certificate and certificate-file size with
 * the native side, then hands the engine an "FD:<number>:<path>" string built from an open
 * descriptor. On success the descriptor and file are kept in static fields until closeROM(Context)
 * releases them, and doFrame calls in between advance a frame counter that each open resets. Other
 * wrappers open a descriptor, call one native method with its path string, close it, and return 0
 * or false on any exception.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.dormevex.fileutils.FileEx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmuEngine
{

	private final static String LIBNAME = "emuengine";

	/**
	 * Records whether the static initializer's System.loadLibrary succeeded, so loadLib(Context)
	 * can skip, or retry with an absolute path.
	 */
	private static boolean loadLib = false;
	/**
	 * Incremented once per doFrame or doFrame2 call after the native frame returns, and set back
	 * to 0 by openROM(Context, FileEx, String) whether or not the open succeeds.
	 */
	private static long totalFrames = 0;
	public static long getTotalFrames() {
		return totalFrames;
	}

	/**
	 * Runs one native frame with audio written to a byte array and returns the native result
	 * unchanged; doFrame2 is the same but takes a ByteBuffer for audio.
	 */
	public static int doFrame(int keys, ByteBuffer buffer, byte[] audioBuf, int audio_samples) {
		int ret = doFrameDirect(keys, buffer, audioBuf, audio_samples);
		totalFrames += 1;
		return ret;
	}

	public static int doFrame2(int keys, ByteBuffer buffer, ByteBuffer audioBuf, int audio_samples) {
		int ret = doFrameDirect2(keys, buffer, audioBuf, audio_samples);
		totalFrames += 1;
		return ret;
	}
	
	/* *****************************************************************************
	// Game flags
	***************************************************************************** */
	public static final int ROM_TYPE_NES  = 0x01;
	public static final int ROM_TYPE_SFC  = 0x02;
	public static final int ROM_TYPE_GBC  = 0x04;
	public static final int ROM_TYPE_GBA  = 0x08;
	/**
	 * ROM_MASK covers the four type bits 0x01 to 0x08, which sit below the feature bits starting
	 * at 0x10, so a type and its features combine in one int without overlap.
	 */
	public static final int ROM_MASK      = 0x0F;

	/**
	 * ROM_TYPES, TYPE_NAMES and FLAGS_TYPES are read by shared index, so all three must keep the
	 * same order and length.
	 */
	public static final int[] ROM_TYPES   =	{
		ROM_TYPE_NES, ROM_TYPE_SFC, ROM_TYPE_GBC, ROM_TYPE_GBA
	};

	public static final String[] TYPE_NAMES =	{
		"NES", "SNES", "GBC", "GBA"
	};

	/**
	 * Selectors for getSpecFlags rather than feature bits: FULL asks for the union over supported
	 * systems, CUR for the currently opened ROM's type.
	 */
	public static final int FLAG_TYPE_FULL = 0x100;
	public static final int FLAG_TYPE_CUR = 0x101;

	public static final int FLAG_PAD2 = 0x10;
	public static final int FLAG_BUTTON_XY = 0x20;
	public static final int FLAG_BUTTON_LR = 0x40;
	public static final int FLAG_KEEP_DEFRES = 0x80;
	public static final int FLAG_CHANGE_ASPECT_RATE = 0x100;

	// Per-system flags: the ROM type bit combined with the supported features
	private final static int FLAGS_NES = (ROM_TYPE_NES | FLAG_PAD2 | FLAG_CHANGE_ASPECT_RATE);
	/**
	 * Worked value: 0x02|0x10|0x20|0x40|0x80|0x100 gives 0x1F2, the largest feature set of the
	 * four systems.
	 */
	private final static int FLAGS_SFC = (ROM_TYPE_SFC | FLAG_PAD2 | FLAG_BUTTON_XY | FLAG_BUTTON_LR | FLAG_KEEP_DEFRES | FLAG_CHANGE_ASPECT_RATE);
	private final static int FLAGS_GBC = (ROM_TYPE_GBC);
	private final static int FLAGS_GBA = (ROM_TYPE_GBA | FLAG_BUTTON_LR);

	public static final int[] FLAGS_TYPES =	{
		FLAGS_NES, FLAGS_SFC, FLAGS_GBC, FLAGS_GBA
	};
	
	/**
	 * Maps a single type bit to its per-system flags; any other value, including a combination of
	 * type bits, yields 0.
	 */
	public static final int getSpecFlags(int flag) {

		if (flag == FLAG_TYPE_FULL) {
			int fullType = getSupportedRomType();
			int targetFlag = 0;
			for (int i = 0; i < ROM_TYPES.length; i++) {
				int romType = ROM_TYPES[i];
				// Example: if the native side reports 0x09 (NES and GBA), the result is FLAGS_NES
				// 0x111 OR FLAGS_GBA 0x48, giving 0x159.
				if ((fullType & romType) == romType) {
					targetFlag |= FLAGS_TYPES[i];
				}
			}
			return targetFlag;

		} else if (flag == FLAG_TYPE_CUR) {
			// The native current type then goes through the same single-type mapping below, so an
			// unrecognised current type gives 0.
			flag = getCurROMType();
		}
		
		if (flag == ROM_TYPE_NES) {
			return FLAGS_NES;
		} else if (flag == ROM_TYPE_SFC) {
			return FLAGS_SFC;
		} else if (flag == ROM_TYPE_GBC) {
			return FLAGS_GBC;
		} else if (flag == ROM_TYPE_GBA) {
			return FLAGS_GBA;
		} else {
			return 0;
		}
	}

	public static final boolean flagOn(int type, int flag) {
		int specFlag = getSpecFlags(type);
		// True only when every bit of flag is present, so flagOn(ROM_TYPE_GBA, FLAG_BUTTON_XY) is
		// false (0x48 & 0x20 is 0), and a flag of 0 is always true.
		return (specFlag & flag) == flag;
	}

	/* *****************************************************************************
	// Registration Utility
	***************************************************************************** */
	private static byte[] getSignature(Context context) {
		
		// Returns the first signing certificate's encoded bytes for this package, or null when
		// none is listed or the lookup throws.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = pinfo.signatures;
			if (signs.length == 0) {
				return null;
			}
			return signs[0].toByteArray();
			
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Finds META-INF/CERT.RSA inside the installed package archive and returns how many bytes it
	 * decompresses to, counted in 2048-byte reads. Returns 0 if the entry is absent, or the count
	 * reached so far if an exception interrupts the scan.
	 */
	private static long getCertSize(Context context) {
		long acc = 0;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
			ApplicationInfo appInfo = pinfo.applicationInfo;

			ZipInputStream zip = new ZipInputStream(new BufferedInputStream
				(new java.io.FileInputStream(appInfo.sourceDir)));
			
			ZipEntry entry = null;
			while((entry = zip.getNextEntry()) != null){
				if(! entry.isDirectory()){
					String entryName = entry.getName();
					if (entryName.equals("META-INF/CERT.RSA")) {
						byte[] buf = new byte[2048];
						int size = 0;
						while((size = zip.read(buf)) != -1){
							acc += size;
						}
						// Stops at the first matching entry; later entries are not scanned.
						break;
					}
				}
			}
			zip.close();
		} catch (Exception e) {
		}
		
		return acc;
	}

	/* *****************************************************************************
	// JNI
	***************************************************************************** */

	public final static native int getSupportedRomType();
	
	public final static native void setSoundEnabled(boolean enabled);

	public final static native int getSoundSampleRate();
	
	public final static native int getSoundChannels();

	public final static native int getSoundBufferLength();

	public final static native int getSoundLastWrittenSize();

	public final static native float getFrameRate();

	public final static native int getCurROMType();

	public final static native boolean isOpened();

	/* *****************************************************************************
	// ROM Info
	***************************************************************************** */

	
	public final static native String getCurROMName();

	public final static native String getCurROMNameExt();

	public final static native String getCurROMPath();

	public final static native int getCurROMCRC();

	public final static native int getBitmapWidth(int type);

	public final static native int getBitmapHeight(int type);

	
	/* *****************************************************************************
	// ROM Operation
	***************************************************************************** */
	
	public final static native void setEmulationThread();
	
	public final static native void reset();

	public final static native void closeROM();

	public final static native boolean setSignature(byte[] signature, long certSize);

	public native final static boolean openROM(String fd_path, String path);

	/**
	 * Each descriptor wrapper follows one pattern: open read-only, pass the built path string to
	 * the native overload, close, and fall back to 0 or false when anything throws.
	 */
	public static final int getROMType(Context context,FileEx romFile) {
		int type = 0;
		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			type = getROMType(createFileDescriptorPath(fd, romFile));
			fd.close();
		} catch (Exception e) {
		}
		return type;
	}

	public final static native int getROMType(String fd_path);

	public final static native int getROMSize(String fd_path);

	public static final int getROMSize(Context context, FileEx romFile) {
		int size = 0;
		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			size = getROMSize(createFileDescriptorPath(fd, romFile));
			fd.close();
		} catch (Exception e) {
		}
		return size;
	}
	
	public static final int getROMType(Context context, FileEx romFile,String path) {
		int type = 0;
		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			// The extra path is appended directly after the descriptor path string with no
			// separator, e.g. "FD:57:/a.zip" plus "x" gives "FD:57:/a.zipx".
			type = getROMType(createFileDescriptorPath(fd, romFile) + path);
			fd.close();
		} catch (Exception e) {
		}
		return type;
	}

	public static final boolean isROM(Context context,FileEx romFile) {
		boolean isROM = false;
		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			isROM = isROM(createFileDescriptorPath(fd, romFile));
			fd.close();
		} catch (Exception e) {
		}
		return isROM;
	}

	public final static native boolean isROM(String fd_path);

	/**
	 * flags is forwarded unchanged to the native isROM2 check.
	 */
	public static final boolean isROM2(Context context,FileEx romFile,int flags) {
		boolean isROM = false;
		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			isROM = isROM2(createFileDescriptorPath(fd, romFile),flags);
			fd.close();
		} catch (Exception e) {
		}
		return isROM;
	}

	public final static native boolean isROM2(String fd_path,int flags);

	public final static native int doFrameDirect(int keys, ByteBuffer buffer, byte[] audioBuf, int audio_samples);
	
	public final static native int doFrameDirect2(int keys, ByteBuffer buffer, ByteBuffer audioBuf, int audio_samples);

	public final static native boolean convertTexBufToBitmap(ByteBuffer texbuf, Bitmap bitmap);

	/* *****************************************************************************
	// Save data
	***************************************************************************** */

	private static FileEx mRomFile = null;
	/**
	 * Static state for the open ROM: the file and its descriptor stay alive across frames because
	 * the native side was given the descriptor number, and closeROM(Context) clears both.
	 */
	private static ParcelFileDescriptor mRomFD = null;

	public static  boolean openROM(Context context,FileEx romFile, String path) {
		boolean result = false;
		// A null path returns before the signature is registered or any descriptor is opened.
		if (path == null) {
			return false;
		}

		// The signature and certificate size are passed to the native side before every open, so
		// the engine has them when openROM runs; a null signature from getSignature is passed
		// through as is.
		setSignature(getSignature(context), getCertSize(context));

		try {
			ParcelFileDescriptor fd = romFile.openFileDescriptor("r");
			result = openROM(createFileDescriptorPath(fd, romFile), path);
			if (result) {
				// Set only on success, with the descriptor that closeROM closes. A failed open
				// keeps the previously recorded file and closes the new descriptor.
				mRomFile = romFile;
				mRomFD = fd;
			} else {
				fd.close();
			}
		} catch (Exception e) {
		}
		totalFrames = 0;
		return result;
	}

	public static void closeROM(Context context) {
		// The native engine closes the ROM first, while its descriptor is still open, and only
		// then is the kept descriptor closed.
		closeROM();
		if (mRomFD != null) {
			try {
				mRomFD.close();
			} catch (IOException e) {
			}
			mRomFD = null;
		}
		mRomFile = null;
	}

	/**
	 * Returns the raw path of the file recorded by the last successful open, or null before any
	 * open or after closeROM(Context).
	 */
	public final static String getCurROMFullPath() {
		if (mRomFile != null) {
			return mRomFile.getRawPath();
		} else {
			return null;
		}
	}
	
	public static FileEx getCurRomFile() {
		return mRomFile;
	}

	public final static native void clearCheatCode();

	public final static native boolean addCheatCode(String codes);

	public final static native boolean isValidCheatCode(String codes);
	
	public final static native boolean saveState(String fd_path);

	public final static native boolean loadState(String fd_path);

	public static boolean saveState(Context context, FileEx stateFile) {
		boolean result = false;
		try {
			// "wt" opens the state file for writing and truncates it, so a smaller state leaves no
			// old trailing bytes.
			ParcelFileDescriptor fd = stateFile.openFileDescriptor("wt");
			result = saveState(createFileDescriptorPath(fd, stateFile));
			fd.close();
		} catch (Exception e) {
		}
		return result;
	}

	public static boolean loadState(Context context, FileEx stateFile) {
		boolean result = false;
		try {
			ParcelFileDescriptor fd = stateFile.openFileDescriptor("r");
			result = loadState(createFileDescriptorPath(fd, stateFile));
			fd.close();
		} catch (Exception e) {
		}
		return result;
	}

	public final static native void flushSaveRAM();
	
	/* *****************************************************************************
	// Static Initializer
	***************************************************************************** */
	static {
		// A failed loadLibrary is caught so the class still loads; the native methods then work
		// only after loadLib(Context) succeeds.
		try {
			System.loadLibrary(LIBNAME);
			loadLib = true;
		} catch (UnsatisfiedLinkError e) {
			loadLib = false;
		}
		mRomFD = null;
		mRomFile = null;
	}

	public static void loadLib(Context context) {
		if (loadLib) return;
		// Falls back to loading the library by absolute path under the package's data directory;
		// if this throws, loadLib stays false and the error propagates to the caller.
		System.load("/data/data/" + context.getPackageName() + "/lib/libemuengine.so");
		loadLib = true;
	}
	
	public static final boolean isSupportedRomType(int romtype) {
		int supports = getSupportedRomType();
		// True when any bit overlaps, so passing ROM_MASK is true if at least one system is
		// supported.
		return ((supports & romtype) != 0);
	}

	public static final int getSupportedRomTypeCount() {
		int acc = 0;
		int supports = getSupportedRomType();
		// Counts only the four known type bits, ignoring any other bits the native side reports.
		for (int romType : ROM_TYPES) {
			if ((supports & romType) != 0) {
				acc++;
			}
		}
		return acc;
	}
		
	public static final String getTypeName(int theType) {
		// Exact match only: a combined value such as 0x03 returns null.
		for (int i = 0; i < ROM_TYPES.length; i++) {
			int type = ROM_TYPES[i];
			if (theType == type) {
				return TYPE_NAMES[i];
			}
		}
		return null;
	}

	public final static native void setGBCGraphicSettings(boolean colorize, boolean originalColors);
	public final static native void setGBCCustomPalette(boolean ex, int back, int obj1, int obj2, int color4);
	
	public static final int EMU_BITMAP_TYPE_CUR = 0;

	public static final int EMU_BITMAP_TYPE_DEF = 1;

	public static final int EMU_BITMAP_TYPE_MIN = 2;

	public static final int EMU_BITMAP_TYPE_MAX = 3;

	/* *****************************************************************************
	// Utility
	***************************************************************************** */
	private static String createFileDescriptorPath(ParcelFileDescriptor fd, FileEx target) {
		String path = target.getPath();
		// Example: descriptor 57 and path "/sdcard/a.nes" give "FD:57:/sdcard/a.nes"; the number
		// refers to the file only while that descriptor stays open.
		String result = "FD:" + fd.getFd() + ":" + path;
		return result;
	}
	
	public static final int EMU_FRAME_UPDATE_ERROR = -1;

	/**
	 * GRAPHIC 1 and SOUND 2 are separate bits, so 3 carries both. The error codes are negative,
	 * and -1 also passes a mask test for either bit, so a sign test has to come before mask tests.
	 */
	public static final int EMU_FRAME_UPDATE_SOUND = 2;

	public static final int EMU_FRAME_UPDATE_GRAPHIC = 1;

	public static final int EMU_FRAME_LICENSE_ERROR = -100;

	/**
	 * Pad-2 bits are the pad-1 bits shifted left by 12 (A 0x01 becomes 0x1000, X 0x400 becomes
	 * 0x400000), so pad 1 fills bits 0 to 11 and pad 2 bits 12 to 23 of one int.
	 */
	public static final int EMU_PAD2_BUTTON_PRESS_A = 0x1000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_B = 0x2000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_X = 0x400000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_Y = 0x800000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_L = 0x100000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_R = 0x200000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN = 0x20000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT = 0x40000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT = 0x80000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_UP = 0x10000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_START = 0x8000;
	
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT = 0x4000;

	/**
	 * Pad-1 buttons use the low twelve bits, 0x01 through 0x800, one bit per button.
	 */
	public static final int EMU_PAD1_BUTTON_PRESS_A = 0x01;
	
	public static final int EMU_PAD1_BUTTON_PRESS_B = 0x02;
	
	public static final int EMU_PAD1_BUTTON_PRESS_X = 0x400;
	
	public static final int EMU_PAD1_BUTTON_PRESS_Y = 0x800;
	
	public static final int EMU_PAD1_BUTTON_PRESS_L = 0x100;
	
	public static final int EMU_PAD1_BUTTON_PRESS_R = 0x200;
	
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN = 0x20;
	
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT = 0x40;
	
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT = 0x80;
	
	public static final int EMU_PAD1_BUTTON_PRESS_UP = 0x10;
	
	public static final int EMU_PAD1_BUTTON_PRESS_START = 0x08;
	
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT = 0x04;

}
