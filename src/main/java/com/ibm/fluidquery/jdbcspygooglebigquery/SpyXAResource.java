/*
 * Wraps another XAResource and writes a trace of each transaction call to a
 * SpyLoggerForDataSource. Every method prints a header naming this instance and the method, then
 * its arguments. It then calls the wrapped resource and prints "OK" with any result. Any Throwable
 * from the wrapped resource is turned into an XAException by the logger and rethrown, so callers
 * only ever see XAException. Instances are numbered from a class-wide counter, and toString puts
 * that number on every header line.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SpyXAResource implements XAResource {
	private static String footprint =
		 "$Revision: #1 $";
	
	/**
	 * The resource every call is forwarded to; isSameRM also reads it from other spies to unwrap
	 * them.
	 */
	private XAResource delegate;
	private SpyLoggerForDataSource logger;
	/**
	 * Per-instance label shown in log headers, for example "XAResource[3]" for the third spy
	 * created.
	 */
	private int instanceId;
	private static int instanceCount = 0;
	
	public SpyXAResource ( XAResource delegate, SpyLoggerForDataSource logger ) {
		this.delegate = delegate;
		this.logger = logger;
		// The increment runs under the class lock so spies built on different threads never get
		// the same number; numbering starts at 1.
		synchronized (SpyXAResource.class) {
			this.instanceId = ++instanceCount;
		}
	}
	
	public void commit( Xid xid, boolean onePhase ) throws XAException {
		logger.println( "\n" + this + ".commit(Xid xid, boolean onePhase)" );
		logger.println( "xid = " + logger.format( xid ) );
		logger.println( "onePhase = " + onePhase );
		
		// Catching Throwable rather than XAException means runtime errors from the delegate are
		// also reported to the caller as XAException.
		try {
			delegate.commit( xid, onePhase );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		// Printed only when the delegate returned normally, so a trace with no "OK" after a header
		// marks a failed call.
		logger.println( "OK" );
	}

	public void end( Xid xid, int flags ) throws XAException {
		logger.println( "\n" + this + ".end(Xid xid, int flags)" );
		logger.println( "xid = " + logger.format( xid ) );
		logger.println( "flags = " + logger.format( flags ) );
		
		try {
			delegate.end( xid, flags );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK" );
	}

	public void forget( Xid xid ) throws XAException {
		logger.println( "\n" + this + ".forget(Xid xid)" );
		logger.println( "xid = " + logger.format( xid ) );
		
		try {
			delegate.forget( xid );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK" );
	}

	public int getTransactionTimeout() throws XAException {
		logger.println( "\n" + this + ".getTransactionTimeout()" );
		
		int out;
		
		try {
			out = delegate.getTransactionTimeout();
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK (" + out + ")" );
		return out;
	}

	public int prepare( Xid xid ) throws XAException {
		logger.println( "\n" + this + ".prepare(Xid xid)" );
		logger.println( "xid = " + logger.format( xid ) );
		
		int out;
		
		try {
			out = delegate.prepare( xid );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		// The vote is passed through describeCode so the log shows a readable form of the return
		// code; the raw int is still returned.
		logger.println( "OK (" + logger.describeCode( out ) + ")" );
		return out;
	}

	public Xid[] recover( int flag ) throws XAException {
		logger.println( "\n" + this + ".recover(int flag)" );
		logger.println( "flag = " + logger.format( flag ) );
		
		Xid[] out;
		
		try {
			out = delegate.recover( flag );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		// A null array from the delegate is logged and returned as null rather than being treated
		// as empty.
		if ( out == null )
		{
			logger.println( "OK (null)" );
			return null;
		}
		
		// Each recovered Xid is logged on its own "==>" line before the count, for example two
		// Xids give two such lines and then "OK (Xid[2])".
		for ( int i = 0; i < out.length; i++ ) logger.println( "==> " + logger.format( out[ i ] ) );
		logger.println( "OK (Xid[" + out.length + "])" );
		return out;
	}

	public void rollback( Xid xid ) throws XAException {
		logger.println( "\n" + this + ".rollback(Xid xid)" );
		logger.println( "xid = " + logger.format( xid ) );
		
		try {
			delegate.rollback( xid );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK" );
	}

	public boolean setTransactionTimeout( int seconds ) throws XAException {
		logger.println( "\n" + this + ".setTransactionTimeout(int seconds)" );
		logger.println( "seconds = " + seconds );
		
		boolean out;
		
		try {
			out = delegate.setTransactionTimeout( seconds );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK (" + out + ")" );
		return out;
	}

	public void start( Xid xid, int flags ) throws XAException {
		logger.println( "\n" + this + ".start(Xid xid, int flags)" );
		logger.println( "xid = " + logger.format( xid ) );
		logger.println( "flags = " + logger.format( flags ) );
		
		try {
			delegate.start( xid, flags );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK" );
	}

	public boolean isSameRM( XAResource xares ) throws XAException {
		logger.println( "\n" + this + ".isSameRM(XAResource xares)" );
		logger.println( "xares = " + xares );
		
		boolean out;
		
		try {
			// If the argument is another spy, its wrapped resource is passed instead, so the
			// delegate compares real resources rather than a wrapper it does not know.
			XAResource realArg = (xares instanceof SpyXAResource) ? ((SpyXAResource) xares).delegate : xares;
			out = delegate.isSameRM( realArg );
		} catch (Throwable t) {
			throw logger.toXAException( t );
		}
		
		logger.println( "OK (" + out + ")" );
		return out;
	}

	/**
	 * Final so subclasses cannot change the label that every log header relies on.
	 */
	public final String toString() { return ("XAResource[" + instanceId + "]"); }
}
