/*
 * Reads the device's network state: whether the active connection is Wi-Fi, and the MAC of the
 * interface holding the first non-loopback IPv4 address found. Both methods are static and keep no
 * state.
 */
package yusi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkHelper {

	/**
	 * True when the active network is Wi-Fi.
	 */
	public static boolean checkWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as not Wi-Fi.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The MAC of the network interface that holds this device's IP address, as xx:xx:xx:xx:xx:xx;
	 * null when there is none.
	 */
	public static String getLocalMacAddressFromIp() {
		try {
			InetAddress ip = getLocalIpAddress();
			// Finds the interface that owns the address; with no address or no such interface, the
			// result is null.
			NetworkInterface ni = ip == null ? null : NetworkInterface.getByInetAddress(ip);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// Each byte becomes two lowercase hex digits; a byte of -1 prints as ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static InetAddress getLocalIpAddress() throws Exception {
		// The first match wins, in the order the system lists interfaces and their addresses; IPv6
		// addresses are passed over.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address;
				}
			}
		}
		return null;
	}
}
