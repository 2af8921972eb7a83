package FI.zentebex.server;

import FI.zentebex.CountInputStream;
import FI.zentebex.OwnFile;
import FI.zentebex.OwnURLConnection;
import FI.zentebex.common.Header;
import FI.zentebex.common.HeaderList;
import FI.zentebex.common.RegexException;
import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Core servlet serving files and directory listings.
 */
public class CoreServlet extends HttpServlet {

	static final long serialVersionUID=0;

    private static String messagesBaseName="FI.zentebex.server.resources.Messages";

	/** Default language messages. */
    private ResourceBundle defaultMessages=null;

	/** Local cache root directory or null if not available. */
	private String cacheRoot=null;

	/** Default content-type from configuration. */
	private String defaultContentType=null;

	/** META-INF directory real path. */
	private String metaInfRealPath=null;

	/** WEB-INF directory real path. */
	private String webInfRealPath=null;

	/** Maximum size of file cache entry or -1 for no maximum. */
	private int maxCacheEntryLength=-1;

	/**
	 * File name filter for directory lists.
	 * <p>
	 * Either filter strings or regular expressions can be compared to
	 * regular expressions in pool.
	 * </p>
	 */
	class ListFilter implements FilenameFilter {

		/**
		 * Regular expression that file names must match.
		 */
		RegexpPool pool=new RegexpPool();

		/**
		 * @param regex regular expression to match
		 */
		ListFilter(String regex)
			throws RegexException {
			pool.add(regex,Boolean.TRUE);
		}

		/**
		 * Accepts file name.
		 * @param dir directory (ignored)
		 * @param name file name
		 * @return True if file name contains a match to a pattern.
		 */
		public boolean accept(File dir,String name) { 
			return pool.match(name)!=null;
        }
	}

	/**
	 * Sets HTTP content-type header field.
	 * <p>
	 * If extension mapping to content type or default content type are
	 * available those values are used as content-type header-field 
	 * values.
	 * </p>
	 * @param context servlet context
	 * @param res HTTP response
	 * @param path file path
	 */
	private final void setContentType(ServletContext context,HttpServletResponse res,String path) {
	    String contentType=context.getMimeType(path);
	    if(contentType==null) contentType=defaultContentType;
	    if(contentType!=null) res.setContentType(contentType);
	}
	
	/**
	 * Finds an existing linked file having specified additional index.
	 * @param dir file parent directory path
	 * @param buf buffer receiving the linked file name
	 * @param prefix index prefix
	 * @param suffix index suffix
	 * @param index original index
	 * @param digits index digit count
	 * @param before true to search index value before original, false to search after
	 * @return existing file, or the last tried file if none exists
	 */
	private final File getLinkFile(String dir,StringBuilder buf,String prefix,String suffix,long index,long digits,boolean before) {
		File file=null;
		for(long n=1;n<=5;n++) {
			buf.setLength(0);
			buf.append(String.valueOf(index+(before?-n:n)));
			while(buf.length()<digits) buf.insert(0,'0');
			buf.insert(0,prefix);
			buf.append(suffix);
			file=new File(dir,buf.toString());
			if(file.exists()) {
				break;
			}
		}
		return file;
    }

	/**
	 * Initializes this HTTP servlet.
	 * @param config servlet configuration
	 */
	public void init(ServletConfig config)
		throws ServletException {
	    super.init(config);

	    ServletContext context=config.getServletContext();
	    cacheRoot=(String)context.getAttribute(context.getClass().getName()+"/cacheRoot");
	    maxCacheEntryLength=Integer.parseInt((String)context.getAttribute(context.getClass().getName()+"/maxCacheEntryLength"));
	    metaInfRealPath=context.getRealPath("META-INF");
	    webInfRealPath=context.getRealPath("WEB-INF");
	    // normalize names as the canonical paths of the files served and listed
	    try {
	    	if(metaInfRealPath!=null) metaInfRealPath=new File(metaInfRealPath).getCanonicalPath();
	    	if(webInfRealPath!=null) webInfRealPath=new File(webInfRealPath).getCanonicalPath();
	    } catch(IOException e) {
	    	throw new ServletException(Support.stackTrace(e));
	    }

	    // get default content type if available
        defaultContentType=context.getMimeType("*");
	    // get default resource bundle
	    defaultMessages=OwnURLConnection.getMessages(messagesBaseName);
	}

