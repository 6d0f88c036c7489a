package brinodex.webapp.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a web application descriptor (web.xml).
 */
public class WebAppUtils {

	public static boolean descriptorExists(String descriptor) {
		// False both for a missing path and for a directory.
		return new File(descriptor).isFile();
	}

	/**
	 * @return the name of the descriptor's filter whose class is filterClass, or null
	 */
	public static String getApplicationName(String descriptor, String filterClass) throws Exception {
		NodeList filters = parse(descriptor).getElementsByTagName("filter");
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			// filterClass.equals, so a filter without filter-class (null) never matches. The first
			// match in document order wins.
			if (filterClass.equals(text(filter, "filter-class"))) {
				return text(filter, "filter-name");
			}
		}
		return null;
	}

	/**
	 * Reads the beans of the Spring context that the descriptor names (contextConfigLocation). A bean
	 * is made only when it is asked for, so the web application's own context, made from the same
	 * definitions when it starts, stays the one set of beans.
	 */
	public static BeanFactory getApplicationContext(String descriptor) throws Exception {
		String location = null;
		NodeList params = parse(descriptor).getElementsByTagName("context-param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			// A later contextConfigLocation overrides an earlier one, and with none, location
			// stays null.
			if ("contextConfigLocation".equals(text(param, "param-name"))) {
				location = text(param, "param-value");
			}
		}
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions(location);
		return beanFactory;
	}

	private static Document parse(String descriptor) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descriptor));
	}

	private static String text(Element parent, String tagName) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		// getElementsByTagName searches all descendants, so a nested element of that name counts
		// too. The first in document order is taken, trimmed.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
