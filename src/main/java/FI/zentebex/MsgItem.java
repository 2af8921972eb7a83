package FI.zentebex;

import FI.zentebex.common.HeaderList;
import FI.zentebex.common.Support;

import java.util.Date;

/**
 * An item of a message list: the header of a message, its message id, its number in the list,
 * and the time and the unique id (IMAP UID, header "-") taken from the header.
 */
public class MsgItem {

    public HeaderList headerList = null;
    public String msgId = null;
    public int index = 0;
    public long time = 0;
    public long uid = 0;

    public MsgItem() {
    }

    /**
     * @param headerList the header of the message, or null.
     * @param msgId the message id; when null, that of the header.
     * @param uniqueId the name the item is kept under; only the message id is used.
     * @param index the number of the message.
     */
    public MsgItem(HeaderList headerList, String msgId, String uniqueId, int index) {
        this.headerList = headerList;
        this.msgId = msgId;
        this.index = index;
        if (headerList == null) return;
        if (msgId == null) this.msgId = headerList.getHeaderValue("message-id");
        String s = headerList.getHeaderValue("date");
        Date date = s != null ? Support.parse(s) : null;
        if (date != null) time = date.getTime();
        if ((s = headerList.getHeaderValue("-")) != null) uid = Long.parseLong(s.trim());
    }

}

// EOF
