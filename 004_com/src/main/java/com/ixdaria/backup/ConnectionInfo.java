/*
 * Holds a connection's host and label plus two URL/path pairs, one for HTTP and one for everything
 * else. The protocol field chooses the pair: the effective getters and setters use the HTTP pair
 * only when protocol is exactly "http", and any other value, including null, uses the plain pair.
 * Equality looks only at the four URL and path strings and at the enabled flag.
 */
package com.ixdaria.backup;

public class ConnectionInfo extends BackupSetConnection
{
  /**
   * Starts true; in this class it is read only by equals, on the object being compared against.
   */
  boolean enabled = true;
  private String httpUrl;
  private String httpPath;
  private String url;
  private String path;
  private String host;
  private String label;
  private String protocol;
  
  /**
   * Null arguments become empty strings, so every getter except getProtocol starts out non-null;
   * protocol stays null until setProtocol, so the plain url/path pair is in effect.
   */
  public ConnectionInfo(String s, String s1, String s2, String s3, String s4, String s5)
  {
    host = s == null ? "" : s;
    label = s1 == null ? "" : s1;
    httpUrl = s2 == null ? "" : s2;
    httpPath = s3 == null ? "" : s3;
    url = s4 == null ? "" : s4;
    path = s5 == null ? "" : s5;
  }
  
  public final boolean isEnabled()
  {
    return enabled;
  }
  
  public final String getHttpUrl()
  {
    return httpUrl;
  }
  
  public final String getHttpPath()
  {
    return httpPath;
  }
  
  public final String getUrl()
  {
    return url;
  }
  
  public final String getPath()
  {
    return path;
  }
  
  public final void setHttpUrl(String value)
  {
    httpUrl = value;
  }
  
  public final void setHttpPath(String value)
  {
    httpPath = value;
  }
  
  public final void setUrl(String value)
  {
    url = value;
  }
  
  public final void setPath(String value)
  {
    path = value;
  }
  
  public final String getLabel()
  {
    return label;
  }
  
  public final String getProtocol()
  {
    return protocol;
  }
  
  public final void setProtocol(String value)
  {
    protocol = value;
  }
  
  public final String getEffectiveUrl()
  {
    if ("http".equals(protocol))
    {
      return getHttpUrl();
    }
    return getUrl();
  }
  
  public final String getEffectivePath()
  {
    if ("http".equals(protocol))
    {
      return getHttpPath();
    }
    return getPath();
  }
  
  public final void setEffectiveUrl(String value)
  {
    if ("http".equals(protocol))
    {
      setHttpUrl(value);
    }
    else
    {
      setUrl(value);
    }
  }
  
  public final void setEffectivePath(String value)
  {
    if ("http".equals(protocol))
    {
      setHttpPath(value);
    }
    else
    {
      setPath(value);
    }
  }
  
  /**
   * Host, label and protocol are ignored. The other object must be enabled and have all four
   * strings non-null, so an object that is disabled or has a null URL or path never compares
   * equal, even to itself.
   */
  public final boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof ConnectionInfo))
    {
      return false;
    }
    ConnectionInfo other = (ConnectionInfo)obj;
    if (!other.isEnabled())
    {
      return false;
    }
    if (other.getHttpUrl() == null)
    {
      return false;
    }
    if (other.getHttpPath() == null)
    {
      return false;
    }
    if (other.getUrl() == null)
    {
      return false;
    }
    if (other.getPath() == null)
    {
      return false;
    }
    return (other.getHttpUrl().equals(getHttpUrl())) && (other.getHttpPath().equals(getHttpPath())) && (other.getUrl().equals(getUrl())) && (other.getPath().equals(getPath()));
  }
}
