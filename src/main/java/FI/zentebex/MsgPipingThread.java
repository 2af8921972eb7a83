/*
 * Runs one queued piece of mail work on its own thread, chosen by the action field. LIST writes an
 * HTML page of cached message headers, with paging links. MOVE reads a posted form from source and
 * moves or destroys the checked messages. SEND stores a decoded message as an archive file and
 * notifies each recipient group, which is built by to() and grouped by host. Any other action
 * decodes a single entity. Afterwards out is closed; on failure, readers waiting on in are woken
 * and a partial entity is removed; the lock is released in every case.
 */
package FI.zentebex;

import FI.zentebex.common.EntityArchive;
import FI.zentebex.common.EntityCache;
import FI.zentebex.common.EntityMemory;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.OwnLock;
import FI.zentebex.common.Support;
import FI.zentebex.common.URLDecoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Most flags and the action value are not assigned in this class; run reads them as they stand
 * when the thread starts.
 */
class MsgPipingThread extends CacheFillingThread
{
	/**
	 * A parser that groups SMTP recipients by host address into
	 * comma-separated lists of user names.
	 */
	class ParserClient extends OwnSmtpClient
	{
		protected void toCanonical(String text) throws IOException
		{
			int i = text.indexOf('@');

			if (i == -1)
			{
				throw new IOException("Invalid recipient " + text);
			}

			String username = text.substring(0, i).trim();
			InetAddress address = InetAddress.getByName(text.substring(i + 1).trim());

			// Addresses that resolve to the same InetAddress share one entry, even when written
			// with different host names.
			StringBuffer usernames = recipients.get(address);

			if (usernames == null)
			{
				recipients.put(address, usernames = new StringBuffer());
			}

			// The comma goes only between names, so a one-user group has no separator.
			if (usernames.length() > 0)
			{
				usernames.append(',');
			}

			usernames.append(username);
		}
	}

	/**
	 * Action codes for run; any other value, including the default 0, falls to the single-entity
	 * decode.
	 */
	final byte LIST = 1, MOVE = 2, SEND = 3;

	HeaderList headerList;
	HeaderList headerFields;

	/**
	 * Keyed by message unique ID; MOVE skips form entries whose ID is not a key here.
	 */
	Map<String,MsgItem> msgs;
	EntityMemory entity = null;
	OutputStream entityOut = null;
	OwnLock lock = null;
	OwnNetworkClient networkClient = null;

	String authorization = null, cachePath = null, categories = null, category = null, from = null;
	String host = null, path = null, query = null, replyTo = null;
	String sendHostEncoded = null, signEncoded = null, target = null, uniqueID = null;

	/**
	 * LIST walks this from the highest index down, treating higher indexes as newer.
	 */
	Vector<MsgItem> msgVec;

	boolean auto = false, contents = false, delete = false, forward = false;
	boolean header = false, mobile = false, plain = false, remove = false;
	boolean secureSend = false, servlet = false;

	/**
	 * number is the page size, with 0 meaning no limit and no paging links; offset is how many
	 * entries to skip from the newest end.
	 */
	int number = 0, offset = 0;

	byte action = 0;

	/**
	 * Cut-off in milliseconds since the epoch; 0 disables the age check in LIST.
	 */
	long time;

	/**
	 * Filled by ParserClient.toCanonical and emptied by SEND as groups are delivered.
	 */
	Map<InetAddress, StringBuffer> recipients = new HashMap<InetAddress, StringBuffer>();

	/**
	 * The ParserClient is an inner instance, so its toCanonical override writes into this thread's
	 * recipients map.
	 */
	public void to(String to) throws IOException
	{
		new ParserClient().to(to);
	}

	/**
	 * Canonical paths resolve "." and ".." and links before comparing. The appended separator
	 * stops "/c/nx" from passing as inside "/c/n". The length check excludes the base itself, so a
	 * name like ".." or "." gives false.
	 */
	private static boolean isWithin(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}

