package FI.zentebex.xml;

import javax.servlet.http.HttpServletRequest;

/**
 * A plain bean of the tests' templates page.html and redirect.html: a name set from the
 * request, an array property, an indexed property, and a redirect target that processRequest
 * answers with a RedirectException.
 */
public class PageBean {
	String name = "nobody";
	String target = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getItems() {
		return new String[] { "one", "two" };
	}

	public String getItem(int i) {
		return i < 3 ? "item" + i : null;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void processRequest(HttpServletRequest request) throws RedirectException {
		if (target != null) throw new RedirectException(target);
	}
}
