package com.lanviza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the running processes from /proc.
 */
public class ProcessUtils {

	private static final File PROC = new File("/proc");

	/**
	 * The ids of all running processes but this one.
	 */
	public static List<String> getProcessIds() {
		List<String> ids = new ArrayList<>();
		String self = ownId();
		String[] names = PROC.list();
		if (names != null) {
			for (String name : names) {
				// Only numeric names are processes. /proc also holds entries such as "self" and
				// "cpuinfo".
				if (name.matches("\\d+") && !name.equals(self)) {
					ids.add(name);
				}
			}
		}
		return ids;
	}

	/**
	 * True when the real uid on the Uid line of the process's status file is the given one.
	 */
	public static boolean isProcessOwnedBy(int pid, int uid) {
		String value = statusField(String.valueOf(pid), "Uid:");
		// The Uid line holds four ids (real, effective, saved, filesystem), for example "10123
		// 10123 10123 10123". Only the first is compared.
		return value != null && value.split("\\s+")[0].equals(String.valueOf(uid));
	}

	/**
	 * The ids of the processes whose parent is the given one, comma-separated, or null for none.
	 */
	public static String getChildProcessIds(int pid) {
		List<String> children = new ArrayList<>();
		for (String id : getProcessIds()) {
			if (String.valueOf(pid).equals(statusField(id, "PPid:"))) {
				children.add(id);
			}
		}
		// For example "12,15". Never an empty string.
		return children.isEmpty() ? null : String.join(",", children);
	}

	private static String ownId() {
		try {
			// /proc/self links to this process's directory, whose name is the pid. On failure
			// nothing is excluded.
			return new File(PROC, "self").getCanonicalFile().getName();
		} catch (IOException e) {
			return null;
		}
	}

	private static String statusField(String pid, String field) {
		try {
			// The status file is read again on every call. A process that ends in the meantime
			// gives null.
			for (String line : Files.readAllLines(new File(PROC, pid + "/status").toPath())) {
				if (line.startsWith(field)) {
					return line.substring(field.length()).trim();
				}
			}
		} catch (IOException | RuntimeException e) {
			// the process has ended, or its status can't be read
		}
		return null;
	}
}
