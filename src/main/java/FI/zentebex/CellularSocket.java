package FI.zentebex;

import FI.zentebex.common.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class CellularSocket extends OwnSocket {
public static final boolean cimd = false;
public static final int UDP=0;
public static final int NBS=1;
public static final int CIMD=2;
public static final int MOBILE=3;
/** UDP port for WAP datagrams (9200) */
public static final int WAP_CL_PORT=9200;
/** UDP port for WAP connections (9201) */
public static final int WAP_CO_PORT=9201;
/** Port for text messaging (10) */
public static final int TEXT_PORT=10;
/** Port for TTML (5580) */
public static final int TTML_PORT=5580;
public static final int SMS_MSG_SIZE = 160;
public static final int PLAIN_MSG_FREE = SMS_MSG_SIZE-14;
public static final int NBS_MSG_FREE = SMS_MSG_SIZE-21;
public static final int NO_HEADERS = 0;
public static final int BINARY_HEADERS = 1;
public static final int TEXT_HEADERS = 2;
public static final int ASCII_DATA_CODING = 0;
public static final int UNICODE_DATA_CODING = 1;
public static final int BINARY_DATA_CODING = 2;
public static final byte dots[] = "...".getBytes();
public static final byte zeros[] = new byte[SMS_MSG_SIZE];
public static final String reserved = ".<>";
public static final int WTP_Invoke=1;
public static final int WTP_Result=2;
public static final int WTP_Ack=3;
public static final int WTP_Abort=4;
public static final int WTP_Segmented_Invoke=5;
public static final int WTP_Segmented_Result=6;
public static final int WTP_Negative_Ack=7;
public static final int TPI_Error=0;
public static final int TPI_Info=1;
public static final int TPI_Option=2;
public static final int TPI_Packet_Sequence_Number=3;
public static final int Option_TPI_Maximum_Receive_Unit=1;
public static final int Option_TPI_Total_Message_Size=2;
public static final int Option_TPI_Delay_Transmission_Time=3;
public static final int Option_TPI_Maximum_Group=4;
public static final int Option_TPI_Current_TID=5;
public static final int Option_TPI_No_Cached_TID=6;
CellularDatagram datagram;
int maxMsgSize = 0;
static WeakHashMap<String,CellularSocket> instances = new WeakHashMap<String,CellularSocket>();
static HashMap<String,Object> codes = new HashMap<String,Object>();
CellularInputStream in=null;
CellularOutputStream out=null;
String key;
TreeMap<CellularDatagram,Boolean> datagramMap=null;
boolean nbsHeaders=false, isWap=false;
int destPort, origPort, maxCount;
int numAvailable=0, refNum, refNumOut=0;
int type=UDP;
static{
  try{
    codes.put("Oa",new Character('@'));
    codes.put("$ ",new Character('$'));
    codes.put("!!",new Character('\u00A1'));
    codes.put("L-",new Character('\u00A3'));
    codes.put("so",new Character('\u00A7'));
    codes.put("??",new Character('\u00BF'));
    codes.put("A\"",new Character('\u00C4'));
    codes.put("A*",new Character('\u00C5'));
    codes.put("AE",new Character('\u00C6'));
    codes.put("C,",new Character('\u00C7'));
    codes.put("E\u00B4",new Character('\u00C9'));
    codes.put("N~",new Character('\u00D1'));
    codes.put("O\"",new Character('\u00D6'));
    codes.put("O/",new Character('\u00D8'));
    codes.put("U\"",new Character('\u00DC'));
    codes.put("ss",new Character('\u00DF'));
    codes.put("a`",new Character('\u00E0'));
    codes.put("a\u00B4",new Character('\u00E1'));
    codes.put("a\"",new Character('\u00E4'));
    codes.put("a*",new Character('\u00E5'));
    codes.put("ae",new Character('\u00E6'));
    codes.put("e`",new Character('\u00E8'));
    codes.put("e\u00B4",new Character('\u00E9'));
    codes.put("i`",new Character('\u00EC'));
    codes.put("i\u00B4",new Character('\u00ED'));
    codes.put("n~",new Character('\u00F1'));
    codes.put("o`",new Character('\u00F2'));
    codes.put("o\u00B4",new Character('\u00F3'));
    codes.put("o\"",new Character('\u00F6'));
    codes.put("o/",new Character('\u00F8'));
    codes.put("u`",new Character('\u00F9'));
    codes.put("u\u00B4",new Character('\u00FA'));
    codes.put("u\"",new Character('\u00FC'));
    codes.put("gd","delta");
    codes.put("gf","phi");
    codes.put("gg","gamma");
    codes.put("gl","lambda");
    codes.put("go","omega");
    codes.put("gp","pi");
    codes.put("gi","psi");
    codes.put("gs","sigma");
    codes.put("gt","theta");
    codes.put("gx","xi");
  }
  catch(Exception ex){ throw new Error(ex.toString()); }
}
protected CellularSocket(int type) throws SocketException {
  super(type==MOBILE? new MobileSocketImpl():new MultiSocketImpl(
    type==UDP? 2:type==NBS? 31:20,
    2,0,
    type==UDP? 0: cellularSocketInfo,0,0));
  this.type=type;
}
/** Creates a CellularSocket bound to local port */
public CellularSocket(byte[] loc, int port, int type)
  throws IOException{
  this(type);
  OwnSocketImpl socketImpl=getSocketImpl();
  socketImpl.create(false);
  socketImpl.bind(loc,port);
  System.out.println("cellular socket of type "+type+" bound to port "+port);
  in=null;
  out=null;
  key=null;
  nbsHeaders=false;
  maxMsgSize=type==UDP? ((Integer)socketImpl.getOption(java.net.SocketOptions.SO_SNDBUF)).intValue():SMS_MSG_SIZE;
  System.out.println("maxMsgSize="+maxMsgSize);
}
/** Creates a CellularSocket bound to local port and with remote address to which
  datagrams can be sent */
public CellularSocket(byte[] loc,int lport,byte[] rem,int rport,
  int origPort,boolean nbsHeaders,int type)
  throws IOException{
  this(loc,lport,type);
  OwnSocketImpl socketImpl=getSocketImpl();
  if(type==NBS){
    socketImpl.setIOControl(MultiSocketImpl.NBS_SETHEADERCODING, nbsHeaders? 1:0);
    if(origPort!=-1)
      socketImpl.setIOControl(-1877016572,origPort);
  }
  else this.nbsHeaders=nbsHeaders;
  socketImpl.addr=rem;
  socketImpl.setPort(rport);
  maxCount=type==UDP? udpMaxCount:nbsHeaders? nbsMaxCount:plainMaxCount;
  out=new CellularOutputStream(rem,rport,this);
  String key=new String(rem).trim();
  CellularSocket socket=instances.get(key);
  if(socket!=null)
    refNumOut=socket.getRefNumOut();
  instances.put(key,this);
  this.key=key;
}
public CellularSocket(byte[] loc,int lport,MultiDatagramPacket mdp,
  int type,String key)
  throws IOException{
  this(loc,lport,mdp.getAddress(),mdp.getPort(),0,false,type);
  instances.put(this.key=key,this);
  datagramMap=new TreeMap();
}
class CellularInputStream extends InputStream {
  Iterator iter;
  CellularDatagram datagram;
  boolean locked=true;
  byte[] data=null;
  int pos=0,index=0,markedPos=0,markedIndex=0,markedNumAvailable=0;
  CellularInputStream() throws IOException{
    iter=datagramMap.keySet().iterator();
    getMore();
  }
  final boolean getMore(){
    if(!iter.hasNext()){
      data=null;
      return true;
    }
    datagram=(CellularDatagram)iter.next();
    data=datagram.data;
    pos=0;
    ++index;
    return false;
  }
  public int read() throws IOException{
    if(data==null || (data.length<=pos && getMore()))
      return -1;
    --numAvailable;
    return data[pos++]&0xFF;
  }
  public int read(byte b[], int off, int len) throws IOException{
    if(data==null || (data.length<=pos && getMore()))
      return -1;
    int toRead=Math.min(data.length-pos,len);
    System.arraycopy(data,pos,b,off,toRead);
    numAvailable-=toRead;
    pos+=toRead;
    return toRead;
  }
  public long skip(long ln){
    long ret=Math.min(ln,available());
    ln=ret;
    while(ln>0){
      if(data==null|| (data.length<=pos && getMore()))
        return ret-ln;
      int n=(int)Math.min(data.length-pos,ln);
      pos+=n;
      numAvailable-=n;
      ln-=n;
    }
    return ret;
  }
  public int available(){
    return numAvailable;
  }
  public synchronized void mark(int readlimit){
    markedNumAvailable=numAvailable;
    markedIndex=index;
    markedPos=pos;
  }
  public synchronized void reset() throws IOException{
    numAvailable=markedNumAvailable;
    if(index!=markedIndex){
      iter=datagramMap.keySet().iterator();
      index=0;
      while(index<markedIndex){
        datagram=(CellularDatagram)iter.next();
        ++index;
      }
      data=datagram.data;
    }
    pos=markedPos;
  }
}
class CellularDatagram implements java.lang.Comparable{
  byte[] data;
  int refNum, fragNum;
  CellularDatagram(byte[] parentData,int maxLength,
    int dataStart,int refNum,int fragNum){
    data=new byte[maxLength-dataStart];
    System.arraycopy(parentData,dataStart,data,0,data.length);
    this.refNum=refNum;
    this.fragNum=fragNum;
  }
  public int compareTo(Object obj){
    return(fragNum-((CellularDatagram)obj).fragNum);
  }
}
class CellularOutputStream extends OutputStream{
  CellularSocket cellular;
  MultiDatagramPacket mdp;
  class ByteOutputStream extends ByteArrayOutputStream{
    byte[] getBuf(){
      return buf;
    }
  }
  ByteOutputStream out=new ByteOutputStream();
  boolean exceed=false;
  final String pad(String str,int maxLength){
    if(str.length()==maxLength) return str;
    StringBuffer sb=new StringBuffer(str);
    while(sb.length()<maxLength) sb.insert(0,'0');
    return sb.toString();
  }
  final String hex(int i,int maxLength){
    return pad(Integer.toHexString(i).toUpperCase(),maxLength);
  }
  CellularOutputStream(byte[] addr,int port,CellularSocket cellular){
    this.cellular=cellular;
    mdp=new MultiDatagramPacket(
      type==NBS? null:new byte[maxMsgSize],maxMsgSize,addr,port);
  }
  public void write(int b) throws IOException{
    if(out.size()>=maxCount){
      exceed=true;
      throw new IOException("Maximum count exceeded");
    }
    out.write(b);
  }
  public void write(byte b[]) throws IOException{
    write(b,0,b.length);
  }
  public void write(byte b[], int off, int len) throws IOException{
    if(out.size()+len>maxCount){
      exceed=true;
      if(out.size()<maxCount)
        out.write(b,off,maxCount-out.size());
      throw new IOException("Maximum count exceeded");
    }
    out.write(b,off,len);
  }
  public void close() throws IOException{
    try{
      out.flush();
      int size=out.size();
      if(size==0)
        return;
      byte[] msg=out.getBuf();
      if(exceed)
        System.arraycopy(dots,0,msg,size-dots.length,dots.length);
      if(type==CIMD){
        OwnSocketImpl socketImpl=getSocketImpl();
        mdp.setPort(socketImpl.getPort());
        int free=nbsHeaders? NBS_MSG_FREE:PLAIN_MSG_FREE;
        int totalNum=(size+free-1)/free;
        String hdr=nbsHeaders?
          "//SCKL"+hex(mdp.getPort(),4)+hex(getLocalPort(),4)+
          hex(getRefNumOut(),2)+hex(totalNum,2):
          "><"+pad(String.valueOf(getRefNumOut()),3)+"-"+
          pad(String.valueOf(totalNum),3)+"-";
        byte[] data=mdp.getData();
        int origPos=0,fragNum=1,dataStart;
        // A reserved character at the start of a line gets a leading ".." line
        boolean startPerCent=false;
        if(nbsHeaders && mdp.getPort()==TTML_PORT &&
          size+2<=maxCount){
          boolean lineStart=true;
          for(int ind=0;ind<size;ind++){
            if(lineStart && reserved.indexOf(msg[ind])!=-1){
              startPerCent=true;
              break;
            }
            lineStart=msg[ind]==0x0A;
          }
        }
        while(origPos<size){
          StringBuffer sb=new StringBuffer();
          sb.append(hdr);
          sb.append(nbsHeaders? hex(fragNum,2):
            pad(String.valueOf(fragNum),3));
          sb.append('\n');
          if(startPerCent){
            sb.append("..\n");
            startPerCent=false;
          }
          String startStr=sb.toString();
          dataStart=startStr.length();
          System.arraycopy(startStr.getBytes(),0,data,0,dataStart);
          int segmentSize=Math.min(SMS_MSG_SIZE-dataStart,size-origPos);
          System.arraycopy(msg,origPos,data,dataStart,segmentSize);
          dataStart+=segmentSize;
          System.arraycopy(zeros,0,data,dataStart,SMS_MSG_SIZE-dataStart);
          mdp.setLength(dataStart);
          cellular.send(mdp);
          origPos+=segmentSize;
          ++fragNum;
        }
      }
      else{
        mdp.setData(msg);
        mdp.setLength(size);
        cellular.send(mdp);
      }
    }
    finally{
      exceed=false;
      out.reset();
    }
  }
}
public InputStream getInputStream() throws IOException{
  if(in!=null) return in;
  if(datagramMap==null) throw new IOException("Input not supported");
  return in=new CellularInputStream();
}
public OutputStream getOutputStream() throws IOException{
  if(out==null) throw new IOException("Output not supported");
  return out;
}
public int getType(){ return type; }
public void close() throws IOException{
  try{
   if(out!=null) out.close();
  }
  finally{
    if(key!=null) instances.remove(key);
    super.close();
  }
}
public String toString(){
  OwnSocketImpl socketImpl=getSocketImpl();
  try{
    if(type==UDP) return java.net.InetAddress.getByAddress(socketImpl.addr).getHostAddress();
  }
  catch(java.net.UnknownHostException ex){}
  return new String(socketImpl.addr);
}
protected void finalize(){
  try{
    close();
  }
  catch(IOException ex){}
}
protected synchronized int getRefNumOut(){
  int i=refNumOut;
  if((refNumOut)<255)
    refNumOut++;
  else
    refNumOut=0;
  return i;
}
public int getRefNum() throws SocketException{
  return refNum;
}
public int getMaxMsgSize(){ return maxMsgSize; }
public boolean isWap(){return isWap;}
public int outSize(){ return out==null? -1:out.out.size(); }
public static int plainMaxCount=PLAIN_MSG_FREE*10;
public static int nbsMaxCount=NBS_MSG_FREE*3;
public static int udpMaxCount=4500;
public static long cellularSocketInfo;
/** Set the maximum number of SMSs for sending plain text */
public static void setMaxPlainMsgs(int plainMaxMsgs){
  plainMaxCount=plainMaxMsgs*PLAIN_MSG_FREE;
}
/** Set the maximum number of SMSs for sending text with NBS headers */
public static void setMaxNbsMsgs(int nbsMaxMsgs){
  nbsMaxCount=nbsMaxMsgs*NBS_MSG_FREE;
}
public static void setUdpMaxCount(int udpCount){
  udpMaxCount = udpCount;
}
private static void checkIndex(int ind,int length) throws IOException{
  if(ind<0 || ind>=length)
    throw new IOException("Malformed datagram");
}
public CellularSocket acceptDatagram() throws IOException{
  System.out.println("waiting for datagram");
  MultiDatagramPacket mdp=new MultiDatagramPacket(new byte[maxMsgSize],maxMsgSize);
  receive(mdp);
  System.out.println("received datagram with length "+mdp.getLength());
  (new HexDumpEncoder()).encodeBuffer(
    new ByteArrayInputStream(mdp.getData(),0,mdp.getLength()),System.out);
  boolean isWap=false;
  byte[] msg=mdp.getData();
  int length=mdp.getLength();
  int ind=0,refNum=0,fragNum=0,totalNum=-1;
  destPort=origPort=0;
  if(type==NBS){
    OwnSocketImpl socketImpl=getSocketImpl();
    refNum=socketImpl.getIOControl(MultiSocketImpl.NBS_REFNUM);
    totalNum=socketImpl.getIOControl(MultiSocketImpl.NBS_CONCATINFO);
  }
  else{
    int firstInt=msg[ind],pduType;
    boolean flev=false;
    boolean tvcl=false;
    boolean unknownPdu=false;
    if((firstInt&0x80)!=0) flev=true;
    // WTP runs over UDP, but not on the port of connectionless WSP, where every datagram is WSP
    pduType=type==UDP && getLocalPort()!=WAP_CL_PORT? (firstInt>>3)&0x0F:0;
    switch(pduType){
      case WTP_Invoke:
        tvcl=(firstInt&0x04)!=0;
        tvcl=(firstInt&0x02)!=0; // unused
        tvcl=(firstInt&0x01)!=0; // unused
        checkIndex(ind+3,length);
        ++ind;
        refNum=((msg[ind]&0xFF)<<8)|(msg[++ind]&0xFF);
        ++ind;
        int txid=msg[ind]>>6&0x03,
          cfn=(msg[ind]&0x20)!=0? 1:0,
          cfp=(msg[ind]&0x10)!=0? 1:0,
          hti=msg[ind]&0x03;
        break;
      case WTP_Result:
      case WTP_Ack:
      case WTP_Abort:
      case WTP_Segmented_Result:
      case WTP_Negative_Ack:
        break;
      case WTP_Segmented_Invoke:
        tvcl=(firstInt&0x04)!=0;
        tvcl=(firstInt&0x02)!=0; // unused
        tvcl=(firstInt&0x01)!=0; // unused
        checkIndex(ind+3,length);
        ++ind;
        int tid=((msg[ind]&0xFF)<<8)|(msg[++ind]&0xFF);
        ++ind;
        int psn=msg[ind]&0xFF;
        break;
      default:
        unknownPdu=true;
        break;
    }
    if(!unknownPdu){
      isWap=true;
      // Skip the transport information items that follow the header
      while(flev){
        ++ind;
        checkIndex(ind,length);
        flev=(msg[ind]&0x80)!=0;
        int tpiId=(msg[ind]>>3)&0x0F,tpiLength;
        if((msg[ind]&0x04)!=0){
          ++ind;
          checkIndex(ind,length);
          tpiLength=msg[ind]&0xFF;
        }
        else tpiLength=msg[ind]&0x03;
        int tpiEnd=ind+tpiLength;
        checkIndex(tpiEnd,length);
        switch(tpiId){
          case TPI_Error:{
            ++ind;
            checkIndex(ind,length);
            int errorCode=(msg[ind]>>4)&0x0F,
              badTpi=msg[ind]&0x0F;
            if(errorCode==2){
              ++ind;
              checkIndex(ind,length);
              int badOption=msg[ind]&0xFF;
            }
            break;
          }
          case TPI_Option:{
            ++ind;
            checkIndex(ind,length);
            int optionId=msg[ind]&0xFF;
            break;
          }
          case TPI_Packet_Sequence_Number:{
            ++ind;
            checkIndex(ind,length);
            int sequenceNum=msg[ind]&0xFF;
            break;
          }
          default:
            break;
        }
        while(ind<tpiEnd) ++ind;
      }
      // The data follows the last byte of the header and its items
      ++ind;
      if(type==UDP)
        maxCount=udpMaxCount;
      else
        maxCount=nbsMaxCount;
    }
    else{
      boolean headersFound=true;
      refNum=-1;
      if(type==UDP && (getLocalPort()==WAP_CO_PORT || getLocalPort()==WAP_CL_PORT)){
        headersFound=false;
        isWap=true;
      }
      else{
        for(int ind2=length-1;ind2>=0;ind2--){
          if((msg[ind2]&0xFF)<32 && "\t\n\r".indexOf(msg[ind2])==-1){
            headersFound=false;
            isWap=true;
            break;
          }
        }
      }
      if(type==UDP)
        maxCount=udpMaxCount;
      else if(!headersFound)
        maxCount=plainMaxCount;
      else if(length>1 && msg[0]=='/' && msg[1]=='/'){
        nbsHeaders=true;
        maxCount=nbsMaxCount;
      }
      else{
        nbsHeaders=false;
        maxCount=plainMaxCount;
        headersFound=length>=3 && msg[0]=='>' && msg[1]=='<' &&
          Character.isDigit((char)msg[2]);
        if(!headersFound)
          mdp.setPort(TEXT_PORT);
      }
      if(headersFound){
        StringBuffer sb=new StringBuffer();
        while(ind<length && "\u0000\t\n\r ".indexOf(msg[ind])==-1)
          sb.append((char)msg[ind++]);
        for(;ind<length;++ind)
          if("\u0000\t\n\r ".indexOf(msg[ind])==-1)
            break;
        String s=sb.toString().toUpperCase();
        try{
        if(nbsHeaders){
          int next;
          for(int ind2=2;ind2<s.length();ind2=next+2){
            next=s.indexOf("//",ind2);
            if(next==-1)
              next=s.length();
            int ind3;
            if(s.regionMatches(ind2,"CAT",0,3))
              ind3=ind2+3;
            else if(s.regionMatches(ind2,"SCKL",0,4)){
              destPort=Integer.parseInt(s.substring(ind2+4,ind2+8),16);
              if(next<=ind2+8)
                continue;
              origPort=Integer.parseInt(s.substring(ind2+8,ind2+12),16);
              ind3=ind2+12;
            }
            else if(s.regionMatches(ind2,"SCK",0,3)){
              destPort=Integer.parseInt(s.substring(ind2+3,ind2+5),16);
              if(next<=ind2+5)
                continue;
              origPort=Integer.parseInt(s.substring(ind2+5,ind2+7),16);
              ind3=ind2+7;
            }
            else{
              if(s.regionMatches(ind2,"SAP",0,3)){
                s.substring(3,7);
                s.substring(8,15);
              }
              continue;
            }
            refNum=Integer.parseInt(s.substring(ind3,ind3+2),16);
            totalNum=Integer.parseInt(s.substring(ind3+2,ind3+4),16);
            fragNum=Integer.parseInt(s.substring(ind3+4,ind3+6),16);
          }
        }
        else{
          StringTokenizer st=new StringTokenizer(s.substring(2),"-");
          if(st.hasMoreTokens()){
            refNum=Integer.parseInt(st.nextToken());
            if(st.hasMoreTokens()){
              totalNum=Integer.parseInt(st.nextToken());
              if(st.hasMoreTokens())
                fragNum=Integer.parseInt(st.nextToken());
            }
          }
        }
        }
        catch(IndexOutOfBoundsException ex){
          throw new IOException("Malformed datagram header");
        }
        catch(NumberFormatException ex){
          throw new IOException("Malformed datagram header");
        }
        if(origPort!=0)
          mdp.setPort(origPort);
        else if(destPort!=0)
          mdp.setPort(destPort);
        else
          mdp.setPort(TEXT_PORT);
      }
    }
  }
  key=new String(mdp.getAddress()).trim()+'/'+refNum;
  // Only the fragments of a message join its socket: a datagram of no total is a message alone
  CellularSocket cellularSocket=totalNum==-1? null:instances.get(key);
  if(cellularSocket==null)
    cellularSocket=new CellularSocket(getLocalByteAddress(),
      getLocalPort(),mdp,getType(),key);
  cellularSocket.datagramMap.put(new CellularDatagram(
    msg,length,ind,refNum,fragNum),
    Boolean.TRUE);
  cellularSocket.numAvailable+=length-ind;
  cellularSocket.isWap=isWap;
  System.out.println("totalNum="+totalNum+",size="+
    cellularSocket.datagramMap.size());
  System.out.println("mdp.port="+mdp.getPort()+",iswap="+isWap());
  return(totalNum==-1 || cellularSocket.datagramMap.size()==totalNum)?
    cellularSocket:null;
}
}