		return filePath.startsWith(basePath) && filePath.length() > basePath.length();
	}

	/**
	 * Each thread gets its own clone of the network client rather than sharing the connection's
	 * instance.
	 */
	MsgPipingThread(OwnMsgURLConnection uc)
	{
		super(uc);

		this.cachePath = uc.cachePath;
		this.host = uc.host;

		if (uc.networkClient != null)
		{
			this.networkClient = (OwnNetworkClient) uc.networkClient.clone();
		}

		this.query = uc.query;
	}

	public void run()
	{
		OutputStream html;

		try
		{
			switch (this.action)
			{
			case LIST:
			{
				// The servlet path table is passed only when a sender is known.
				html = Support.getHtmlOutputStream(this.out, this.from != null ?
					this.uc.servletPathTable : null, this.uc.charsetName);

				// Resolve the address and name of the user.

				String fromName[] = new String[2];
				String otherData[] = new String[4];

				// getAddress also fills fromName; its first slot becomes the user address that
				// each message's sender is compared with below.
				String fromAddress = this.from != null ?
					OwnURLConnection.getAddress(fromName, this.from, this.host)[0] : null;
				String userAddress = fromName[0];

				// Host plus an explicit port, for example "mx:8080", URL-encoded for use in query
				// strings.
				String hostEncoded = URLEncoder.encode(this.host + (this.uc.getURL().getPort() != -1 ? ":" + this.uc.getURL().getPort() : ""), this.uc.charsetName);
				String fromEncoded = this.from != null ?
					URLEncoder.encode(this.from, this.uc.charsetName) : "";
				String replyToEncoded = this.replyTo != null ?
					URLEncoder.encode(this.replyTo, this.uc.charsetName) : null;

				writeBytes("<html><head>\n");
				writeBytes("<style type=\"text/css\">\n");
				writeBytes("span.listcolumn0 { width: 15em; clear: left; float: left }\n");
				writeBytes("span.listcolumn { width: 15em; float: left }\n");
				writeBytes("</style>\n");
				writeBytes("<title>" + (this.category != null ? this.category : this.host) +
					"</title></head><body>\n");
				writeBytes("<base target=\"message\">\n");
				writeBytes("<h1>" + MessageFormat.format(
					OwnURLConnection.messages.getString("messagesInHostForUser"),
					this.host, this.uc.username) + "</h1>\n");

				if (!this.contents)
				{
					if (this.servlet && !this.mobile)
					{
						// Searching for '/' from length-2 skips a trailing slash, so
						// "/mail/inbox/" links to "/mail/".
						writeBytes("<a href=\"" + this.path.substring(0,
							this.path.lastIndexOf('/', this.path.length() - 2) + 1) +
							(this.query != null ? "?" + Support.htmlString(this.query) + "&" : "?") +
							"new=\" target=_top>" + OwnURLConnection.messages.getString("main") +
							"</a><br>\n");
					}

					if (!msgVec.isEmpty())
					{
						if (this.mobile)
						{
							// Mobile pages get a drop-down menu of messages instead of rows.
							writeBytes("<form action=\"" + this.path + "\" method=get>\n");
							writeBytes("<select name=item>\n");
						}
						else
						{
							if (this.servlet)
							{
								writeBytes("<a href=\"" + this.path +
									(this.query != null ? "?" + Support.htmlString(this.query) + "&" : "?") +
									"contents=\" target=_top>" +
									OwnURLConnection.messages.getString("getAllContents") +
									"</a><br>\n");
							}

							// Form for moving or destroying the checked messages.

							writeBytes("<form action=\"" + this.path + "move?host=" + hostEncoded + "\" method=post name=messages>\n");
							// MOVE expects the fields in this order: from, then category, then one
							// name= entry per checked box. The hidden field and the select come
							// first for that reason.
							writeBytes("<input name=from type=hidden value=\"" +
								Support.htmlString(userAddress) + "\">\n");
							writeBytes("<select name=category>\n");
							// Choosing this value makes MOVE delete instead of move.
							writeBytes("<option value=\"destruction\">" +
								OwnURLConnection.messages.getString("destruction") + "\n");

							if (this.categories != null)
							{
								// Categories are a comma-separated list; each name is trimmed into
								// one option.
								StringTokenizer tokenizer = new StringTokenizer(this.categories, ",");

								while (tokenizer.hasMoreElements())
								{
									writeBytes("<option>" + ((String) tokenizer.nextElement()).trim() + "\n");
								}
							}

							writeBytes("</select><br>\n");
							writeBytes("<input type=submit value=\"" +
								OwnURLConnection.messages.getString("moveCheckedMessages") +
								"\"><p>\n");
							writeBytes("<script language=\"Javascript\">\n");
							writeBytes("function setMessages(checked) {\n");
							writeBytes("for (var i = 0; i < document.messages.elements.length; i++) {\n");
							writeBytes("document.messages.elements[i].checked = checked; } }\n");
							writeBytes("</script>\n");
							writeBytes("<br>\n");
							writeBytes("<a href=\"#\" onclick=\"setMessages(true);\" target=\"_self\">" +
								OwnURLConnection.messages.getString("selectAllMessages") +
								"</a><br>\n");
							writeBytes("<a href=\"#\" onclick=\"setMessages(false);\" target=\"_self\">" +
								OwnURLConnection.messages.getString("clearAllMessages") +
								"</a><p>\n");
							writeBytes("<hr>\n");
						}
					}
				}

				// Decides which side of the sender test is listed: the user's own messages or
				// everyone else's.
				boolean sentMail = this.category != null && this.category.equalsIgnoreCase("sent mail");

				// shown keeps the page count while count is reused by the second pass; next is the
				// offset for the older page.
				int shown = 0, indexSum = 0, next = 0, count = 0;

				// The first pass goes downwards from the offset and outputs the
				// messages, the second one goes upwards from the offset and only
				// counts the newer messages for the previous page link.

				boolean newer = false;

				int size = msgVec.size();
				// For example, size 10 and offset 3 start the walk at index 6.
				int first = size - this.offset - 1;

				this.uc.index0 = first;

				Date date;
				String value;

				// The downward pass ends below index 0 and the upward pass at size.
				while (newer ? this.uc.index0 < size : this.uc.index0 >= 0)
				{
					HeaderList list = new HeaderList();
					MsgItem item = msgVec.elementAt(this.uc.index0);

					// Get the header of an entity from the cache.

					HeaderList itemHeader = this.uc.getHeader(this.networkClient, item);

					// "break process" skips only this item and still steps the index; a plain
					// break leaves the whole loop.
					process:
					{
						// Items with no cached header are skipped. Items whose header lookup fails
						// are also skipped, except in forward mode.
						if (itemHeader == null ||
							!this.uc.getHeader(null, itemHeader, list, false) && !this.forward)
						{
							break process;
						}

						// uniqueID is reset for every item; its encoded form names the cache path
						// and the links.
						String encodedID = Support.encode(this.uniqueID = item.msgId, null);

						// Get the date from the header.

						if ((value = itemHeader.getHeaderValue("date")) != null)
						{
							date = this.uc.parse(value);
						}
						else
						{
							date = null;
						}

						// If the entity is older than the least accepted one,
						// stop outputting.

						if (date != null && this.time != 0 && date.getTime() < this.time)
						{
							// Reaching a message older than the cut-off ends the listing entirely,
							// not just this item.
							break;
						}

						// Get the addresses from the header.

						String to = OwnURLConnection.getAddress(itemHeader, fromName, this.host);

						// Messages from the user are listed only in sent mail,
						// others only outside of it.

						if (!(fromName[0] != null && userAddress != null &&
							fromName[0].equalsIgnoreCase(userAddress) ? sentMail : !sentMail))
						{
							// When the sender matches the user, the item is listed only in sent
							// mail; any other sender is listed only outside it.
							break process;
						}

						// A message with an x-category header must match the category, ignoring
						// case. One without it belongs only to sent mail or to the empty category.
						if (this.category != null &&
							!((value = itemHeader.getHeaderValue("x-category")) != null ?
							this.category.equalsIgnoreCase(value) : sentMail || this.category.equals("")))
						{
							break process;
						}

						if (!newer)
						{
							// The start and end markers bracket each item's output for whatever
							// reads this page.
							writeBytes("<!--start-->");
						}

						if (this.contents)
						{
							// Get the contents of the entity.

							try
							{
								// Stored in the inherited source field, which the non-jar branch
								// below reads through.
								source = this.uc.getEntity(this.networkClient, item);
							}
							catch (IOException e)
							{
								this.uc.log(getClass().getName(), e);

								break process;
							}

							// Output the contents of the entity.

							if (!newer)
							{
								if (this.header)
								{
									Support.writeHeader(this.out, html, itemHeader,
										this.uc.charsetName, true);
								}

								// Jar entities are shown from their stored parts,
								// others read through a feeder input stream.

								if (this.networkClient instanceof OwnJarClient)
								{
									// Jar-backed entities are decoded from their stored parts
									// under the cache path rather than from source.
									this.uc.decodeArchive(this.cachePath + encodedID, this.out, html,
										item.index + "/" + encodedID + "/", true);
								}
								else
								{
									Support.decodeBody(new FeederInputStream(
										this.uc, source, this.networkClient),
										this.out, html, itemHeader, list,
										this.uc.decoder, this.uc.charsetName,
										item.index + "/" + encodedID + "/" + (this.query != null ? "?" + this.query : ""),
										new EntityCache(this.cachePath + encodedID),
										true, true, false, null);
								}

								html.write('\n');
								html.flush();
							}
						}
						else if (!this.mobile && !newer)
						{
							// Output a row containing a mail list item.

							OwnURLConnection.getOthers(
								itemHeader, fromAddress, fromName[0],
								this.host, otherData);

							int priority = 0, unread = 0;
							// The link carries everything a reply or forward form needs: host,
							// from, reply-to, sender, subject, extra recipients and the sending
							// options.
							String entityPath = this.path + item.index + "/" + encodedID +
								"/?host=" + hostEncoded +
								"&from=" + fromEncoded +
								(replyToEncoded != null ? "&replyTo=" + replyToEncoded : "") +
								(to != null ? "&to=" + URLEncoder.encode(to, this.uc.charsetName) : "") +
								"&subject=" + (this.uc.subject != null ? URLEncoder.encode(
								this.uc.subject, this.uc.charsetName) : "") +
								(otherData[0] != null ? "&alsoto=" + URLEncoder.encode(
								otherData[0], this.uc.charsetName) : "") +
								(otherData[1] != null ? "&alsocc=" + URLEncoder.encode(
								otherData[1], this.uc.charsetName) : "") +
								(this.sendHostEncoded != null ? "&sendHost=" + this.sendHostEncoded : "") +
								(this.signEncoded != null ? "&sign=" + this.signEncoded : "") +
								(this.auto ? "&auto=" : "") +
								(this.header ? "&header=" : "") +
								(this.secureSend ? "&secureSend=" : "");

							value = itemHeader.getHeaderValue("x-priority");

							writeBytes("<span class=\"listcolumn0\">");

							// Show high priority in bold and low priority in italics.

							if (value != null)
							{
								// Compared as strings against "3": "1" gives a negative result and
								// bold, "5" a positive one and italics, and "3" no marking.
								priority = Support.uncommentString(value).compareTo("3");

								if (priority < 0)
								{
									writeBytes("<b>");
								}
								else if (priority > 0)
								{
									writeBytes("<i>");
								}
							}

							// Underline unread messages.

							if (itemHeader.getHeaderValue("x-unread") != null)
							{
								unread = 1;

								writeBytes("<u>");
							}

							// The checkbox name is the unique ID, which MOVE reads back and looks
							// up in msgs.
							writeBytes("<input name=\"" +
								Support.htmlString(this.uniqueID) +
								"\" type=checkbox value=\"\"> ");

							OwnURLConnection.writeLine(this.out, date, ((value =
								itemHeader.getHeaderValue("content-type")) != null &&
								value.startsWith("multipart/")), itemHeader.getHeaderValue("content-length"),
								entityPath + (this.delete ? "&delete=" : "") + (this.forward ? "&forward=" : "") +
								(this.remove ? "&remove=" : ""), this.target, this.uc.subject != null ?
								Support.htmlString(this.uc.subject) : "(Untitled)", this.uc.charsetName, this.mobile);

							// Output the sender, giving first priority to the name.

							writeBytes("<span class=\"listcolumn0\">" + (this.servlet &&
								to != null ? "<a href=\"" + (this.from != null ?
								entityPath + "&form=\" target=composition>" : "mailto:" + Support.htmlString(to) + "\">") +
								Support.htmlString(fromName[1] != null ? fromName[1] : to) + "</a>" :
								(fromName[1] != null ? Support.htmlString(fromName[1]) : "(Unknown)")));

							// Output the organization header, too.

							String organization;

							if ((value = itemHeader.getHeaderValue("organization")) != null &&
								!(organization = value.trim()).equals(""))
							{
								Support.writeBytes(html, ", " + Support.decodeWords(
									organization) + '\0', this.uc.charsetName);
							}

							writeBytes("</span>");

							// Joins the two extra-recipient fields as "to/cc", with either side
							// possibly empty.
							String also = (otherData[2] != null ? otherData[2] : "") +
								(otherData[3] != null ? "/" + otherData[3] : "");

							// Form a link to the "also to" data, too.

							if (!also.equals(""))
							{
								writeBytes(this.servlet ? "<a href=\"" + (this.from != null ?
									entityPath + "&form=&also=\" target=composition>" :
									"mailto:" + Support.htmlString(to) + "\">") + Support.htmlString(also) + "</a>" : Support.htmlString(also));
							}

							// Close the priority and unread markings.

							if (unread != 0)
							{
								writeBytes("</u>");
							}

							if (priority < 0)
							{
								writeBytes("</b>");
							}
							else if (priority > 0)
							{
								writeBytes("</i>");
							}

							writeBytes("<br>\n<hr>\n");
						}
						else if (!newer)
						{
							// Output a menu item containing a mail list item.

							String subject;

							if (this.uc.subject != null)
							{
								// The escaped subject is written back into uc.subject, so the
								// option text below uses the escaped form.
								this.uc.subject = subject = Support.htmlString(this.uc.subject);
							}
							else
							{
								subject = "(Untitled)";
							}

							writeBytes("<option value=\"" + subject + "-" +
								Support.htmlString(this.uniqueID) + "\">" + (fromName[1] != null ?
								Support.htmlString(fromName[1]) : (fromName[0] != null ?
								Support.htmlString(fromName[0]) + " " : "")) + (this.uc.subject != null ?
								this.uc.subject : ""));
						}

						if (!newer)
						{
							writeBytes("\n<!--end-->");
						}

						// When the maximum or the first message is reached, start
						// counting the newer messages, or stop if already doing so.

						++count;

						// Example: size 10, offset 0, number 4. Indexes 9 to 6 are shown, so shown
						// is 4 and next is 10-6=4. The walk restarts at 9 and moves upwards. A
						// page that reaches index 0 sets next to 0.
						if (this.number != 0 && (count >= this.number || this.uc.index0 == 0))
						{
							if (newer)
							{
								// In the upward pass this break leaves index0 on the newest
								// counted message, which the previous link uses.
								break;
							}

							shown = count;
							next = this.uc.index0 > 0 ? size - this.uc.index0 : 0;
							this.uc.index0 = first;
							count = 0;
							newer = true;
						}
					}

					// Post-increment and post-decrement step the cursor after its current value is
					// added.
					indexSum += newer ? this.uc.index0++ : this.uc.index0--;
				}

				writeBytes("<!--footer-->");

				// If in servlet mode, add self references for previous and next pages.

				if (this.servlet && this.number != 0)
				{
					// Example: size 10, offset 4, number 2. The upward pass stops at index 7, so
					// previous is 10-7-1=2, which starts the newer page at index 7.
					int previous = Math.max(size - this.uc.index0 - 1, 0);

					int index, start;

					// A query without an offset takes one at its start.

					if (query == null || !query.startsWith("offset=") && query.indexOf("&offset=") == -1)
					{
						query = "offset=" + (query != null ? "&" + query : "");
					}

					// index ends just after "offset=" and start at the following '&' or the end;
					// the new number replaces what lies between them.
					if ((index = query.indexOf("&offset=")) == -1)
					{
						index = "offset=".length();
					}
					else
					{
						index += "&offset=".length();
					}

					if ((start = query.indexOf('&', index)) == -1)
					{
						start = query.length();
					}

					// A previous link appears only if the upward pass found at least one newer
					// message that passed the filters.
					if (newer && count > 0)
					{
						writeBytes("<a href=\"" + this.path + (this.query != null ?
							"?" + Support.htmlString(this.query.substring(0, index) + previous + this.query.substring(start))
							: "?offset=" + previous) + "\" target=\"_self\">" +
							OwnURLConnection.messages.getString("previous") + "</a><br>\n");
					}

					if (next > 0)
					{
						writeBytes("<a href=\"" + this.path + (this.query != null ?
							"?" + Support.htmlString(this.query.substring(0, index) + next + this.query.substring(start))
							: "?offset=" + next) + "\" target=\"_self\">" +
							OwnURLConnection.messages.getString("next") + "</a><br>\n");
					}

					// With paging, the counter reports the messages on this page, not those
					// counted upward.
					count = newer ? shown : count;
				}

				// Finish with a message counter.

				if (!this.contents && !msgVec.isEmpty())
				{
					if (this.mobile)
					{
						writeBytes("</select>");
					}

					writeBytes("</form>");
				}

				writeBytes(MessageFormat.format(OwnURLConnection.messages.getString("numberMessages"), new Long(count)));
				writeBytes("</body></html>");

				break;
			}
			case MOVE:
			{
				// After each decodeBuffer call the code checks decoder.c for '=' or '&'. The body
				// must therefore read from=…&category=… followed by &ID= pairs, in the form the
				// LIST page builds.
				URLDecoder decoder = new URLDecoder(true);

				// Parse the sender and category fields.

				String fromAddress = null;

				if (!new String(decoder.decodeBuffer(
					source)).equalsIgnoreCase("from") ||
					decoder.c != '=')
				{
					throw new IOException("Invalid form contents");
				}

				fromAddress = new String(decoder.decodeBuffer(source));

				if (decoder.c != '&' ||
					!new String(decoder.decodeBuffer(
					source)).equalsIgnoreCase("category") ||
					decoder.c != '=')
				{
					throw new IOException("Invalid form contents");
				}

				this.category = new String(decoder.decodeBuffer(source));
				// The "destruction" option deletes; any other name is a target category.
				this.remove = this.category.equalsIgnoreCase("destruction");

				// Process the message items, open the category.

				Object categoryObject = null;

				try
				{
					categoryObject = ((OwnMsgURLConnection) uc).openCategoryObject(
						this.category, fromAddress);

					// IDs are decoded as UTF-8 and then with Support.decode. A name not followed
					// by '=' ends the loop.
					while (decoder.c == '&')
					{
						this.uniqueID = Support.decode(
							new String(decoder.decodeBuffer(source), "UTF-8"));

						if (decoder.c != '=')
						{
							break;
						}

						// The value is still consumed so that decoder.c moves to the next '&'.
						if (!msgs.containsKey(this.uniqueID))
						{
							decoder.decodeBuffer(source);

							continue;
						}

						// delete and move receive this thread, so they see the current uniqueID,
						// category and remove values.
						if (this.remove)
						{
							((OwnMsgURLConnection) uc).delete(this);
						}
						else
						{
							((OwnMsgURLConnection) uc).move(this, categoryObject);
						}

						decoder.decodeBuffer(source);
					}
				}

				// Close the category.

				finally
				{
					((OwnMsgURLConnection) uc).closeCategoryObject(categoryObject);
				}

				break;
			}
			case SEND:
			{
				// Decode the archive.

				OwnFile notify = new OwnFile(((OwnMsgURLConnection) uc).getCacheRoot().replace('/',
					File.separatorChar)), file;

				if (!notify.exists())
				{
					notify.mkdirs();
				}

				file = ((OwnMsgURLConnection) uc).makeUniqueFile(notify);

				// The posted body is decoded into this archive, which must be closed before anyone
				// is notified of it.
				EntityArchive archive = new EntityArchive(file.getPath(), headerList);

				Support.decodeBody(
					source, null, null, headerList, headerFields,
					this.uc.decoder, this.uc.charsetName, this.path,
					archive, false, false, false, null);

				archive.close();

				// Start sending recipient groups.

				InetAddress address;
				// Counts reference files written for local users; this count goes into the ".ref"
				// file.
				int success = 0;

				InetAddress localHost = InetAddress.getLocalHost(),
					loop = InetAddress.getByName("127.0.0.1");

				String hostAddress = localHost.getHostAddress();

				OwnMsgURLConnection theUC;

				// Try to notify the groups up to three times.

				Iterator iterator;
				Map.Entry entry;

				StringTokenizer tokenizer;

				// Delivered groups are removed from recipients, so the second and third rounds
				// retry only the groups still pending.
				for (int i = 1; i <= 3; ++i)
				{
					for (iterator = recipients.entrySet().iterator(); iterator.hasNext(); )
					{
						entry = (Map.Entry) iterator.next();

						address = (InetAddress) entry.getKey();

						// Handle own and loopback messages internally.

						if (address.equals(localHost) ||
							address.equals(loop))
						{
							// Each user name becomes a directory under notify, holding a file
							// named like the archive whose content is the archive name written
							// with writeUTF.
							for (tokenizer = new StringTokenizer(
								((StringBuffer) entry.getValue()).toString(), ",");
								tokenizer.hasMoreTokens(); )
							{
								OwnFile fileDir = new OwnFile(notify,
									tokenizer.nextToken());

								// Names that resolve outside notify, such as "..", get no
								// reference file and are not counted.
								if (!isWithin(notify, fileDir))
								{
									continue;
								}

								if (!fileDir.exists())
								{
									fileDir.mkdirs();
								}

								OwnFile reference = new OwnFile(fileDir, file.getName());

								DataOutputStream dataOut = null;

								try
								{
									dataOut = new DataOutputStream(new FileOutputStream(reference));
									dataOut.writeUTF(file.getName());
								}
								finally
								{
									if (dataOut != null)
									{
										dataOut.close();
									}
								}

								++success;
							}

							// Local groups are removed after one round, whether or not any
							// reference file was written.
							iterator.remove();

							continue;
						}

						theUC = new OwnMsgURLConnection(new URL(
							"msg", address.getHostAddress(),
							"/" + ((StringBuffer) entry.getValue()).toString()));

						if (OwnMsgURLConnection.verbose)
						{
							theUC.log("Notifying of " + file +
								" to " + theUC);
						}

						theUC.setRequestProperty(
							"X-Msg-Jar", file.getName());

						theUC.setRequestProperty(
							"X-Msg-Host", hostAddress);

						try
						{
							theUC.getInputStream();

							// Only 204 No Content counts as delivered; any other code or an
							// IOException leaves the group for the next round.
							if (theUC.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
							{
								iterator.remove();
							}
						}
						catch (IOException e)
						{
							// Pick up the next recipient group at once.
						}
					}

					if (recipients.isEmpty())
					{
						break;
					}
				}

				// Store the number of local references to the archive.

				if (success > 0)
				{
					// The sibling "name.ref" file stores the number of local references as one
					// int.
					file = new OwnFile(file.getPath() + ".ref");

					DataOutputStream dataOut = null;

					try
					{
						dataOut = new DataOutputStream(new FileOutputStream(file));
						dataOut.writeInt(success);
					}
					finally
					{
						if (dataOut != null)
						{
							dataOut.close();
						}
					}
				}

				break;
			}
			default:
			{
				// The cache path is the cache directory plus the encoded unique ID; self links are
				// built only in servlet mode.
				this.uc.decode(source, this.out,
					this.networkClient, headerList, headerFields,
					this.uc.decoder, this.cachePath + Support.encode(
					this.uniqueID, null), this.servlet ? this.path +
					"?" + this.query : null, this.path, this.header &&
					!this.plain, true, this.from != null, !this.plain);
			}
			}

			// The entity is marked read-only only after the action finished without an exception.
			if (out != null)
			{
				out.close();
			}

			if (entity != null)
			{
				entity.setReadOnly();
			}
		}
		catch (Exception e)
		{
			// Closing in and calling notifyAll under its monitor wakes readers that are waiting on
			// it for more data.
			try
			{
				if (this.in != null)
				{
					synchronized (this.in)
					{
						this.in.close();
						this.in.notifyAll();
					}
				}
			} catch (IOException ignored) {}
			finally
			{
				try
				{
					// Remove any partially written entity.
					if (this.entity != null)
					{
						// entityOut is closed before the entity is deleted.
						this.entityOut.close();
						this.entity.delete("");
					}
				} catch (IOException ignored) {}

				this.uc.log(getClass().getName(), e);
			}
		}
		finally
		{
			// Runs on success and failure alike, so a lock held by this thread is always released.
			if (this.lock != null)
			{
				this.lock.unlock();
			}
		}
	}
}
