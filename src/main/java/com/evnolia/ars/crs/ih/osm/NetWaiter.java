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
	 * Blocks for up to m_maxTime (four minutes) waiting for response(), unless one came already.
	 * Returns null if none arrived, otherwise the reader that was passed in.
	 */
	public synchronized BufferedReader await() {
		m_done = false;
		try {
			if (!m_finished) wait(m_maxTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			if (!m_finished) return null;
			m_done = true;
			m_finished = false;
		}
		return m_br;
	}

	private void tellClient(BufferedReader br) {
		m_br = br;
		// A reader delivered after an await() has taken one is stored but does not mark completion.
		if (!m_done) {
			m_finished = true;
			notify();
		}
	}

	private boolean m_finished = false;
	private boolean m_done = false;
	private final static int m_maxTime = 240000;// 240000 milliseconds = 4 minutes
	private BufferedReader m_br = null;
}
