package FI.zentebex.xml;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs a transformation on its own thread and keeps the exception it ends with, if any.
 */
public class TransformerThread extends Thread {
	Transformer transformer;
	StreamSource source;
	StreamResult result;
	public Exception ex = null;

	public TransformerThread(Transformer transformer, StreamSource source, StreamResult result) {
		this.transformer = transformer;
		this.source = source;
		this.result = result;
	}

	public void run() {
		try {
			transformer.transform(source, result);
		}
		catch (Exception ex) {
			this.ex = ex;
		}
	}
}
