package com.ibm.fluidquery.jdbcspygooglebigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

class SpyXAResourceTest
{
  private final List<String> calls = new ArrayList<>();
  private final StringWriter out = new StringWriter();
  private final SpyLoggerForDataSource logger = new SpyLoggerForDataSource(new PrintWriter(out));

  private final Xid xid = new Xid()
  {
    public int getFormatId() { return 7; }
    public byte[] getGlobalTransactionId() { return new byte[] {1, (byte)0xAB}; }
    public byte[] getBranchQualifier() { return new byte[] {2}; }
  };

  private final XAResource delegate = new XAResource()
  {
    public void commit(Xid x, boolean onePhase) throws XAException
    {
      calls.add("commit " + onePhase);
      if (onePhase)
        throw new IllegalStateException("broken link");
    }
    public void end(Xid x, int flags) { calls.add("end " + flags); }
    public void forget(Xid x) throws XAException { throw new XAException(XAException.XAER_NOTA); }
    public int getTransactionTimeout() { return 30; }
    public boolean isSameRM(XAResource other) { return other == this; }
    public int prepare(Xid x) { calls.add("prepare"); return XA_RDONLY; }
    public Xid[] recover(int flag) { return flag == TMNOFLAGS ? null : new Xid[] {xid}; }
    public void rollback(Xid x) { calls.add("rollback"); }
    public boolean setTransactionTimeout(int seconds) { return true; }
    public void start(Xid x, int flags) { calls.add("start " + flags); }
  };

  @Test
  void callsAreLoggedWithArgumentsAndResults() throws Exception
  {
    SpyXAResource spy = new SpyXAResource(delegate, logger);

    spy.start(xid, XAResource.TMJOIN | XAResource.TMRESUME);
    assertEquals(XAResource.XA_RDONLY, spy.prepare(xid));
    assertEquals(1, spy.recover(XAResource.TMSTARTRSCAN).length);
    assertEquals(null, spy.recover(XAResource.TMNOFLAGS));
    // a wrapper given to isSameRM is compared as the resource it wraps
    assertTrue(spy.isSameRM(new SpyXAResource(delegate, logger)));

    assertEquals(List.of("start " + (XAResource.TMJOIN | XAResource.TMRESUME), "prepare"), calls);
    String log = out.toString();
    assertTrue(log.contains(spy + ".start(Xid xid, int flags)"), log);
    assertTrue(log.contains("xid = Xid[formatId=7, globalTransactionId=01ab, branchQualifier=02]"), log);
    assertTrue(log.contains("flags = TMJOIN|TMRESUME"), log);
    assertTrue(log.contains("OK (XA_RDONLY)"), log);
    assertTrue(log.contains("==> Xid[formatId=7"), log);
    assertTrue(log.contains("OK (Xid[1])"), log);
    assertTrue(log.contains("OK (null)"), log);
    assertTrue(log.contains("OK (true)"), log);
  }

  @Test
  void delegateFailuresComeOutAsXAExceptions()
  {
    SpyXAResource spy = new SpyXAResource(delegate, logger);

    XAException e = assertThrows(XAException.class, () -> spy.commit(xid, true));
    assertEquals(XAException.XAER_RMERR, e.errorCode);
    assertTrue(e.getCause() instanceof IllegalStateException);

    XAException own = assertThrows(XAException.class, () -> spy.forget(xid));
    assertEquals(XAException.XAER_NOTA, own.errorCode);

    String log = out.toString();
    assertTrue(log.contains("onePhase = true"), log);
    assertTrue(log.contains("Exception: java.lang.IllegalStateException: broken link"), log);
    assertEquals(-1, log.indexOf("OK"), log);
  }
}
