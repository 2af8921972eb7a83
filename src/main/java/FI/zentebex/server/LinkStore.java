/*
 * Keeps links and forms as LDAP organizationalUnit entries directly under one context. Each entry
 * holds its number in base 36 in postalAddress and its last use as a stamp in
 * physicalDeliveryOfficeName. saveLink either refreshes the entry that already holds the same URL
 * (and, for a form, the same method) or adds a new entry with the next number. loadLink finds an
 * entry by number, rebuilds a Link or Form and refreshes its stamp. cleanLinkStore removes entries
 * whose stamp is older than linkLifeSpan, and checkCleaning runs it on a background thread at most
 * once per that span.
 */
package FI.zentebex.server;

import FI.zentebex.common.Support;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

/**
 * Short term LDAP-based storage for links.
 */
public class LinkStore {
  /**
   * Used both as the idle time after which cleaning removes an entry and as the gap between
   * cleanings; 7*24*60*60*1000 is 604,800,000 ms, which still fits an int before widening to long.
   */
  public static long linkLifeSpan = 7*24*60*60*1000; // 7 days in ms
  /**
   * Start time of the last cleaning; since it is 0 at first, the first checkCleaning call always
   * starts one.
   */
  public static long cleaningTime = 0;
  /**
   * Highest link number handed out, shared by every LinkStore instance; 0 means it has not yet
   * been read back from the directory.
   */
  static long linkNumber = 0;
  LdapContext linkStoreContext;

  public LinkStore (LdapContext[] managedContexts) throws NamingException {
    // Each store works on its own context from W3Server.open, which close must hand back with the
    // same array.
    this.linkStoreContext = W3Server.open(getClass().getName(), managedContexts);
  }

  public void close (LdapContext[] managedContexts) {
    W3Server.close(linkStoreContext, managedContexts);
  }

