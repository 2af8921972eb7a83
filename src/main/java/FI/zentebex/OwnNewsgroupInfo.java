package FI.zentebex;

import java.io.IOException;

/** Represents information about a newsgroup.
  */
public class OwnNewsgroupInfo
{
  /** Contains the newsgroup name.
    */
  public String name;

  /** Contains the total gross number of articles (including deleted) in
    * the newsgroup.
    */
  public int numberArticles;

  /** Contains the first article in the newsgroup.
    */
  public int firstArticle;

  /** Contains the last article in the newsgroup.
    */
  public int lastArticle;

  public OwnNewsgroupInfo(String name, int numberArticles,
                          int firstArticle, int lastArticle)
  {
    this.name = name;
    this.numberArticles = numberArticles;
    this.firstArticle = firstArticle;
    this.lastArticle = lastArticle;
  }

  /** Returns a &quot;pretty&quot; image.
    */
  @Override
  public String toString()
  {
    return "NewsgroupInfo[name=" + name +
           "[" + firstArticle + ", " + lastArticle + "]";
  }

  /** Reloads the object from the client.
    */
  public void reload(OwnNntpClient client) throws IOException
  {
    // GROUP also makes this group current on the client. Only first and last are refreshed, and
    // numberArticles keeps its old value.
    OwnNewsgroupInfo info = client.getGroup(name);
    firstArticle = info.firstArticle;
    lastArticle = info.lastArticle;
  }
}
