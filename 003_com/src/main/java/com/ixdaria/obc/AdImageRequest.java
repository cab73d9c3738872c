package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Request for an advertisement image of the client.
 */
public class AdImageRequest extends com.ixdaria.obc.AdTask
{
  private String userName;
  private String adId;
  /**
   * Defaults to "gif".
   */
  private String imageType = "gif";

  /**
   * Obtain client ad image.
   *
   * @param rt runtime information of ObC
   * @param name name of backup account
   * @param seed name of seed string used in obc application and obstat sever
   * @param id id of the advertisement ads
   * @param promotionAvailable whether promotion is available
   */
  public AdImageRequest(BackupContext rt, String name, String seed, String id, boolean promotionAvailable)
  {
    super(name, seed, rt, promotionAvailable);
    this.userName = name;
    this.adId = id;
  }
  
  /**
   * Obtain client ad image.
   *
   * @param rt runtime information of ObC
   * @param name name of backup account
   * @param seed name of seed string used in obc application and obstat sever
   * @param id id of the advertisement ads
   * @param imgType type of image
   * @param promotionAvailable whether promotion is available
   */
  public AdImageRequest(BackupContext rt, String name, String seed, String id, String imgType, boolean promotionAvailable)
  {
    this(rt, name, seed, id, promotionAvailable);
    
    // Only "swf" changes the type; any other value, null included, keeps "gif".
    if ("swf".equals(imgType))
    {
      this.imageType = "swf";
    }
  }

  public final String buildRequestUrl()
  {
  String getAdFileRqtPath = "";

  if(promotionAvailable) {
  // Promotion path, e.g. "/ads/" + prefix + "5.5/ads/".
  getAdFileRqtPath = new StringBuffer().append("/ads/").append(context.getServerPaths().getAdsPrefix()).append("5.5").append("/ads/").toString();
  } else
  {
  getAdFileRqtPath = context.getServerPaths().getAdsPath();
  }

  getAdFileRqtPath += "GetAdFileRqt." + ClientInfo.pageExtension;
  // Each query value is URL-encoded.
  getAdFileRqtPath += "?id=" + UrlCodec.encode(adId);
  getAdFileRqtPath += "&u=" + UrlCodec.encode(userName);
  getAdFileRqtPath += "&img=" + UrlCodec.encode(imageType);

  // Client details are appended only when seed is non-empty.
  if(!"".equals(seed))
  { // append client details
  BackupDestination destination = context.getBackupDestination();

  String contactName = "";
  String contactEmail = "";
  String clientDomain = "";
  String clientUser = "";

  ArrayList contacts = destination.getContacts();

  // Only the first contact is sent; with none, both contact fields are sent empty.
  if(contacts!= null && !contacts.isEmpty()) {
  ContactInfo contact = (ContactInfo) contacts.get(0);
  contactName = contact.getValue();
  contactEmail = contact.getLabel();
  } // end if

  // Domain and user are filled only on Windows 2000 or later when a WindowsUtil is available;
  // otherwise they are sent as empty strings.
  if (SystemEnvironment.IS_WINDOWS_2000_OR_LATER)
  {
  WindowsUtil wu = context == null ? null : context.getWindowsUtil();
  if (wu != null)
  {
  clientDomain = wu.getDomainName();
  clientUser = wu.getUsername();
  }
  }

  SeedEntry seedEntry = context.getSeedEntry();

  getAdFileRqtPath += "&os=" +        UrlCodec.encode(SystemEnvironment.OS_DESCRIPTION);
  getAdFileRqtPath += "&location=" +       UrlCodec.encode(Locale.getDefault().getCountry());
  getAdFileRqtPath += "&protocol=" +       UrlCodec.encode(seedEntry.getProtocol());
  getAdFileRqtPath += "&obsHostName=" +    UrlCodec.encode(seedEntry.getHost());
  getAdFileRqtPath += "&port=" +        UrlCodec.encode(String.valueOf(seedEntry.getPort()));
  getAdFileRqtPath += "&contactName=" +    UrlCodec.encode(contactName);
  getAdFileRqtPath += "&contactEmail=" +   UrlCodec.encode(contactEmail);
  getAdFileRqtPath += "&clientDomainName=" +    UrlCodec.encode(clientDomain);
  getAdFileRqtPath += "&clientDomainUser=" +     UrlCodec.encode(clientUser);
  }

  return getAdFileRqtPath;
  }
}
