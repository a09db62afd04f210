package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.ARSException;

import java.io.BufferedReader;

/**
 * class which allows an HTTP client to block while waiting for the server to
 * respond.
 */

public class NetWaiter {
	public void response(BufferedReader br) throws ARSException {
		synchronized (this) {
			tellClient(br);
		}
	}

	/**
	 * Blocks for up to m_maxTime (four minutes) waiting for response(). Returns null if none
	 * arrived, otherwise the reader that was passed in.
	 */
	public synchronized BufferedReader await() {
		m_done = false;
		m_finished = false;
		try {
			wait(m_maxTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			if (!m_finished) return null;
			m_done = true;
		}
		return m_br;
	}

	private void tellClient(BufferedReader br) {
		m_br = br;
		// A reader delivered while no await() is pending is stored but does not mark completion.
		if (!m_done) {
			m_finished = true;
			notify();
		}
	}

	private boolean m_finished = false;
	private boolean m_done = true;
	private final static int m_maxTime = 240000;// 240000 milliseconds = 4 minutes
	private BufferedReader m_br = null;
}
