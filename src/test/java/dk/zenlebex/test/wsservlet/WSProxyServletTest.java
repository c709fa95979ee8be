/*
 * Starts the webapp once in an embedded Jetty server and exercises it with real HTTP POSTs. Every
 * test goes through post, which sends a text/xml body, requires status 200 and returns the content
 * type and the body joined by a newline, so checks can use startsWith for the type and contains
 * for the body. The server and its base URL are static state shared by all tests: startJetty sets
 * them before any test runs and stopJetty runs after the last one.
 */
package dk.zenlebex.test.wsservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the webapp as web.xml registers it, in Jetty, with the shipped config/env.properties and dummyResponse.xml. */
public class WSProxyServletTest
{
  private static Server server;
  /**
   * Scheme, host and chosen port with no trailing slash; every path passed to post starts with a
   * slash.
   */
  private static String base;

  /**
   * Its root element matches the configured //req:DummyRequest rule. The concurrency test swaps
   * abc-123 for a per-request id so each answer can be matched to its request.
   */
  private static final String MATCHING_REQUEST =
      "<req:DummyRequest xmlns:req=\"http://zenlebex.dk/test/dummy/\">"
    + "<HovedOplysninger><TransaktionsID>abc-123</TransaktionsID>"
    + "<TransaktionsTid>2026-12-15T10:00:00</TransaktionsTid></HovedOplysninger>"
    + "</req:DummyRequest>";

  @BeforeClass
  public static void startJetty() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back from the first connector once
    // the server has started.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopJetty() throws Exception
  {
    server.stop();
  }

  private static String post(String path, String body) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/xml");
    con.setDoOutput(true);
    // An empty body writes zero bytes but still sends a POST.
    try (OutputStream out = con.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
    // Reading the status sends the request. Even the help and error pages must come back as 200,
    // or the test fails here.
    assertEquals(200, con.getResponseCode());
    try (InputStream in = con.getInputStream())
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Bytes are collected first and decoded as UTF-8 only at the end, so multibyte characters
      // are never split.
      int data;
      while ((data = in.read()) != -1) bos.write(data);
      return con.getContentType() + "\n" + new String(bos.toByteArray(), "UTF-8");
    }
  }

  @Test
  public void matchingRuleAnswersWithItsResponseFile() throws Exception
  {
    String answer = post("/any/endpoint", MATCHING_REQUEST);
    assertTrue(answer, answer.startsWith("text/xml"));
    assertTrue(answer, answer.contains("<ns2:Status>OK</ns2:Status>"));
    assertFalse(answer, answer.contains("<html>"));

    // a doctype naming an external DTD is read as before, without the server fetching the DTD
    answer = post("/", "<!DOCTYPE req:DummyRequest SYSTEM \"" + base + "/DummyRequest.dtd\">" + MATCHING_REQUEST);
    assertTrue(answer, answer.contains("<ns2:Status>OK</ns2:Status>"));
  }

  @Test
  public void hovedOplysningerAreCopiedFromTheRequestWhenPresent() throws Exception
  {
    String answer = post("/", MATCHING_REQUEST);
    assertTrue(answer, answer.contains("<ns1:TransaktionsID>abc-123</ns1:TransaktionsID>"));
    assertTrue(answer, answer.contains("<ns1:TransaktionsTid>2026-12-15T10:00:00</ns1:TransaktionsTid>"));

    // Without HovedOplysninger the answer keeps the values already in dummyResponse.xml, the same
    // ones the file-parameter test reads from the raw file.
    answer = post("/", "<req:DummyRequest xmlns:req=\"http://zenlebex.dk/test/dummy/\"/>");
    assertTrue(answer, answer.contains("<ns1:TransaktionsID>00000000-0000-0000-0000-000000000000</ns1:TransaktionsID>"));
    assertTrue(answer, answer.contains("<ns1:TransaktionsTid>2000-01-01T00:00:00</ns1:TransaktionsTid>"));

    // requests served at the same time each get their own values
    ExecutorService pool = Executors.newFixedThreadPool(8);
    List<Future<String>> answers = new ArrayList<Future<String>>();
    // 32 requests on 8 threads make served requests overlap. Futures keep submission order, so
    // index i belongs to id-i.
    for (int i = 0; i < 32; i++)
    {
      // A fresh final variable per iteration lets the lambda capture this request's id.
      final String id = "id-" + i;
      answers.add(pool.submit(() -> post("/", MATCHING_REQUEST.replace("abc-123", id))));
    }
    for (int i = 0; i < answers.size(); i++)
    {
      answer = answers.get(i).get();
      assertTrue(answer, answer.contains("<ns1:TransaktionsID>id-" + i + "</ns1:TransaktionsID>"));
    }
    // Runs only after every future has completed, so no submitted request is cut short.
    pool.shutdown();
  }

  @Test
  public void fileParameterAnswersWithTheNamedFile() throws Exception
  {
    // With the file parameter the body is ignored and may be empty.
    String answer = post("/?file=dummyResponse.xml", "");
    assertTrue(answer, answer.startsWith("text/xml"));
    assertTrue(answer, answer.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ns2:DummyResponse"));
    assertTrue(answer, answer.contains("<ns1:TransaktionsID>00000000-0000-0000-0000-000000000000</ns1:TransaktionsID>"));

    // only files beside the response files are served, not the configuration
    answer = post("/?file=config/env.properties", "");
    // A refused name yields the HTML help page with a message instead of the file.
    assertTrue(answer, answer.contains("<br>config/env.properties is not a response file name"));
    assertFalse(answer, answer.startsWith("text/xml"));
  }

  @Test
  public void otherRequestsGetTheHelpPageWithErrorAndConfiguration() throws Exception
  {
    String answer = post("/", "<req:OtherRequest xmlns:req=\"http://zenlebex.dk/test/dummy/\"/>");
    // The empty h3 means an unmatched but well-formed request carries no error text.
    assertTrue(answer, answer.contains("<html><h3></h3>"));
    assertTrue(answer, answer.contains("Current configuration:"));
    assertTrue(answer, answer.contains("[dummy.request.ns1=req|http://zenlebex.dk/test/dummy/]"));
    assertTrue(answer, answer.contains("[dummy.request1=//req:DummyRequest]"));
    assertTrue(answer, answer.contains("[dummy.request1.response=dummyResponse.xml]"));

    // the previous request's DOM must not answer for a body that is not XML
    post("/", MATCHING_REQUEST);
    // An empty body cannot be parsed, so the h3 must hold an error. A leftover DOM from the
    // previous matching request would have answered with XML instead.
    answer = post("/", "");
    assertTrue(answer, answer.contains("<html><h3>"));
    assertFalse(answer, answer.contains("<h3></h3>"));
    assertTrue(answer, answer.contains("[dummy.request1=//req:DummyRequest]"));
  }
}
