package FI.zentebex.xml;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

/**
 * A plain bean of the tests' templates page.html and redirect.html: a name set from the
 * request, an array property, an indexed property, and a redirect target that processRequest
 * answers with a RedirectException; a short size, the loopCount that loops write back, and an
 * indexed property of closeable readers.
 */
public class PageBean {
	String name = "nobody";
	String target = null;
	short size;
	int loopCount;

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

	public StringReader getReader(int i) {
		return i < 2 ? new StringReader("r" + i) : null;
	}

	public short getSize() {
		return size;
	}

	public void setSize(short size) {
		this.size = size;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void processRequest(HttpServletRequest request) throws RedirectException {
		if (target != null) throw new RedirectException(target);
	}
}
