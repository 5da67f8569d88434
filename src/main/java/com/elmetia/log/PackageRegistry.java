/*
 * Decides whether this app turns on KTLog logging by consulting a shared file on external storage.
 * register reads the file, undoes the byte inversion and walks its entries. A matching entry
 * marked loggable switches logging on. An unknown package is appended through saveRegistry, which
 * rewrites the whole file. The file holds an int count followed by that many entries, each a UTF
 * package name, a boolean and a UTF app name, with every byte complemented.
 */
package com.elmetia.log;

import android.content.Context;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The "/elmetia/d" file on external storage lists package names and whether
 * logging is turned on for each of them.
 */
public class PackageRegistry {

	/**
	 * Set only by register; stays false when storage is not mounted or the file cannot be read.
	 */
	private static boolean loggingEnabled;

	/**
	 * Looks up this package in "/elmetia/d" and turns logging on if its entry
	 * is marked loggable; adds the package to the file if no entry matched.
	 *
	 * @param context the context to get the package name from
	 *
	 * */
	public final static void register(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return;
		}
		String path = Environment.getExternalStorageDirectory() + "/elmetia";
		File dir = new File(path);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		String registerFile = path + "/d";
		File file = new File(registerFile);
		String packageName = SysUtils.getPackageName(context);

		// Any failure, such as a truncated file ending before count entries, is printed and
		// ignored, leaving logging off.
		try {
			if (file.exists()) {
				boolean packageItemMatched = false;
				FileInputStream fis = new FileInputStream(file);
				// The whole file is read in one go, with the buffer sized by available().
				int len = fis.available();
				byte[] buf = new byte[len];
				fis.read(buf);
				fis.close();

				buf = flipBits(buf);

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(buf));

				int count = dis.readInt();

				ArrayList<RegistryEntry> data = new ArrayList<PackageRegistry.RegistryEntry>();

				for (int i = 0; i < count; i++) {
					RegistryEntry e = new RegistryEntry();
					data.add(e);
					e.readFrom(dis);
					// Entries after a match are never read, and the early return below leaves the
					// file unchanged.
					if (packageName.equals(e.packageName)) {
						packageItemMatched = true;
						if (e.loggable) {
							loggingEnabled = true;
							KTLog.setLogOn(true);
						}
						break;
					}
				}
				// Without a match every entry has been read, and all of them are written back with
				// this package appended.
				if (packageItemMatched) {
					return;
				}
				// not found
				saveRegistry(context, data);
			} else {
				saveRegistry(context, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final static void saveRegistry(Context context,
			ArrayList<RegistryEntry> data) throws IOException {
		String path = Environment.getExternalStorageDirectory() + "/elmetia";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String registerFile = path + "/d";
		if (data == null) {
			data = new ArrayList<RegistryEntry>();
		}
		// A new entry has loggable false, so logging stays off for this package until its entry in
		// the file is set to true.
		RegistryEntry e = new RegistryEntry();
		e.packageName = SysUtils.getPackageName(context);
		e.appName = SysUtils.getAppName(context);
		data.add(e);
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		int count = data.size();
		out.writeInt(count);

		for (int i = 0; i < count; i++) {
			e = data.get(i);
			e.writeTo(out);
		}

		out.close();

		byte[] buf = bytesOut.toByteArray();
		buf = flipBits(buf);

		FileOutputStream fileOut = new FileOutputStream(registerFile);
		fileOut.write(buf, 0, buf.length);
		fileOut.close();
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * Complements every byte, so 0x00 becomes 0xFF. Applying it twice restores the input, so the
	 * same method serves both reading and writing.
	 */
	private final static byte[] flipBits(byte[] src) {
		// Obscure the original message
		final int len = src.length;
		byte[] dst = new byte[len];
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) ~src[i];
		}
		return dst;
	}

	static class RegistryEntry {
		String packageName;
		boolean loggable;
		String appName;

		/**
		 * Fields are read in the same order that writeTo writes them.
		 */
		void readFrom(DataInputStream in) throws IOException {
			packageName = in.readUTF();
			loggable = in.readBoolean();
			appName = in.readUTF();
		}

		void writeTo(DataOutputStream out) throws UnsupportedEncodingException,
				IOException {
			out.writeUTF(packageName);
			out.writeBoolean(loggable);
			out.writeUTF(appName);
		}

	}
}
