package com.e1c.core.net;

import com.e1c.meta.Stateless;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@Stateless
public final class CheckPort {

	private CheckPort() {
	}

	/**
	 * True when a server socket can be bound to the port on all addresses, with address reuse as
	 * the HTTP server binds it; false for a port out of 0..65535.
	 */
	public static boolean available(int port) {
		if (port < 0 || port > 0xFFFF) {
			return false;
		}
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
