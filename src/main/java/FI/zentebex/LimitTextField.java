package FI.zentebex;

import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/** <tt>TextField</tt> with simpleminded limitation on number of columns that can be entered.
*/
public class LimitTextField extends TextField implements TextListener {

    static final long serialVersionUID = 0;

	String old = null;

	/** Constructs new <tt>LimitTextField</tt>.
	    @param cols		number of columns, also the maximum length of the text
	*/
	public LimitTextField(int cols) {
		super(cols);
		addTextListener(this);
	}

	/** Remembers the text while it is not longer than <tt>getColumns()</tt>,
	    otherwise restores the remembered text.
	*/
	public void textValueChanged(TextEvent e) {
		// Text no longer than the column count is accepted and remembered. Longer text is replaced
		// by the last accepted text, with the caret kept where it was. Before anything has been
		// accepted, overlong text stays.
		if (getText().length() <= getColumns())
			old = getText();
		else if (old == null)
			return;
		else {
			int c = getCaretPosition();
			setText(old);
			setCaretPosition(c);
		}
	}
}
