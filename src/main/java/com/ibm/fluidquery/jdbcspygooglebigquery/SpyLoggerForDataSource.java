package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.PrintWriter;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Writes the spy log of a data source to a PrintWriter.
 */
public class SpyLoggerForDataSource {
	private PrintWriter writer;
	
	public SpyLoggerForDataSource ( PrintWriter writer ) {
		this.writer = writer;
	}
	
	public void println( String line ) {
		writer.println( line );
		writer.flush();
	}
	
	public String format( Xid xid ) {
		if (xid == null) {
			return "null";
		}
		return "Xid[formatId=" + xid.getFormatId() + ", globalTransactionId=" + hex( xid.getGlobalTransactionId() )
			+ ", branchQualifier=" + hex( xid.getBranchQualifier() ) + "]";
	}
	
	/**
	 * Flags by their XAResource names joined with '|', for example "TMJOIN|TMONEPHASE".
	 */
	public String format( int flags ) {
		if (flags == XAResource.TMNOFLAGS) {
			return "TMNOFLAGS";
		}
		int[] bits = { XAResource.TMENDRSCAN, XAResource.TMFAIL, XAResource.TMJOIN, XAResource.TMONEPHASE,
			XAResource.TMRESUME, XAResource.TMSTARTRSCAN, XAResource.TMSUCCESS, XAResource.TMSUSPEND };
		String[] names = { "TMENDRSCAN", "TMFAIL", "TMJOIN", "TMONEPHASE",
			"TMRESUME", "TMSTARTRSCAN", "TMSUCCESS", "TMSUSPEND" };
		StringBuilder out = new StringBuilder();
		int rest = flags;
		
		for (int i = 0; i < bits.length; i++) {
			if ((flags & bits[i]) != 0) {
				out.append( out.length() == 0 ? "" : "|" ).append( names[i] );
				rest &= ~bits[i];
			}
		}
		
		if (rest != 0) {
			out.append( out.length() == 0 ? "" : "|" ).append( "0x" ).append( Integer.toHexString( rest ) );
		}
		
		return out.toString();
	}
	
	/**
	 * The result of prepare by name: XA_OK or XA_RDONLY.
	 */
	public String describeCode( int code ) {
		switch (code) {
			case XAResource.XA_OK:
				return "XA_OK";
			case XAResource.XA_RDONLY:
				return "XA_RDONLY";
			default:
				return Integer.toString( code );
		}
	}
	
	/**
	 * Logs a delegate's failure and returns it as an XAException: an XAException as it is, anything
	 * else as XAER_RMERR with the failure as its cause.
	 */
	public XAException toXAException( Throwable t ) {
		println( "Exception: " + t );
		
		if (t instanceof XAException) {
			return (XAException) t;
		}
		XAException e = new XAException( t.toString() );
		e.errorCode = XAException.XAER_RMERR;
		e.initCause( t );
		return e;
	}
	
	private static String hex( byte[] bytes ) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder();
		
		for (byte b : bytes) {
			out.append( Character.forDigit( (b >> 4) & 0x0F, 16 ) ).append( Character.forDigit( b & 0x0F, 16 ) );
		}
		
		return out.toString();
	}
}
