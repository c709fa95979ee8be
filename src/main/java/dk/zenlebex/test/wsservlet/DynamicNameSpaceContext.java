/*
 * Resolves XPath namespace prefixes from a prefix-to-URI table given to the constructor, logging
 * the table and every lookup to standard output. The constructor wraps the table in an anonymous
 * NamespaceContext stored in ctx, and the outer getNamespaceURI delegates to it. Reverse lookups
 * (getPrefix, getPrefixes) always return null.
 */
package dk.zenlebex.test.wsservlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class DynamicNameSpaceContext implements NamespaceContext
{

  
  /**
   * Assigned once at the end of the constructor; the null check in getNamespaceURI returns null
   * for any lookup made before that.
   */
  private NamespaceContext ctx = null;
  
  public String getNamespaceURI(String prefix)
  {
    if (ctx!=null)
    {
      return ctx.getNamespaceURI(prefix);
    } else return null;    
  }

  public Iterator getPrefixes(String val)
  {
    return null;
  }

  public String getPrefix(String uri)
  {
    return null;
  }
  
  
  /**
   * table must not be null: its size is read here before the null checks inside the inner context
   * run, so a null table throws NullPointerException at construction.
   */
  public DynamicNameSpaceContext(final Hashtable table)
  {
      System.out.println("+DynamicNameSpaceContext NS.Size="+table.size());
    Enumeration keys = table.keys();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      System.out.println(key+":"+table.get(key));
    }

    ctx = new NamespaceContext()
    {
      public String getNamespaceURI(String prefix) {
        String uri = null;
        if (table!=null)
          System.out.println("+getNamespaceURI prefix="+prefix+" gotUri="+table.containsKey(prefix)+" NS.Size="+table.size());
        else System.out.println("No namespaces set datastructure is "+table);
        // An unknown prefix yields null rather than an exception; with table {a=urn:x}, prefix a
        // gives urn:x and prefix b gives null.
        if (table!=null && (table.containsKey(prefix))) 
        {  
          uri = (String) table.get(prefix);
        } else uri=null;
        System.out.println("-getNamespaceURI uri="+uri);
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
      
    };        
        System.out.println("-DynamicNameSpaceContext");

  }  
}
