/*
 * Serves ftp: URLs through an HTTP-style connection whose status line and headers are built by
 * hand. open logs in with Basic credentials or else anonymously. getInput then either fetches a
 * file, adding Last-Modified, Content-Length, range and cache handling, or streams a directory
 * listing to an FtpPipingThread that renders HTML. parse reads UNIX, Windows or VMS listing text
 * and records the last entry it handled in an Entity. The static fields are cache, proxy and
 * default settings shared by every instance; setDir keeps currentDir so a later call can cd back
 * up before descending again.
 */
package FI.zentebex;

import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.REException;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class OwnFtpURLConnection extends OwnURLConnection {
	/**
	 * A week in milliseconds; checkCacheCleaning compares it against the time since
	 * cacheCleaningTime. A negative value turns cleaning off.
	 */
	public static long cacheCleaningInterval = 604800000L;
	/**
	 * Two days in milliseconds, exposed through the refreshing-interval getter and setter.
	 */
	public static long cacheRefreshingInterval = 172800000L;
	/**
	 * Time stamp returned by the last cleanCache run; zero means no run yet, so the first check
	 * cleans.
	 */
	public static long cacheCleaningTime = 0;
	public static String cacheRoot = "cache/ftp/";
	public static boolean defaultUseCaches = false;
	public static boolean useProxy = false;
	public static String proxyHost = null;
	public static int proxyPort = 80;

	public static String version = "FI.zentebex.OwnFtpURLConnection/2000-5-10";

	public static void cleanCache (ServletContext context) {
		cacheCleaningTime = cleanCache(context, cacheRoot, cacheCleaningInterval);
	}

	/**
	 * Listing modes, compared numerically in parse. Directories show for ALL, NORMAL and DIRS.
	 * Symbolic links show only for ALL and LINKS. Plain files show for ALL, NORMAL and FILES.
	 */
	static final int ALL = 0;
	static final int NORMAL = 1;
	static final int DIRS = 2;
	static final int FILES = 3;
	static final int LINKS = 4;

	static final byte UNIX = 0;
	static final byte WINDOWS = 1;
	static final byte VMS = 2;

	/**
	 * Rows are indexed by UNIX, WINDOWS and VMS. Locale.US keeps the English month names and AM/PM
	 * markers parseable whatever the default locale is. parse works on a clone, as listings are
	 * parsed by several threads at once.
	 */
	static SimpleDateFormat[][] ftpDateFormats = {
		{new SimpleDateFormat("MMM d yyyy", Locale.US),
			new SimpleDateFormat("MMM d HH:mm", Locale.US)},
		{new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.US)},
		{new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US),
			new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)}
 	};

	/**
	 * Holds the date, size and name of the last entry parse saw; getInput uses it to learn a
	 * single file's metadata before downloading.
	 */
	class Entity {
		Date date = null;
		String size = null;
		String name = null;

		public String toString () {
			return getClass().getName()+"["+
				"date="+date+","+
				"size="+size+","+
				"name="+name+"]";
		}
	}

	/**
	 * The first line picks the listing style by token count. Lines with one to three tokens, such
	 * as a "total" line, are skipped. More than four tokens means UNIX, exactly four means
	 * Windows, and an empty line starts a VMS listing. With always false only one entry is
	 * examined and nothing is written. Otherwise each visible entry becomes one HTML row, and the
	 * return value counts those rows.
	 */
	static int parse (InputStream in, OutputStream out, Entity descr, String rootName, String targetName, String charsetName, RegexpPool simpleFilter, boolean always, boolean mobile, int kind, int[] totalcount) throws IOException {
		int counter = 0;
		String line = null;
		String[] fields = new String[4];
		Date date = null;
		Date now = new Date();
		GregorianCalendar thenCal = new GregorianCalendar();
		GregorianCalendar nowCal = new GregorianCalendar();
		String size = null;
		String name = null;
		while ((line = Support.readLine(in)) != null) {
			StringTokenizer tokens = new StringTokenizer(line);
			int numTokens = 0;
			while (numTokens < 4 && tokens.hasMoreTokens()) {
				fields[numTokens] = tokens.nextToken();
				numTokens++;
			}
			if (numTokens > 0 && numTokens < 4) {
				continue;
			}
			if (numTokens > 0) {
				// fields holds permissions, link count, owner and group. When the group column is
				// absent the token read here is already the month. For "-rw-r--r-- 1 ftp 1024 Jan
				// 5 2020 x" the token is "Jan", so the size is taken back from fields[3] ("1024").
				if (tokens.hasMoreTokens()) { // UNIX
					while (true) {
						size = tokens.nextToken();
						if (size.endsWith(",")) {
							// Size may be followed by a comma
							size = tokens.nextToken();
						}
						String datetime = null;
						if (! Character.isDigit(size.charAt(0))) {
							datetime = size + " " +
								tokens.nextToken("");
							size = fields[3];
						} else {
							datetime = tokens.nextToken("");
						}
						// In single-entry mode a non-numeric size means the line is not a usable
						// file entry, so parsing stops.
						if (! always && ! Character.isDigit(size.charAt(0))) {
							break;
						}
						tokens = new StringTokenizer(datetime);
						StringBuffer examine = new StringBuffer();
						// The first three tokens are month, day and year or time; everything after
						// them, spaces included, is the name.
						for (int i = 0; i < 3; i++) {
							if (examine.length() > 0) {
								examine.append(' ');
							}
							examine.append(tokens.nextToken());
						}
						datetime = examine.toString();
						name = tokens.nextToken("").trim();
						try {
							// Without a colon the third token is a year; with one it is a time of
							// day and the year is missing.
							if (datetime.indexOf(':') == -1) {
								date = ((SimpleDateFormat) ftpDateFormats
									[UNIX][0].clone()).parse(
										datetime);
							} else {
								date = ((SimpleDateFormat) ftpDateFormats
									[UNIX][1].clone()).parse(
										datetime);
								if (date != null) {
									// Try to
									// guess year
									thenCal.setTime(date);
									nowCal.setTime(now);
									int savedYear = nowCal.get(Calendar.YEAR);
									nowCal.set(Calendar.YEAR, thenCal.get(Calendar.YEAR));
									thenCal.set(Calendar.YEAR, thenCal.after(nowCal)
										? savedYear - 1
										: savedYear);
									date = thenCal.getTime();
								}
							}
						} catch (ParseException e) {
							if (verbose) {
								e.printStackTrace();
							}
						}
						int idx;
						// Symbolic links read "name -> target"; only the part before the arrow is
						// used for the link and the filter.
						String baseName = name;
						if ((idx = name.lastIndexOf(" ->"
							)) != -1) {
							baseName = name.substring(
								0, idx);
						}
						String description = null;
						// The first character of the permission string gives the entry type. A
						// break that leaves description null hides the entry.
						switch (fields[0].charAt(0)) {
						case 'd':
							if (kind > DIRS) {
								break;
							}
							size = null;
							description = "Directory";
							if (! baseName.endsWith(
								"/")) {
								baseName += "/";
							}
							break;
						case 'l':
							if (kind > ALL && kind < LINKS) {
								break;
							}
							size = null;
							description = "Symbolic link";
							break;
						default:
							if (kind != DIRS
								&& kind != LINKS)
							{
								// A file's size is shown as its description. Sizes that do not fit
								// an int are shown but left out of totalcount.
								description = size;
								if (totalcount != null) {
									try {
										totalcount[0] += Integer.parseInt(size);
									} catch (NumberFormatException e) {
									}
								}
							}
							break;
						}
						// Single-entry mode: the entry has been described, so the loop ends and
						// descr receives it below.
						if (! always) {
							break;
						}
						// Names starting with a dot, hidden types and names the filter rejects are
						// still counted in totalcount but not written.
						if (! name.startsWith(".")
							&& description != null && (
								simpleFilter == null
								|| simpleFilter.match(
									baseName)
								       	!= null)) {
							Support.writeBytes(out, "<span class=\"listcolumn0\">", charsetName);
							writeLine(out, date, description, rootName + Support.encodePath(baseName), targetName, name, charsetName, mobile);
							counter++;
						}
						// Later lines are assumed to be in the same style, so exactly four fixed
						// fields are read again.
						if ((line = Support.readLine(in)) == null)
						{
							break;
						}
						tokens = new StringTokenizer(line);
						for (int i = 0; i < 4; i++) {
							fields[i] = tokens.nextToken();
						}
					}
					break;
				} // UNIX ENDS

				// Windows
				while (true) {
					// Windows entries are date, 12-hour time with AM/PM, then either a size or
					// "<DIR>", then the name.
					try {
						date = ((SimpleDateFormat) ftpDateFormats[WINDOWS][0].clone()).parse(
							fields[0] + " " + fields[1]);
					} catch (ParseException e) {
					}
					size = fields[2];
					name = fields[3];
					String baseName = name;
					String description = null;
					if (size.equals("<DIR>")) {
						if (kind < FILES) {
							size = null;
							description = "Directory";
							if (! baseName.endsWith("/")) {
								baseName += "/";
							}
						}
					} else if (kind != DIRS && kind != LINKS) {
						description = size;
						if (totalcount != null) {
							try {
								totalcount[0] += Integer.parseInt(size);
							} catch (NumberFormatException e) {
							}
						}
					}
					if (! always) {
						break;
					}
					if (! name.startsWith(".") && description != null && (simpleFilter
					  == null || simpleFilter.match(baseName) != null)) {
						Support.writeBytes(out, "<span class=\"listcolumn0\">", charsetName);
						writeLine(out, date, description, rootName + Support.encodePath(baseName), targetName, name, charsetName, mobile);
						counter++;
					}
					// An empty line ends a Windows listing.
					if ((line = Support.readLine(in)) == null || line.equals("")) {
						break;
					}
					tokens = new StringTokenizer(line);
					for (int i = 0; i < 4; i++) {
						fields[i] = tokens.nextToken();
					}
				}
				break;
			}

			// VMS
			int skip = 0;
			while (skip < 2 && (line = Support.readLine(in)) != null)
			{
				skip++;
			}
			if (line == null) {
				break;
			}
			while ((line = Support.readLine(in)) != null
			       && ! line.equals(""))
			{
				tokens = new StringTokenizer(line);
				// A long VMS name can fill its line, in which case the size and date fields
				// continue on the following line.
				name = tokens.nextToken();
				if (! tokens.hasMoreTokens()) {
					// Rest of the entry is on the next line
					if ((line = Support.readLine(in)) == null || line.equals("")) {
						break;
					}
					tokens = new StringTokenizer(line);
				}
				// The token after the name is used as the size and description; the next two
				// tokens are the date and the time.
				String description = tokens.nextToken();
				tokens = new StringTokenizer(tokens.
					nextToken(""));
				StringBuffer examine = new StringBuffer();
				for (int i = 0; i < 2; i++) {
					if (examine.length() > 0) {
						examine.append(' ');
					}
					examine.append(tokens.nextToken());
				}
				String datetime = examine.toString();
				try {
					int idx;
					// A fraction after the seconds, as in "12:30:45.10", is cut off before the
					// seconds format parses it.
					if ((idx = datetime.indexOf('.'
						)) == -1) {
						date = ((SimpleDateFormat) ftpDateFormats
							[VMS][0].clone()).parse(
								datetime);
					} else {
						date = ((SimpleDateFormat) ftpDateFormats
							[VMS][1].clone()).parse(
								datetime.
									substring(
										0, idx));
					}
				} catch (ParseException e) {
				}
				String baseName = datetime;
				int idx;
				// A ".DIR" name is a directory; "SUB.DIR;1" becomes "SUB/". A null description hides
				// the entry.
				if ((idx = name.indexOf(".DIR")) != -1)
				{
					description = null;
					if (kind < FILES) {
						description = "Directory";
						baseName = name.substring(0, idx) + "/";
					}
				} else if (kind != DIRS && kind != LINKS) {
					baseName = name;
					if (totalcount != null) {
						try {
							totalcount[0] += Integer.parseInt(description);
						} catch (NumberFormatException e) {
						}
					}
				} else {
					description = null;
				}
				if (! always) {
					break;
				}
				if (description != null && (simpleFilter
				    == null
				    || simpleFilter.match(baseName)
					  	!= null)) {
					Support.writeBytes(out, "<span class=\"listcolumn0\">", charsetName);
					writeLine(out, date, description, rootName + Support.encodePath(baseName), targetName, name, charsetName, mobile);
					counter++;
				}
			}
			break;
		}
		// In single-entry mode these are the values of the first entry; otherwise they come from
		// whichever entry was handled last.
		if (descr != null) {
			descr.date = date;
			descr.size = size;
			descr.name = name;
		}
		return counter;
	}

	/**
	 * The same object as networkClient, kept with its FTP type for the commands below.
	 */
	OwnFtpClient ftpClient = null;
	/**
	 * Directory the server is in, relative to where setDir last reset to, always starting and
	 * ending with "/" (for example "/pub/docs/").
	 */
	String currentDir = null;

	/**
	 * Transfer type from the "type" parameter: 'a' downloads in ASCII, 'd' forces a directory
	 * listing, and anything else, default 'i', downloads in binary.
	 */
	char typeCode;

	public OwnFtpURLConnection (URL url) {
		super(url);
	}

	public String getVersion () {
		return version;
	}

	public void checkCacheCleaning () {
		if (cacheCleaningInterval >= 0 && System.currentTimeMillis() - cacheCleaningTime > cacheCleaningInterval) {
			cleanCache(servletContext);
		}
	}

	/**
	 * Runs once per connection because networkClient is set here. Through a proxy nothing
	 * FTP-specific is done. A failed login is not thrown; loggedIn stays false and getInput
	 * answers with an unauthorized stream instead.
	 */
	public void open () throws IOException {
		if (networkClient != null) {
			return;
		}

		if (useProxy) {
			proxyConnect(proxyHost, proxyPort);
			return;
		}

		String type = null;
		typeCode = 'i';
		if ((type = params.get("type")) != null && ! type.equals("")) {
			typeCode = Character.toLowerCase(type.charAt(0));
		}

		networkClient = ftpClient = new OwnFtpClient(url.getHost(), url.getPort() != -1 ? url.getPort() : OwnFtpClient.FTP_PORT, localAddress, localPort);
		if (timeout > 0) {
			ftpClient.setTimeout(timeout);
		}

		if (getBasicCredentials()) {
			try {
				ftpClient.login(username, password);
				loggedIn = true;
				return;
			} catch (LoginException e) {
			}
		}

		try {
			ftpClient.login("anonymous", "anonymous@"+url.getHost());
			loggedIn = true;
		} catch (LoginException e) {
		}
	}

	/**
	 * A usable cache file makes the network connection unnecessary.
	 */
	public void connect () throws IOException {
		if (connected) {
			return;
		}

		if (checkCacheFile(cacheRoot, OwnFtpClient.FTP_PORT)) {
			return;
		}

		open();
	}

	/**
	 * First climbs back with one "cd .." per segment of currentDir. If that fails, or init is set,
	 * it resets to "/" or, failing that, to the VMS root. Each path segment is then entered in
	 * turn. With "/a/b/" and "..", lastIndexOf('/', 3) is 2, giving "/a/". A false result means a
	 * cd failed; getInput treats that as "not a directory".
	 */
	boolean setDir (String path, boolean init) {
		if (currentDir != null) {
			try {
				StringTokenizer dirs = new StringTokenizer(currentDir, "/");
				int count = dirs.countTokens();
				while (count-- > 0) {
					ftpClient.cd("..");
				}
			} catch (IOException e) {
				init = true;
			}
		}
		if (init) {
			try {
				ftpClient.cd("/"); // UNIX
			} catch (IOException e) {
				try {
					ftpClient.cd("[000000]"); // VMS
				} catch (IOException ee) {
				}
			}
		}
		currentDir = "/";
		StringTokenizer dirs = new StringTokenizer(path, "/");
		try {
			while (dirs.hasMoreTokens()) {
				String dir = dirs.nextToken().trim();
				if (dir.equals("") || dir.equals(".")) {
					continue;
				}
				ftpClient.cd(dir);
				if (dir.equals("..")) {
					currentDir = currentDir.substring(0, currentDir.lastIndexOf('/', currentDir.length() - 2) + 1);
				} else {
					currentDir += dir + "/";
				}
			}
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * The loop first treats the path as a directory. If setDir fails, the path is taken as a file.
	 * A failed list or get is retried once with init false; a second failure is thrown.
	 */
	public InputStream getInput (boolean errors) throws IOException {
		if (useProxy) {
			return super.getInput(errors);
		}

		if (verbose) {
			requestHeaderFields.dump(logStream);
		}
		requestTime = System.currentTimeMillis();

		mayKeepAlive = true;

		if (! loggedIn) {
			return (in = getUnauthorizedStream(ftpClient.welcomeMsg));
		}

		FtpPipingThread thread = new FtpPipingThread(this);
		filling = thread;

		thread.mobile = isMobile();

		path = Support.decodePath(path);

		String directory = path;
		boolean init = true;

		while (true) {
			boolean isDir = setDir(directory, init);
			headerFields = new HeaderList();
			headerFields.append(new Header("", "HTTP/1.1 200"));
			if (isDir) {
				try {
					in = origin = ftpClient.list();
				} catch (IOException e) {
					if (init) {
						init = false;
						continue;
					} else {
						throw e;
					}
				}
				// Prefix for links in the listing. Without requestRoot, "/pub/x" gives "x/" so
				// relative links land inside x, and a path ending in "/" needs no prefix.
				thread.path = (requestRoot != null) ? requestRoot : (path.endsWith("/") ? "" : path.substring(path.lastIndexOf('/') + 1) + "/");
				break;
			}
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			Entity descr = new Entity();
			// Listing the single file gives its size and date. They are used only if the parsed
			// name matches fileName exactly.
			try {
				in = origin = ftpClient.list(fileName);
			} catch (IOException e) {
				in = null;
			}
			if (typeCode != 'd') {
				try {
					if (in != null) {
						parse(in, null, descr, thread.path, null, charsetName, null, false, thread.mobile, ALL, null);
					}
				} finally {
					if (in != null) {
						in.close();
						in = null;
					}
				}
				if (descr.name != null && descr.name.equals(fileName)) {
					if (descr != null) {
						if (descr.date != null) {
							lastModified = descr.date.getTime();
						}
						if (descr.size != null) {
							try {
								contentLength = Integer.parseInt(descr.size);
							} catch (NumberFormatException e) {
								// 2 GB or more: sent without Content-Length
							}
						}
					}
				}
				// The file is not newer than If-Modified-Since, so a 304 with no body is returned.
				if (lastModified != 0 && ifModifiedSince >= lastModified) {
					headerFields = new HeaderList();
					headerFields.append(new Header("", "HTTP/1.1 304"));
					return null;
				}
				if (useCaches) {
					// A cache file of the right length is served as is. A shorter one is treated
					// as a partial download: its length becomes rangeStart, so only the rest is
					// fetched, and the origin's length and date are restored.
					if (cacheFile != null && cacheFile.exists() && cacheFile.lastModified() >= lastModified) {
						int origlen = contentLength;
						long origlast = lastModified;
						boolean cached = setCacheFile(cacheHeaders);
						if (cached && contentLength == origlen) {
							return in;
						}
						rangeStart = contentLength;
						contentLength = origlen;
						lastModified = origlast;
					}
					checkCacheCleaning();
				}
				if (lastModified != 0) {
					headerFields.append(new Header("Last-Modified", Support.format(new Date(lastModified))));
				}
				if (contentLength != -1) {
					headerFields.append(new Header("Content-Length", contentLength));
				}
				parseRange();
				String mimeType = null;
				if ((mimeType = guessContentType(fileName)) == null) {
					mimeType = "content/unknown";
				}
				headerFields.append(new Header("Content-Type", mimeType));
				if (typeCode == 'a') {
					ftpClient.ascii();
				} else {
					ftpClient.binary();
				}
				try {
					in = null;
					// For length 1000 and rangeStart 400 the answer becomes 206 with "bytes
					// 400-999/1000" and Content-Length 600. If the server refuses the offset, the
					// whole file is fetched instead.
					if (rangeStart > 0) {
						try {
							in = ftpClient.get(fileName, rangeStart);
							headerFields.replace(new Header("", "HTTP/1.1 206"));
							headerFields.replace(new Header("Content-Range", "bytes "+rangeStart+"-"+
								(contentLength - 1)+"/"+contentLength));
							headerFields.replace(new Header("Content-Length", contentLength =
								(int) (contentLength - rangeStart)));
						} catch (IOException e) {
							in = null;
						}
					}
					if (in == null) {
						in = ftpClient.get(fileName);
					}
					origin = in;
				} catch (IOException e) {
					if (init) {
						init = false;
						continue;
					}
					throw e;
				}
				headerList = new HeaderList();
				Support.copyHeaderList(headerFields, headerList);
				return checkMessage(cacheHeaders);
			} // if (typeCode != 'd') {
			break;
		} // while (true) {

		// Listings are generated HTML, so they are marked uncachable.
		headerFields.append(new Header("Content-Type", "text/html"));
		headerFields.append(new Header("Cache-Control", "no-cache"));
		headerFields.append(new Header("Pragma", "no-cache"));
		headerList = new HeaderList();
		Support.copyHeaderList(headerFields, headerList);

		if (in == null) {
			throw new IOException("Failed to get stream");
		}

		thread.currentDir = currentDir;
		thread.listFilter = null;
		// "filter" is a pattern matched against entry names; if it does not compile, no filter is
		// applied. "mode" is matched by its first letter (n, d, f, l); any other letter selects
		// ALL. "target" is handed to the thread for its links.
		if (params != null) {
			String filterSpec = null;
			if ((filterSpec = params.get("filter")) != null) {
				try {
					thread.listFilter = new RegexpPool();
					thread.listFilter.add(filterSpec, "");
				} catch (REException e) {
					thread.listFilter = null;
				}
			}
			String modeSpec = null;
			if ((modeSpec = params.get("mode")) != null) {
				modeSpec = modeSpec.toLowerCase();
				thread.mode = modeSpec.startsWith("n") ? NORMAL
				  : (modeSpec.startsWith("d") ? DIRS
				    : (modeSpec.startsWith("f") ? FILES
				      : (modeSpec.startsWith("l") ? LINKS : ALL)));
			}
			thread.target = params.get("target");
		}
		thread.setup(this);
		// The thread writes HTML into the pipe while the caller reads the buffered end. Both ends
		// are connected before start so no write is lost.
		thread.out = new PipedOutputStream();
		thread.in = new PipedInputStream(thread.out);
		in = new BufferedInputStream(thread.in);
		thread.start();

		return checkMessage(cacheHeaders);
	}

	/**
	 * After getOutputStream this returns the proxy's reply or a 204 with a null stream. Otherwise
	 * it connects and runs getInput once, guarded by inputDone.
	 */
	public InputStream getInputStream () throws IOException {
		if (inputDone) {
			return in;
		}
		cached = false;
		if (doOutput) {
			inputDone = true;
			useCaches = false;
			if (networkClient == null) {
				throw new IOException("Not connected");
			}
			if (useProxy && mayKeepAlive) {
				in = networkClient.serverInput;
				checkInput();
				return in;
			}
			mayKeepAlive = true;
			if (! useProxy && ! loggedIn) {
				return (in = getUnauthorizedStream(
					ftpClient.welcomeMsg));
			}
			headerFields = new HeaderList();
			headerFields.append(new Header("", "HTTP/1.1 204"));
			in = null;
			return in;
		}
		connect();
		if (inputDone) {
			return in;
		}
		inputDone = true;
		setRequestMethod();
		setRequestFields();
		return getInput(false);
	}

	/**
	 * Resets the input flags so that a later getInputStream reports on the upload. Without a login
	 * it returns null instead of throwing. Uploads always use binary mode.
	 */
	public OutputStream getOutputStream () throws IOException {
		sink = null;
		doOutput = true;
		inputDone = false;
		connect();
		if (! loggedIn) {
			return (sink = null);
		}
		setRequestMethod();
		setRequestFields();

		if (useProxy) {
			return getOutput();
		}

		ftpClient.binary();
		path = Support.decodePath(path);
		int index;
		// The decoded path is split into directory and file name; "/a/b.txt" changes to "a" and
		// then stores "b.txt". A missing directory gives FileNotFoundException.
		if ((index = path.lastIndexOf('/')) != -1) {
			// Math.min handles a file at the root: for "/b.txt" the index is 0, so the directory
			// is "" and setDir just resets to the root.
			if (! setDir(path.substring(Math.min(path.startsWith("/") ? 1 : 0, index), index), true)) {
				throw new FileNotFoundException();
			}
			path = path.substring(index + 1);
		} else {
			if (! setDir("", true)) {
				throw new FileNotFoundException();
			}
		}
		sink = ftpClient.put(path);
		return sink;
	}

	/**
	 * Static, so the change applies to every connection of this class.
	 */
	public void setDefaultUseCaches (boolean n) {
		defaultUseCaches = n;
	}

	public boolean getDefaultUseCaches () {
		return defaultUseCaches;
	}

	public int getDefaultPort () { return OwnFtpClient.FTP_PORT; }

	public boolean usingProxy () { return useProxy; }

	public String getProxyHost () { return proxyHost; }

	public int getProxyPort () { return proxyPort; }

	/**
	 * Static and shared by all instances; a negative value stops checkCacheCleaning from ever
	 * cleaning.
	 */
	public void setCacheCleaningInterval (long milliseconds) {
		cacheCleaningInterval = milliseconds;
	}

	public void setCacheRefreshingInterval (long milliseconds) {
		cacheRefreshingInterval = milliseconds;
	}

	public long getCacheRefreshingInterval () {
		return cacheRefreshingInterval;
	}

	// Properties

	public boolean hasBlockMode () { return ftpClient.hasBlockMode(); }
}
