/*
 * Serves canned XML replies to web-service calls. Each GET or POST body is parsed into a DOM, and
 * the XPath expressions configured in config/env.properties are tried against it until one matches
 * and names a response file on the classpath. That file is parsed, its HovedOplysningerSvar
 * TransaktionsID and TransaktionsTid are overwritten with the request's HovedOplysninger values,
 * and it is written back as XML. Otherwise a classpath file named by the file parameter is sent as
 * it stands, or an HTML page listing errors and the configuration. Per-request data passes through
 * instance fields, which is why doGet is synchronized and resets some of them first.
 */
package dk.zenlebex.test.wsservlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WSProxyServlet extends HttpServlet
{
    
    private String headerText ;
    private String bodyText ;
    private Document signDoc;
    /**
     * Parsed request body, assigned by buildRequestDOM only when parsing succeeds and queried by
     * both XPath stages of doGet.
     */
    private Document reqDoc; 
    private Document resDoc; 
    /**
     * Classpath name of the chosen response file, or "" when no XPath matched; loadFileXmlDocument
     * reuses the field to hold file text.
     */
    private String responseDocument ;
    private String reqParam;
    /**
     * Accumulates the message of each failing step followed by a line break tag; doGet runs XPath
     * matching only while it is empty and prints it on the fallback page.
     */
    private String error = "";
    /**
     * Request input stream, kept so that doGet can close it at the end of the call.
     */
    private InputStream in;  
    /**
     * Namespace group key for the XPath currently being tried: the normalized property key plus
     * ".ns".
     */
    private String namespaceMatched = "";


    /**
     * Logs every request header name and value, then the indented request DOM, to standard output.
     */
    private void dumpHeader(HttpServletRequest req, Document doc) throws IOException {
      Enumeration en = req.getHeaderNames();
      while (en.hasMoreElements()) 
      {
        String pn = (String) en.nextElement();
        System.out.println("H:"+pn+"="+req.getHeader(pn)+"");
      }
      System.out.println("\n\n"+dump(doc)+"\n\n");
      
    }

    /**
     * Serializes a DOM to indented text without an XML declaration using an identity Transformer.
     * On a transformer error it logs and returns "", so callers always receive a string. The same
     * method produces both log dumps and the response body.
     */
    private String dump(Document doc) throws IOException {
      try
      {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        return writer.toString();
      } catch (TransformerConfigurationException ex) {
        System.out.println(""+ex);
        ex.printStackTrace();
      } catch (TransformerException ex) {
        System.out.println(""+ex);
        ex.printStackTrace();
      }
      return "";
    }

    /**
     * Reads the entire request body into memory one byte at a time, then parses it
     * namespace-aware. A parse failure is logged with the raw text and appended to error instead
     * of being thrown, so reqDoc is not reassigned.
     */
    private void buildRequestDOM(HttpServletRequest req) throws Exception
    {
       System.out.println("+buildRequestDOM");
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // the request body is untrusted: do not resolve external entities or load an external DTD
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
      DocumentBuilder docBuilder = dbf.newDocumentBuilder();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int data;
      in = req.getInputStream();
      while ((data = in.read()) != -1)
      {
        bos.write(data);
      }        
      // Decoded only for the failure log; the parser reads the raw bytes, so the document's own
      // encoding declaration applies.
      String xmlReq = new String(bos.toByteArray(), "UTF-8");
        try
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
          reqDoc = docBuilder.parse(bais);
        } catch (Exception ex) { 
          System.out.println("Error building DOM for input "+ex);
          System.out.println(xmlReq);
          error += ex.getMessage() + "\n<br>";
        }
      System.out.println("-buildRequestDOM");
    }

    /**
     * Returns the text of a classpath resource or null on any failure, also storing the result in
     * responseDocument. A missing resource makes the reader constructor throw, which lands in the
     * same catch and yields null.
     */
    private String loadFileXmlDocument(String fname)
    {
        try
        {
          // response files lie in the classpath's root folder; keep the name inside it
          if (fname.indexOf('/')>=0 || fname.indexOf('\\')>=0) throw new IOException(fname+" is not a response file name");
          BufferedReader in = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(fname)));
          responseDocument = "";
          String line;
          while ((line = in.readLine())!=null) responseDocument += line;
          in.close();
        } catch (Exception ex) { 
          System.out.println(""+ex);
          error += ex.getMessage() + "\n<br>";
          responseDocument = null;
        }
       finally {
          return responseDocument;
       }
    }
    
  
    
    /**
     * Parses the classpath resource named by responseDocument into resDoc, with namespace
     * awareness set by ns. It returns false and appends to error on failure, which lets doGet
     * retry without namespace awareness.
     */
    private boolean loadXmlDocument(boolean ns)
    {
        try
        {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setNamespaceAware(ns);
          DocumentBuilder builder = factory.newDocumentBuilder();
          resDoc = builder.parse(Thread.currentThread().getContextClassLoader().getResourceAsStream(responseDocument));
          return true;
        } catch (Exception ex) { 
          System.out.println(""+ex);
          error += ex.getMessage() + "\n<br>";
          return false;
        }
    }


    /**
     * Runs the whole pipeline for one request: configuration, request parsing, XPath matching,
     * response patching and output. Methods called here report failures through the error field
     * rather than by throwing.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        
        // Before we start, reset local variables.
        namespaceMatched="";
        error = "";
        System.out.println("Servlet called "+new Date().toString());
        System.out.println("+Initializing servlet");
        
        resp.setHeader("Cache-Control", "no-cache");   //Forces caches to obtain a new copy of the page from the origin server
        resp.setHeader("Pragma", "no-cache");          //Directs the browser to not cache a page
        resp.setDateHeader("Expires", 0);              //Causes the proxy cache to see the page as "stale"
        
        System.out.println("Caching disabled in response, char encoding detected=" + req.getCharacterEncoding());
                
        // Optional classpath file name, sent verbatim only when no matched response was sent.
        reqParam = req.getParameter("file");
        System.out.println("reqParam="+reqParam);
        
        // Loads the properties into the static cfg on every call; keys are added or overwritten,
        // never removed.
        readProperties();
        System.out.println("Resources loaded");

        System.out.println("-Initializing servlet");
        
        System.out.println("+Parsing incoming request");
        try
        {
          buildRequestDOM(req);  
          System.out.println("created DOM for request");
        } catch (Exception ex) { System.out.println(""+ex);
          error += ex.getMessage() + "\n<br>";
        }            
        
        try
        {
          dumpHeader(req, reqDoc);
          System.out.println("Headers dumped");
        } catch (IOException ex) {
            System.out.println(""+ex);
            error += ex.getMessage() + "\n<br>";
            ex.printStackTrace();
        }

        System.out.println("-Parsing incoming request");
           
        System.out.println("+Configuration");
        // Every property rendered as a [key=value] line, for display on the fallback page.
        String cfgContent = "";
        // Empty means no XPath has matched yet; the response stage checks for this.
        responseDocument = "";
        // Load Namespaces in memory
        Hashtable<String,Hashtable> htbNamespaces = new Hashtable<String,Hashtable>();
        Enumeration<?> propertyNames = cfg.propertyNames();
        while (propertyNames.hasMoreElements())
        {
          String key = (String) propertyNames.nextElement();
          String val = cfg.getProperty(key);
          cfgContent += "["+key+"="+val+"]\n";

          String keyIndex = key;
          // Strips digits from the last dot-separated segment only, so numbered keys share a
          // group: svc.ns1 and svc.ns2 both become svc.ns, svc1.ns stays svc1.ns, and a key with
          // no dot, such as svc2, becomes svc.
          int ldi = keyIndex.lastIndexOf('.');
          keyIndex = keyIndex.substring(0,ldi+1) +
            keyIndex.substring(ldi+1).replaceAll("[0-9]","");          
          
          if (keyIndex.endsWith(".ns"))
          {
            // The value format is prefix|uri, and a value missing either token is skipped. For
            // example, svc.ns1=a|urn:x binds a to urn:x in group svc.ns.
            StringTokenizer st=new StringTokenizer(val,"|");

            String prefix; if (st.hasMoreTokens()) prefix = (String) st.nextElement(); else continue;
            String uri; if (st.hasMoreTokens()) uri = (String) st.nextElement(); else continue;
            // A prefix repeated within one group keeps whichever value is enumerated last, and
            // property enumeration order is unspecified.
            if (htbNamespaces.containsKey(keyIndex))
            {
              
              Hashtable htbCurNs = htbNamespaces.get(keyIndex);
              htbCurNs.put(prefix, uri);
              htbNamespaces.put(keyIndex, htbCurNs);
              System.out.println("NS Created: "+prefix+"="+uri+" under index="+keyIndex);
            } else
            {
              Hashtable htbNewNs = new Hashtable();
              htbNewNs.put(prefix, uri);
              htbNamespaces.put(keyIndex, htbNewNs);
              System.out.println("NS Created: "+prefix+"="+uri+" under index="+keyIndex);
            }
          }
        }
        
        System.out.println("-Configuration");
        
        // Matching runs only when no earlier step recorded an error, such as a request body that
        // failed to parse.
        if (error.equals(""))
        {
    
          System.out.println("+XPATH analysis");
          // Every other property is treated as an XPath, visited in the unspecified enumeration
          // order of the properties.
          Enumeration<?> prop = cfg.propertyNames();
          while (prop.hasMoreElements())
          {
           
            try 
            {
              String key = (String) prop.nextElement();
              String val = cfg.getProperty(key);
              String keyIndex = key;
              int ldi = keyIndex.lastIndexOf('.');
              keyIndex = keyIndex.substring(0,ldi+1) + keyIndex.substring(ldi+1).replaceAll("[0-9]","");
              // Namespace entries and the .secured and .response companions of an XPath key are
              // not expressions themselves. Only the .ns test uses the digit-stripped key.
              if (keyIndex.endsWith(".ns") || key.endsWith(".secured") || key.endsWith(".response"))
              {
                continue; // Skip
              }

              System.out.println("Trying response based on...  ["+key+"="+val+"]");
              
              // first one who gives response wins.
                        
              namespaceMatched = keyIndex+".ns";

              XPathFactory xpf = XPathFactory.newInstance();
              XPath path = xpf.newXPath();
              // The XPath key svc (or svc2) looks up group svc.ns; a key with no such group gets
              // an empty table, so none of its prefixes resolve.
              Hashtable htbCurNs = htbNamespaces.get(namespaceMatched);
              if (htbCurNs==null) htbCurNs = new Hashtable();
              
              System.out.println(htbCurNs.size()+" namespaces configured");
                path.setNamespaceContext(new DynamicNameSpaceContext(htbCurNs));
              
              // Yields the first matching node, or null when nothing matches. An invalid
              // expression throws XPathExpressionException; the catch records it and the loop
              // moves on to the next property.
              Node match = (Node) path.evaluate(val, reqDoc, XPathConstants.NODE);

              
              if (match==null) { 
                System.out.println("No match");
                continue; 
              }
              else
              {
                
                // The response file name is stored under the XPath key plus .response. If it is
                // missing, the value is "", so the loop still stops here but later counts as no
                // match.
                responseDocument = cfg.getProperty(key+".response", "");
                System.out.println("Name="+match.getNodeName());
                System.out.println("Type="+match.getNodeType());
                System.out.println("Value="+match.getNodeValue());
                System.out.println("Content="+match.getTextContent());
               
                break;
              }
              
            } catch (javax.xml.xpath.XPathExpressionException ex)
            {
              System.out.println("No match, exception during mathing:\" "+ex+"\"");
              ex.printStackTrace();
              error += ex.getMessage() + "\n<br>";
            }
          }
        }// End of NO-ERROR
        System.out.println("-XPATH analysis");

        System.out.println("+HovedOplysninger");
        // Ok, we have a file name, a header and a datafile to fake a response.
        
        PrintWriter pw = null;
        boolean skipResponse = false;
        boolean ok = false;
        // An empty file name skips the canned response. Otherwise the file is parsed
        // namespace-aware first and, if that fails, again without namespace awareness.
        if (responseDocument.equals("")) skipResponse = true; else
        {
          ok = loadXmlDocument(true);
          if (ok==false) // try again without ns-awareness
          {
            ok = loadXmlDocument(false);
          }
        }
        if (ok && !skipResponse) 
        {
          
          System.out.println("Modifying response header HovedOplysninger");
          try
          {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath path = xpf.newXPath();            
            // These paths have no prefixes, so in a namespace-aware request DOM they match only
            // elements in no namespace.
            Node h_transID = (Node) path.evaluate("//HovedOplysninger/TransaktionsID", reqDoc, XPathConstants.NODE);
            Node h_transTS = (Node) path.evaluate("//HovedOplysninger/TransaktionsTid", reqDoc, XPathConstants.NODE);
            // The response side is queried through ns1, bound here to the same URI that
            // FixedNamespaceContext returns.
            Hashtable htbCurNs = new Hashtable();
              htbCurNs.put("ns1", "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/");
              htbCurNs.put("ns2", "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/");
            path.setNamespaceContext(new DynamicNameSpaceContext(htbCurNs));
            
            Node b_respNode = (Node) path.evaluate("//ns1:HovedOplysningerSvar", resDoc, XPathConstants.NODE);
            Node b_transID = (Node) path.evaluate("//ns1:HovedOplysningerSvar/ns1:TransaktionsID", resDoc, XPathConstants.NODE);
            Node b_transTS = (Node) path.evaluate("//ns1:HovedOplysningerSvar/ns1:TransaktionsTid", resDoc, XPathConstants.NODE);
            System.out.println("Nodes found: "+h_transID+", "+h_transTS+", "+b_respNode+", "+b_transID+", "+b_transTS);
            // The ID and time are copied only when all four nodes exist; otherwise the response is
            // sent with its original values.
            if (h_transID!=null && h_transTS != null && b_transID!=null && b_transTS!=null)
            {
                b_transID.setTextContent( h_transID.getTextContent());
                b_transTS.setTextContent( h_transTS.getTextContent());
            }
          } 
          catch (NullPointerException ne) { error += ne.getMessage() + "\n<br>"; skipResponse = true; ne.printStackTrace(); }
          catch (XPathExpressionException ex) { System.out.println("HovedOplysninger error "+ex); error += ex.getMessage() + "\n<br>"; ex.printStackTrace(); }

          // Also reached after an XPath error, in which case resDoc is sent without the copied
          // values. Only a NullPointerException above suppresses sending.
          if (!skipResponse)
          {
          
            resp.setContentType("text/xml; charset=\"utf-8\"");
            pw = resp.getWriter();          
            System.out.println("Sending response");
            pw.println(""+dump(resDoc));
          }
        } else 
        {
          // Covers both "no XPath matched" and "response file failed to parse", handing over to
          // the file parameter or the help page.
          skipResponse = true;
          System.out.println("No HovedOplysninger present in request");
        }
        System.out.println("-HovedOplysninger");
        
        
        String fileDocument;
        // The file parameter is used only when no matched response went out, and the help page
        // only when that file also cannot be read. For example, if nothing matched and
        // file=dummy.xml exists on the classpath, its text is sent with line breaks removed.
        if (reqParam!=null && skipResponse && (fileDocument = loadFileXmlDocument(reqParam))!=null)
        {
          System.out.println("+Parsing Response file");
          resp.setContentType("text/xml; charset=\"utf-8\"");
          pw = resp.getWriter();          
          System.out.println("Sending response file");
          pw.println(""+fileDocument);
          System.out.println("-Parsing Response file");
        } else if (skipResponse)
        {
          System.out.println("+Parsing default response");
          
          // No content type is set here, unlike the XML branches; the page lists the collected
          // errors, usage help and the current configuration.
          pw = resp.getWriter();
          System.out.println("Sending response");
          pw.println("<html><h3>" + error + "</h3><pre>");
          pw.println("Please configure a set of name = value pairs, one for the xpath and one for the response filename");
          pw.println("Names follows the syntax for java Properties");
          pw.println("Values are either an xpath expression or a filename.ext, i.e. dummyResponse.xml");
          pw.println("NB. Plese note that a property name ending with .response points out the response file");
          pw.println(" associated with the property name for the xpath, where the property name gets .response appended");
          pw.println("Current configuration:");
          pw.println("");
          pw.println(""+cfgContent);
          pw.println("</pre></html>");
          System.out.println("-Parsing default response");
          
        }
        // Closes the request stream kept in the in field, then the response writer.
        if (in!=null) in.close();
        if (pw!=null) pw.close();
        System.out.println("DONE");
        System.out.println("Servlet exiting "+new Date().toString());
    }

    /**
     * A POST is handled exactly like a GET, with its body read as the request document.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req,resp);
        // all get and posts handled into same thread
    }
    /**
     * Static, so it is shared by every instance of the servlet; it is created on first use and
     * reloaded on each request.
     */
    static Properties cfg;
    /**
     * A missing or unreadable file is only logged, leaving cfg with whatever earlier loads put in
     * it.
     */
    private void readProperties()
    {
        if (cfg == null) cfg = new Properties();

        try
        {
          InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/env.properties");
          
          cfg.load(in);
          in.close();
        } catch (Exception ex) 
        { 
          System.out.println("Properties could not be read");
        }
    }
    
    
  /**
   * Picks the key for verifying an XML signature from the KeyValue entries of its KeyInfo: the
   * first one whose public key algorithm fits the signature method wins.
   */
  private static class KeyValueKeySelector extends KeySelector {
   public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    if (keyInfo == null) {
     throw new KeySelectorException("Null KeyInfo object!");
    }
    SignatureMethod sm = (SignatureMethod) method;
    List list = keyInfo.getContent();

    for (int i = 0; i < list.size(); i++) {
     XMLStructure xmlStructure = (XMLStructure) list.get(i);
     if (xmlStructure instanceof KeyValue) {
      PublicKey pk = null;
      try {
       pk = ((KeyValue) xmlStructure).getPublicKey();
      } catch (KeyException ke) {
       throw new KeySelectorException(ke);
      }
      // make sure algorithm is compatible with method
      if (algEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
       return new SimpleKeySelectorResult(pk);
      }
     }
    }
    // Reached when KeyInfo has no KeyValue at all, or none with a compatible algorithm.
    throw new KeySelectorException("No KeyValue element found!");
   }

   //@@@FIXME: this should also work for key types other than DSA/RSA
   static boolean algEquals(String algURI, String algName) {
    // True only for DSA with DSA_SHA1 or RSA with RSA_SHA1, compared case-insensitively; any other
    // pair, such as an RSA key with a SHA-256 RSA URI, gives false.
    if (algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) {
     return true;
    } else if (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1)) {
     return true;
    } else {
     return false;
    }
   }
  }
  
  /**
   * Wraps the selected public key so that signature validation can retrieve it through getKey.
   */
  private static class SimpleKeySelectorResult implements KeySelectorResult {
   private PublicKey pk;
   SimpleKeySelectorResult(PublicKey pk) {
    this.pk = pk;
   }
   public Key getKey() { return pk; }
  }

}