  public void saveLink (Link link) throws NamingException, UnsupportedEncodingException {
    SearchResult searchResult = null;
    NamingEnumeration namingEnumeration = null;
    try {
      // Looks for at most one direct child entry (count limit 1) with this URL in description, and
      // for a form also its method in l, with filter values escaped.
      namingEnumeration = linkStoreContext.search(
        "",
        "(&(objectClass=organizationalUnit)(description=" + Support.escapeFilter(link.getUrl()) + ")" + (link instanceof Form ? "(l=" + Support.escapeFilter(((Form)link).getMethod()) + ")" : "") + ")",
        new SearchControls(javax.naming.directory.SearchControls.ONELEVEL_SCOPE, 1, 0, null, false, true)
      );
      // A missing base entry or an empty result leaves searchResult null, so the link is stored as
      // a new entry.
      if (namingEnumeration.hasMore()) searchResult = (SearchResult)namingEnumeration.next();
    } catch (NameNotFoundException e) {
    } catch (NoSuchElementException e) {
    } finally {
      if (namingEnumeration != null) namingEnumeration.close();
    }
    Attributes attributes = new BasicAttributes();
    // Every save sets the last-use stamp, so a saved link starts its life span anew.
    attributes.put("physicalDeliveryOfficeName", Support.generalizedTime(System.currentTimeMillis()));
    if (link instanceof Form) {
      Attribute street = new BasicAttribute("street");
      Vector fields = ((Form)link).fields;
      for (int i=0; i < fields.size(); i++) {
        // a field that the user fills is kept as "=" and its name
        Object field = fields.elementAt(i);
        // loadLink turns values with a leading "=" back into plain names and decodes the rest as
        // Field objects.
        street.add(field instanceof Field ? ((Field)field).toCoded() : "=" + field);
      }
      attributes.put(street);
      attributes.put("l", ((Form)link).getMethod());
      // The encoding type code is kept as decimal text and read back with Byte.parseByte.
      attributes.put("st", String.valueOf(((Form)link).getEncTypeCode()));
    }
    if (searchResult != null) { // the entry of the same URL and method takes the fields of this page
      // The existing number is reused, so earlier links to this page keep working; e.g. a
      // postalAddress of "1a" gives 46.
      link.number = Long.parseLong((String)searchResult.getAttributes().get("postalAddress").get(), 36);
      // REPLACE_ATTRIBUTE overwrites the stamp and, for forms, all coded fields, the method and
      // the encoding type.
      linkStoreContext.modifyAttributes(searchResult.getName(), linkStoreContext.REPLACE_ATTRIBUTE, attributes);

      return;
    }
    if (linkNumber == 0) { // numbering goes on after the links kept from earlier runs
      // Scans every entry for the largest base-36 number, so new numbers follow the entries
      // already in the directory.
      namingEnumeration = linkStoreContext.search("", "(objectClass=organizationalUnit)", new SearchControls(javax.naming.directory.SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] {"postalAddress"}, false, false));
      while (namingEnumeration.hasMore()) linkNumber = Math.max(linkNumber, Long.parseLong((String)((SearchResult)namingEnumeration.next()).getAttributes().get("postalAddress").get(), 36));
      namingEnumeration.close();
    }
    Attribute attribute = new BasicAttribute("objectClass");
    attribute.add("top");
    attribute.add("organizationalUnit");
    attributes.put(attribute);
    // The counter is incremented first; e.g. after a highest stored number of 46 the new link gets
    // 47, written as "1b". Should the increment wrap negative, the link gets 0 instead.
    attributes.put("postalAddress", Long.toString(link.number = (linkNumber += 1) < 0 ? 0 : linkNumber, 36));
    attributes.put("description", link.getUrl());
    // The entry's name comes from W3Server.makeName for the ou attribute; it is bound with no
    // object, only these attributes.
    linkStoreContext.rebind(W3Server.makeName(linkStoreContext, "ou"), null, attributes);
  } // saveLink

  public Link loadLink (long linkNumberToLoad, boolean isForm) throws NamingException, IOException {
    NamingEnumeration namingEnumeration = null;
    try {
      namingEnumeration = linkStoreContext.search(
        "",
        "(&(objectClass=organizationalUnit)(postalAddress=" + Long.toString(linkNumberToLoad, 36) + "))",
        new SearchControls(javax.naming.directory.SearchControls.ONELEVEL_SCOPE, 1, 0, null, false, true)
      );
      // A number with no entry ends in an IOException that names a form or a link.
      if (!namingEnumeration.hasMore()) throw new IOException("Failed to find " + (isForm ? "form" : "link"));
      SearchResult searchResult = (SearchResult)namingEnumeration.next();
      Attributes attributes = searchResult.getAttributes();
      Link link;
      if (isForm) {
        link = new Form();
        Vector fields = ((Form)link).fields;
        NamingEnumeration codedFields = attributes.get("street").getAll();
        while (codedFields.hasMore()) {
          String coded = (String)codedFields.next();
          // Values starting with "=" become plain name strings without the sign; the rest are
          // decoded as Field.
          fields.addElement(coded.startsWith("=") ? coded.substring(1) : new Field(coded));
        }
        ((Form)link).method = (String)attributes.get("l").get();
        ((Form)link).encTypeCode = Byte.parseByte((String)attributes.get("st").get());
      } else {
        link = new Link();
      }
      link.url = (String)attributes.get("description").get();
      link.number = linkNumberToLoad;
      link.time = System.currentTimeMillis();
      Attributes attributesToModify = new BasicAttributes();
      attributesToModify.put("physicalDeliveryOfficeName", Support.generalizedTime(System.currentTimeMillis()));
      // Loading also refreshes the stamp, so a link in use is not removed by cleaning.
      linkStoreContext.modifyAttributes(searchResult.getName(), linkStoreContext.REPLACE_ATTRIBUTE, attributesToModify);

      return link;
    } finally {
      if (namingEnumeration != null) namingEnumeration.close();
    }
  } // loadLink

  public void cleanLinkStore () throws NamingException, IOException {
    // Cutoff stamp: now minus linkLifeSpan.
    String time = Support.generalizedTime(System.currentTimeMillis() - linkLifeSpan);
    NamingEnumeration namingEnumeration = null;
    try {
      // Fetches only the stamp attribute of every direct child entry.
      namingEnumeration = linkStoreContext.search("", "(objectClass=organizationalUnit)", new SearchControls(javax.naming.directory.SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] {"physicalDeliveryOfficeName"}, false, false));
      try {
        while (namingEnumeration.hasMore()) {
          SearchResult searchResult = (SearchResult)namingEnumeration.next();
          // Stamps are compared as strings, lexically, against a cutoff made by the same
          // Support.generalizedTime.
          if (((String)searchResult.getAttributes().get("physicalDeliveryOfficeName").get()).compareTo(time) < 0) {
            linkStoreContext.unbind(searchResult.getName());
          }
        }
      } catch (NoSuchElementException e) {
      } finally {
        namingEnumeration.close();
      }
    } finally {
      if (namingEnumeration != null) namingEnumeration.close();
    }
  } // cleanLinkStore

  public static void checkCleaning (ServletContext servletContext) { // interval between cleanings is the life time of links
    // Example: with the 7-day span, a call 604,800,001 ms after the last cleaning starts a new
    // one. The time is reset before the thread runs, so calls right after it do not start another.
    if (System.currentTimeMillis() - cleaningTime > linkLifeSpan) {
      cleaningTime = System.currentTimeMillis();
      new LinkStoreCleaning(servletContext).start();
    }
  }
}
