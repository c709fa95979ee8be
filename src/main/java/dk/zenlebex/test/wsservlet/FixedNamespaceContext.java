/*
 * Maps the prefixes ns1 and ns2 to the same fixed namespace URI and every other prefix to null,
 * while reverse lookups always return null.
 */
package dk.zenlebex.test.wsservlet;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

final class FixedNamespaceContext implements NamespaceContext
{
    
  final WSProxyServlet outer;
  
  FixedNamespaceContext(WSProxyServlet _outer)
  {
    this.outer = _outer;
  }  
  
  public String getNamespaceURI(String prefix)
  {
    String uri;
    // prefix must not be null, because equals is called on it directly.
    if (prefix.equals("ns1")) 
      uri = "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/";
    else if (prefix.equals("ns2")) 
      uri = "http://zenlebex.dk/begrebsmodel/xml/schemas/kontekst/2007/05/31/";
    else 
      uri = null;
            
    return uri;
  }

  public Iterator getPrefixes(String val)
  {
    return null;
  }

  public String getPrefix(String uri)
  {
    return null;
  }
  
}
