/*
 * Stand-in for wicketstuff's Shiro integration for Wicket 1.4 (not on Maven Central), written from
 * the callers in 001_sso: only the members they use.
 */
package org.wicketstuff.shiro.wicket.page.store;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.wicket.Page;
import org.apache.wicket.protocol.http.SecondLevelCacheSessionStore.IPageStore;

/**
 * Keeps the pages of each session in memory, at most maxPages per session; the least recently
 * used page goes first.
 */
public class SessionPageStore implements IPageStore {

	private final int maxPages;
	private final Map<String, Map<String, Page>> sessions = new ConcurrentHashMap<String, Map<String, Page>>();

	public SessionPageStore(int maxPages) {
		this.maxPages = maxPages;
	}

	private Map<String, Page> pages(String sessionId) {
		Map<String, Page> pages = sessions.get(sessionId);
		if (pages == null) {
			pages = new LinkedHashMap<String, Page>(16, 0.75f, true);
			sessions.put(sessionId, pages);
		}
		return pages;
	}

	private static String key(String pageMapName, int id) {
		return pageMapName + ":" + id;
	}

	public synchronized void storePage(String sessionId, Page page) {
		Map<String, Page> pages = pages(sessionId);
		pages.put(key(page.getPageMapName(), page.getNumericId()), page);
		for (Iterator<String> it = pages.keySet().iterator(); pages.size() > maxPages;) {
			it.next();
			it.remove();
		}
	}

	public synchronized <T> Page getPage(String sessionId, String pageMapName, int id, int versionNumber,
			int ajaxVersionNumber) {
		Page page = pages(sessionId).get(key(pageMapName, id));
		if (page == null || versionNumber == -1 || versionNumber == page.getCurrentVersionNumber()) {
			return page;
		}
		return page.getVersion(versionNumber);
	}

	public synchronized boolean containsPage(String sessionId, String pageMapName, int pageId, int pageVersion) {
		return pages(sessionId).containsKey(key(pageMapName, pageId));
	}

	public synchronized void pageAccessed(String sessionId, Page page) {
		pages(sessionId).get(key(page.getPageMapName(), page.getNumericId()));
	}

	public synchronized void removePage(String sessionId, String pageMapName, int id) {
		pages(sessionId).remove(key(pageMapName, id));
	}

	public void unbind(String sessionId) {
		sessions.remove(sessionId);
	}

	public void destroy() {
		sessions.clear();
	}
}