	/**
	 * Services HTTP request.
	 * @param req HTTP request
	 * @param res HTTP response
	 */
	public void service(HttpServletRequest req,HttpServletResponse res)
		throws ServletException,IOException {
		W3Request w3req=(W3Request)req.getAttribute("");
		ServletContext context=getServletContext();
		OwnFile file=null,dir=null;
		byte[] buf=null;
		// init request URI
		String requestURI=
			(String)req.getAttribute("javax.servlet.include.request_uri"),
			servletPathInfo,servletPath,realPath;
		if(requestURI!=null) {
			servletPath=
				(String)req.getAttribute("javax.servlet.include.servlet_path");
			servletPathInfo=
				(String)req.getAttribute("javax.servlet.include.path_info");
		} else {
			requestURI=req.getRequestURI();
			servletPath=req.getServletPath();
			servletPathInfo=req.getPathInfo();
		}
		servletPath+=servletPathInfo!=null?servletPathInfo:"";
		realPath=context.getRealPath(servletPath);
		// validate real path, decoded and canonical as the file is opened
		String checkedPath=realPath!=null?new File(cacheRoot!=null && realPath.startsWith(cacheRoot)?realPath:Support.decodePath(realPath)).getCanonicalPath():null;
		if(realPath!=null &&
		   (webInfRealPath==null ||
			(!checkedPath.regionMatches(true,0,webInfRealPath,0,webInfRealPath.length()) &&
			 !checkedPath.equalsIgnoreCase(webInfRealPath)
			)
		   ) &&
		   (metaInfRealPath==null ||
			(!checkedPath.regionMatches(true,0,metaInfRealPath,0,metaInfRealPath.length()) &&
			 !checkedPath.equalsIgnoreCase(metaInfRealPath)
			)
		   )
		  ) {
			boolean cachedFile=cacheRoot!=null && realPath.startsWith(cacheRoot);
			// get escaped absolute file path
			String absolutePath=checkedPath;
			String reqCommand=req.getMethod(),welcome=null;

			file=new OwnFile(absolutePath);
			boolean exists=file.exists(),sendFile=exists &&
				(file.isDirectory() || !file.isFile());
			if(sendFile && !absolutePath.endsWith(File.separator)) {
				absolutePath+=File.separator;
			}
			dir=file;

			buf=new byte[Support.bufferLength];
			if(reqCommand.equals("GET") || reqCommand.equals("FILTER") || reqCommand.equals("HEAD")) {
				String agent=req.getHeader("user-agent");
				boolean brief=agent!=null && agent.trim().equalsIgnoreCase("mobile");
				// create directory list response
				if(sendFile) {
					// handle welcome file
					if(requestURI.endsWith("/") || w3req.invokeNumber!=0) {
						boolean welcomeFile=false;
						List welcomeFiles=((W3Context)context).welcomeFileList;

						if(welcomeFiles!=null) {
							Iterator iter=welcomeFiles.iterator();
							while(iter.hasNext()) {
								welcome=(String)iter.next();
								file=new OwnFile(absolutePath+welcome);
								if(file.exists()) {
									welcomeFile=true;
									break;
								}
							}

							if(welcomeFile) {
								if(!servletPath.endsWith("/"))
									servletPath+="/";
								req.getRequestDispatcher(
								  servletPath+welcome).forward(req,res);
								return;
							}
						}
						// replace no welcome file request to directory
						// listing
						if(!welcomeFile) {
							if(welcomeFiles!=null) {
								// remove welcome files from file pool
								Iterator iter=welcomeFiles.iterator();
								while(iter.hasNext()) {
									W3Server.filePool.remove(absolutePath+iter.next());
								}
							}
							String filter=req.getParameter("filter");
							ListFilter listFilter;
							if(filter!=null) {
								try {
									listFilter=new ListFilter(filter);
								} catch(RegexException e) {
									throw new ServletException(Support.stackTrace(e));
								}
							} else {
								listFilter=null;
							}
							res.setStatus(HttpServletResponse.SC_OK);
							res.setContentType("text/html");
							res.setHeader("Cache-Control","no-cache");
							res.setHeader("Pragma","no-cache");
							String target=req.getParameter("target");
							PrintWriter out=res.getWriter();
							ResourceBundle language=
							  OwnURLConnection.getLanguage(req,res,defaultMessages,messagesBaseName);
							String[] names=dir.list(listFilter);
							// links are relative to the directory
							String base=requestURI.endsWith("/")?"":
							  requestURI.substring(requestURI.lastIndexOf('/')+1)+"/";
							String title=Support.htmlString(Support.decodePath(requestURI));
							out.println("<html><head>");
							out.println("<style type=\"text/css\">");
							out.println("span.listcolumn0 { width: 15em; clear: left; float: left }");
							out.println("span.listcolumn { width: 15em; float: left }");
							out.println("</style>");
							out.println("<title>"+title+"</title></head><body>");
							out.println("<h1>"+MessageFormat.format(language.getString("directoryOfFile"),title)+"</h1>");
							String targetParam=target!=null?";target="+Support.htmlString(target):"";
							if(!requestURI.equals("/")) {
								String parentURI=requestURI.endsWith("/")?
								  requestURI.substring(0,requestURI.lastIndexOf('/',requestURI.length()-2)+1):
								  requestURI.substring(0,requestURI.lastIndexOf('/')+1);
								out.println("<a href=\""+Support.htmlString(parentURI)+targetParam+"\">"+
											language.getString("parentDirectory")+"</a><p>\n");
							}
							long fileCount=0;
							for(int i=0;i<names.length;i++) {
								OwnFile entry=new OwnFile(dir,names[i]);
								String entryPath=entry.getCanonicalPath();
								// hide WEB-INF and META-INF directories
								if((webInfRealPath==null || !entryPath.equalsIgnoreCase(webInfRealPath)) &&
								   (metaInfRealPath==null || !entryPath.equalsIgnoreCase(metaInfRealPath))) {
									String size,params,entryTarget;
									if(entry.isDirectory()) {
										size="Directory";
										params=targetParam;
										entryTarget=null;
										names[i]=names[i]+"/";
									} else {
										size=String.valueOf(entry.length());
										try {
											// offline file sizes in parentheses
											if(entry.isOffline()) size="("+size+")";
										} catch(IOException e) {
											size="["+size+"]";
										}
										params="";
										entryTarget=target!=null?Support.htmlString(target):null;
									}
									out.print("<span class=\"listcolumn0\">");
									OwnURLConnection.writeLine(out,new Date(entry.lastModified()),size,
									  base+Support.encodePath(names[i])+params,entryTarget,
									  Support.htmlString(names[i]),brief);
									fileCount++;
								}
							}
							out.println(MessageFormat.format(language.getString("numberFiles"),new Long(fileCount)));
							out.println("</body></html>");
							return;
						}
					} else {
						res.sendRedirect(requestURI.substring(
						  requestURI.lastIndexOf('/')+1)+
						  "/");
						return;
					}
				}
				if(!exists) {
					W3Server.filePool.remove(absolutePath);
					// remove also welcome files from the file pool
					if(sendFile) {
						List welcomeFiles=
						  ((W3Context)context).welcomeFileList;
						if(welcomeFiles!=null) {
							Iterator iter=welcomeFiles.iterator();
							while(iter.hasNext()) {
								W3Server.filePool.remove(absolutePath+
														 iter.next());
							}
						}
					}
					res.sendError(HttpServletResponse.SC_NOT_FOUND,
								  "Not Found "+requestURI);
					return;
				}
				if(exists) {
					String paramImage=req.getParameter("image");
					boolean image=paramImage!=null;
					String paramShow=req.getParameter("show");
					boolean show=paramShow!=null;
					if(image || show) {
						String fileName=file.getName(),delayParam,
						  fileDelayParam="4",imageDir;
						String prefix=null,suffix=null;
						StringBuilder digits=new StringBuilder(),
							prevDigits=new StringBuilder(),
							nextDigits=new StringBuilder();
						File nextFile=null,prevFile=null;
						
						// extract index digits
						for(int i=0,l=fileName.length();i<l;i++) {
							if(Character.isDigit(fileName.charAt(i))) {
								if(digits.length()==0) {
									prefix=fileName.substring(0,i);
								}
								digits.append(fileName.charAt(i));
							} else if(digits.length()>0) {
								suffix=fileName.substring(i);
								break;
							}
						}
						//(if image is digit sequence) try to concatenate current,
						// previous, and next sequence file paths
						if(digits.length()>0) {
							if((delayParam=req.getParameter("delay"))==null)
							  delayParam=fileDelayParam;
							long v=Long.parseLong(digits.toString());
							long l=digits.toString().length();
							imageDir=file.getParent();
							
							prevFile=
							  getLinkFile(imageDir,prevDigits,prefix,
										  suffix,v,l,true);
							nextFile=
							  getLinkFile(imageDir,nextDigits,prefix,
										  suffix,v,l,false);

							// handle slideshow refresh
							if(nextFile.exists() && paramShow!=null) {
								res.setHeader(
								  "Refresh",
								  delayParam+"; URL="+nextDigits.toString()+
								  "?"+(paramImage!=null?"image=1&":"")+
								  "show=1&delay="+delayParam);
							}
						}
						// send image wrapping HTML page
						if(digits.length()>0 && paramImage!=null) {
							res.setStatus(HttpServletResponse.SC_OK);
							res.setContentType("text/html");
							PrintWriter out=res.getWriter();
							out.println("<html><head>");
							out.println("<title>"+Support.htmlString(fileName)+"</title></head><body>");
							out.println("<img src=\""+Support.htmlString(Support.encodePath(fileName))+"\" width=\"100%\" height=\"auto\""+(req.getParameter("flip")!=null?" style=\"filter: flipv;\"":"")+"></img>");
							// output link
							out.println((prevFile.exists()?
										 "<a href=\""+Support.htmlString(Support.encodePath(prevDigits.toString()))+"?image=1\">"+
										 Support.htmlString(prevDigits.toString())+"</a>":"")+
										(nextFile.exists()?
										 (prevFile.exists()?
										  " ":"")+
										 "<a href=\""+Support.htmlString(Support.encodePath(nextDigits.toString()))+"?image=1\">"+
										 Support.htmlString(nextDigits.toString())+"</a>":""));
							out.println("</body></html>");
							return;
						}
					}
					// send file contents
					long[] stat={0,0,0,0,0,0,0,0,0,0,0};
					final int
					  csizeIndex=7,
					  lmtimeIndex=9;
					String entityTag;
					// read resource status information
					file.info(null,stat);
					// get content length
					long contentLength=stat[csizeIndex];
					// get last modified time
					long lastModifiedTime=
					  stat[lmtimeIndex]*1000l;
					CacheFile cacheFile;
					boolean cached=false;

					// send content
					res.setStatus(HttpServletResponse.SC_OK);
					if(!cachedFile &&
					   (cacheFile=W3Server.filePool.get(absolutePath))!=null
					  ) {
						if(contentLength==
						   cacheFile.data.length &&
						   lastModifiedTime==cacheFile.lastModified) {
							cached=true;
							res.setHeader("Content-Length",
										  String.valueOf(contentLength));
							res.setDateHeader("Last-Modified",
											  lastModifiedTime);
							// write content type
							setContentType(context,res,file.getName());									
							// write return status headers
							String protocolHeader;
							if((protocolHeader=req.getProtocol())!=null &&
							   protocolHeader.compareTo("HTTP/1.1")>=0) {
								res.setHeader("ETag",cacheFile.entityTag);
								res.setHeader("Accept-Ranges",
											  "bytes");
							}
							// write file
							res.getOutputStream().write(cacheFile.data);
							req.setAttribute("FI.zentebex.server.W3Request/cached",
											 Boolean.TRUE);
						}
					}
					if(!cached) {
						// open resource input stream
						BufferedInputStream fileInput=null;
						FileInputStream fis=null;
						try {
							fis=new FileInputStream(file);
							fileInput=new BufferedInputStream(fis);
							// set headers and content type
							if(cachedFile && OwnURLConnection.cacheHeaders) {
								try {
									CountInputStream in=new CountInputStream(fileInput);
									HeaderList headers=new HeaderList(in);
									Iterator iter=headers.iterator();
									while(iter.hasNext()) {
										Header hdr=(Header)iter.next();
										res.setHeader(hdr.getName(),hdr.getValue());
									}										
									contentLength-=in.getCount();
								} catch(ParseException e) {
									throw new ServletException(Support.stackTrace(e));
								}
							} else {
								// set content type
								setContentType(context,res,file.getName());									
							}
							// determine weak file entity tag
							entityTag="\""+Long.toString(lastModifiedTime,36)+"-"+
							  Long.toString(contentLength,36)+"\"";
							// set headers indicating file information
							res.setHeader("Content-Length",
										  String.valueOf(contentLength));
							res.setDateHeader("Last-Modified",
											  lastModifiedTime);
							// write return status headers
							String protocolHeader;
							if((protocolHeader=req.getProtocol())!=null &&
							   protocolHeader.compareTo("HTTP/1.1")>=0) {
								res.setHeader("ETag",entityTag);
								res.setHeader("Accept-Ranges",
											  "bytes");
							}
							// send file
							OutputStream outStream=res.getOutputStream();
							// check cache entry
							if(!(((maxCacheEntryLength==-1 &&
								  contentLength<Integer.MAX_VALUE) ||
								 contentLength<=maxCacheEntryLength) &&
								 !cachedFile)) {
								// send file in chunks
								int bytesRead;
								while((bytesRead=fileInput.read(buf))>0) {
									outStream.write(buf,0,bytesRead);
								}
							} else {
								// add file to cache if not defined
								// to send only
								byte[] cfbuf=new byte[(int)contentLength];
								int count=0,readLength;
								
								while((readLength=
									   fileInput.read(cfbuf,count,
													  Math.min(Support.bufferLength,
															   (int)contentLength-count)))>0) {
									outStream.write(cfbuf,count,readLength);
									count+=readLength;
								}
								cacheFile=new CacheFile();
								cacheFile.data=cfbuf;
								cacheFile.lastModified=lastModifiedTime;
								cacheFile.entityTag=entityTag;
							
								W3Server.filePool.put(absolutePath,cacheFile);
							}
						} finally {
							if(fileInput!=null) {
								fileInput.close();
							} else if(fis!=null) {
								fis.close();
							}
						}
					}
				} 
			} else if(reqCommand.equals("PUT")) {
				if(w3req.accountName!=null) {
					// save received file
					FileOutputStream out=new FileOutputStream(file);
					InputStream in=req.getInputStream();
					int bytes;
					try {
						while((bytes=in.read(buf))>0) {
							out.write(buf,0,bytes);
						}
					} catch(IOException e) {
						// delete received partial file
						out.close();
						file.delete(); 
						throw e;
					}
					out.close();
					res.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN,
								  "Forbidden to access "+requestURI);
				}
			} else if(reqCommand.equals("OPTIONS")) {
				res.setContentLength(0);
				res.getOutputStream();
			} else if(reqCommand.equals("TRACE")) {
				Enumeration h=w3req.getHeaders();
				while(h.hasMoreElements()) {
					Header hdr=(Header)h.nextElement();
					res.addHeader(hdr.getName(),hdr.getValue());
				}
			} else {
				res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
							  "Method Not Allowed "+reqCommand);
			}
		} else {
			res.sendError(HttpServletResponse.SC_NOT_FOUND,
						  "Not Found "+requestURI);
	    }
	}
	
}
