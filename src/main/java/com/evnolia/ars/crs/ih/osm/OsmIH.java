package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * Insertion handler for OSM server both notifies of new 'cases' and resolution of
 * those cases
 */
public class OsmIH implements Plugin, HttpProvider {

	static {
		// Runs once when the class loads. It registers the factory under this class's fully
		// qualified name while holding the lock on the shared factory map.
		synchronized (PluginManager.pluginFactories) {
			PluginManager.pluginFactories.put("com.evnolia.ars.crs.ih.osm.OsmIH",
					new OsmIHfactory());
		}
	}

	public void insertPlugin() throws ARSException {
		SystemLog.logger.fine("initializing OsmIH");
		// Each call replaces any earlier manager with a new one.
		m_serverManager = new OSMserverManager();
	}

	static class OsmIHfactory extends PluginFactory {
		@Override
		public Plugin create() {
			// Each call returns a fresh instance whose m_serverManager stays null until
			// insertPlugin runs.
			return new OsmIH();
		}
	}

	public void removePlugin() throws ARSException {
		SystemLog.logger.fine("removing OsmIH");
	}

	public Object getInfo(Object data) throws ARSException {
		return null;
	}

	public int getThreadCount() {
		// This plugin reports no threads of its own.
		return 0;
	}

	/**
	 * processHttp
	 * 
	 * @param vars
	 *            Hashtable
	 * @return HttpResponse
	 * @throws Exception
	 */
	public HttpResponse processHttp(Hashtable vars) throws Exception {
		HttpResponse response = null;

		return response;
	}

	/**
	 * setPostStream
	 * 
	 * @param streamIn
	 *            BufferedReader
	 * @throws Exception
	 */
	public void setPostStream(BufferedReader streamIn) throws Exception {
	}

	/**
	 * clean
	 * 
	 * @throws Exception
	 */
	public void clean() throws Exception {
	}

	/**
	 * isConfig
	 * 
	 * @return boolean
	 */
	public boolean isConfig() {
		return false;
	}

	private OSMserverManager m_serverManager;
}
