/*
 * Talks to the server's restore endpoints: static helpers list the backup job dates of a set, the
 * job times within one date and the files of a job, and startRestore streams a restore reply into
 * a RestoreNode. Every request carries the login and password from the configuration store and
 * goes through sendRequest. Each reply is read through a gzip-tolerant stream and parsed as XML
 * whose first element must be ROOT. The listing helpers create a throwaway instance only to reach
 * sendRequest, while startRestore needs an instance built with restore options.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.vmhost.BackupTimeList;

public class RestoreCommand extends AbstractRemoteRequest
{
   /**
    * Supplies backup set, job, sources, targets, job settings and zip option to startRestore; the
    * one-argument constructor leaves it null, so startRestore requires the two-argument form.
    */
   protected Destination restoreOptions;
   private String username;
   private String password;
   protected ObcConfig context;
   /**
    * Used as a marker: the interruption SAXException carries this text, and startRestore compares
    * messages against it to decide whether to rewrap the exception.
    */
   private String interruptedMessage = ObcConfig.getRes().getMessage("USER_INTERRUPTED");

   public int resultCode = 0;
   private static Comparator sortComparator = new NameComparator();

   private Comparator instanceComparator = new InstanceComparator(this);

   public RestoreCommand(ObcConfig c)
   {
      this(c, null);
   }

   public RestoreCommand(ObcConfig c, Destination restore)
   {
      super(c);
      this.context = c;
      this.restoreOptions = restore;
      // Credentials are read once here and used by startRestore; the static helpers read them from
      // the store on each call instead.
      ConfigurationFile configStore = c.getConfigStore();
      this.username = configStore.getId();
      this.password = configStore.getPassword();
   }

   public static final StringEntryList listBackupJobDates(ObcConfig c, String backupSetId) throws GeneralBackupException, XmlTagException, IOException
   {
      RestoreCommand cmd = new RestoreCommand(c);
      // The endpoint path puts the platform prefix between the restore root and the version
      // segment.
      String servlet = "/obs/restore/"+ c.getPlatform().getPathPrefix() + "5.5" +"/listBackupJobDate.do";
      HashMap params = new HashMap();
      ConfigurationFile config = c.getConfigStore();
      String id = config.getId();
      String pwd =  config.getPassword();
      params.put("LOGIN", id);
      params.put("PWD", pwd);
      params.put("BSET", backupSetId);

      InputStream ins = cmd.sendRequest(servlet, params);
      // The reply is decompressed through the tolerant gzip stream before parsing; each call makes
      // a fresh request.
      return parseBackupJobDates(new TolerantGzipInputStream(ins));
   }

   public static final StringEntryList parseBackupJobDates(InputStream filelist) throws GeneralBackupException, XmlTagException
   {
      StringEntryList result = new StringEntryList(100, 100);

      XmlDecoderHelper reader = new XmlDecoderHelper();
      // The first child of the parsed document is taken as the root, so an empty document fails at
      // nextElement before the tag check.
      ChecksumEntry root = (ChecksumEntry) reader.parse(filelist).getChildren().nextElement();
      reader.checkTagName(root, "ROOT");

      // Only the first child under ROOT is read as the backup set; later siblings are ignored, and
      // every child of the set must be a D entry.
      ChecksumEntry backupSet = (ChecksumEntry) root.getChildren().nextElement();
      Enumeration entries = backupSet.getChildren();
      while (entries.hasMoreElements()) {
         addBackupJobDate(result, (ChecksumEntry) entries.nextElement());
      }

      return result;
   }

   private static final void addBackupJobDate(StringEntryList list, ChecksumEntry branch) throws XmlTagException
   {
      String tag = branch.getTagName();
      if (!"D".equals(tag))
      {
         // Any other tag aborts the whole parse, so the caller gets an exception rather than a
         // partial list.
         throw new XmlTagException("[RestoreListCmd.addlist] Tag='" + tag + "' encountered.");
      }
      // The V attribute becomes the date string, in document order.
      list.addEntry(branch.getAttribute("V"));
   }

   public static final BackupTimeList listBackupJobTimes(ObcConfig c, String backupSetId, String backupJobDate) throws GeneralBackupException, XmlTagException, IOException
   {
      RestoreCommand cmd = new RestoreCommand(c);
      String servlet = "/obs/restore/"+ c.getPlatform().getPathPrefix() + "5.5" +"/listBackupJobTime.do";
      HashMap params = new HashMap();
      ConfigurationFile config = c.getConfigStore();
      String id = config.getId();
      String pwd =  config.getPassword();
      params.put("LOGIN", id);
      params.put("PWD", pwd);
      params.put("BSET", backupSetId);
      params.put("YEARMONTHDAY", backupJobDate);

      InputStream ins = cmd.sendRequest(servlet, params);
      return parseBackupJobTimes(new TolerantGzipInputStream(ins), backupJobDate);
   }

   public static final BackupTimeList parseBackupJobTimes(InputStream filelist, String backupJobDate) throws GeneralBackupException, XmlTagException
   {
      BackupTimeList result = new BackupTimeList(100, 100);

      XmlDecoderHelper reader = new XmlDecoderHelper();
      ChecksumEntry root = (ChecksumEntry) reader.parse(filelist).getChildren().nextElement();
      reader.checkTagName(root, "ROOT");

      // Same layout as the date reply, except that the entries under the backup set must be T
      // elements.
      ChecksumEntry backupSet = (ChecksumEntry) root.getChildren().nextElement();
      Enumeration entries = backupSet.getChildren();
      while (entries.hasMoreElements()) {
         addBackupJobTime(backupJobDate, result, (ChecksumEntry) entries.nextElement());
      }

      return result;
   }

   private static final void addBackupJobTime(String backupJobDate, BackupTimeList list, ChecksumEntry branch) throws XmlTagException
   {
      String tag = branch.getTagName();
      if (!"T".equals(tag))
      {
         throw new XmlTagException("[RestoreListCmd.addlist] Tag='" + tag + "' encountered.");
      }
      // The stored key joins the requested date and V with a dash, so date A and V of B give A-B;
      // L is passed alongside it.
      list.addTime(backupJobDate + "-" +branch.getAttribute("V"), branch.getAttribute("L"));
   }

   public static final Collection listBackupFiles(ObcConfig config, String dir, String backupSetId, String backupJobId, String listType) throws GeneralBackupException, XmlTagException, IOException
   {
      Vector result = new Vector (10, 100);
      // Start page 0 with page size -1 sends START_PT as 0 and both ROWS_PER_PAGE and LIST_AMT as
      // -1.
      listBackupFilesPage(config, result, dir, backupSetId, backupJobId, 0, -1, listType);
      return result;
   }

   public static final int listBackupFilesPage(ObcConfig config, List targetList, String dir, String backupSetId, String backupJobId, int startPage, int pageSize, String listType) throws GeneralBackupException, XmlTagException, IOException
   {
      // Null match options mean no matching parameters are added to the request.
      return listBackupFilesMatching(config, targetList, dir, backupSetId, backupJobId, startPage, pageSize, listType, null);
   }

   public static final int listBackupFilesMatching(ObcConfig config, List targetList, String dir, String backupSetId, String backupJobId, int startPage, int pageSize, String listType, RestoreOptions restoreOptions) throws GeneralBackupException, XmlTagException, IOException
   {
      RestoreCommand cmd = new RestoreCommand(config);
      String servlet = "/obs/restore/"+ config.getPlatform().getPathPrefix() + "5.5" +"/listBackupFile.do";

      HashMap params = new HashMap();
      ConfigurationFile cf = config.getConfigStore();
      String id = cf.getId();
      String pwd =  cf.getPassword();
      params.put("LOGIN", id);
      params.put("PWD", pwd);
      params.put("BSET", backupSetId);
      params.put("BJOB", backupJobId);
      params.put("DIR", dir);
      params.put("START_PAGE", new Integer(startPage));
      params.put("ROWS_PER_PAGE", new Integer(pageSize));

      // START_PT is a zero-based row offset from 1-based pages: startPage 3 with pageSize 50 gives
      // (3-1)*50 = 100, while startPage 0 or below leaves it at 0.
      int startPoint = 0;
      if (startPage>0)
      {
         startPoint = (startPage - 1) * pageSize;
      }
      params.put("START_PT", new Integer(startPoint));
      params.put("LIST_AMT", new Integer(pageSize));
      params.put("LIST_TYPE", listType);

      params.put("ver", "3.3");

      if (restoreOptions!=null)
      {
         // The matching fields are sent only when options are given, with useMatching set to F
         // alongside them.
         params.put("useMatching", "F");
         params.put("matchPattern", restoreOptions.getMatchPattern());
         params.put("matchType", restoreOptions.getMatchType());
         params.put("matchTarget", restoreOptions.getMatchTarget());
      }

      InputStream ins = cmd.sendRequest(servlet, params);
      // Returns the ITEM_COUNT reported in the reply, or -1; the file entries themselves are
      // appended to targetList.
      int result = parseBackupFiles(new TolerantGzipInputStream(ins), targetList);
      return result;

   }

   protected static final int parseBackupFiles(InputStream filelist, List targetList) throws GeneralBackupException, XmlTagException, UnsupportedEncodingException
   {
      // Stays -1 when no ITEM_COUNT element exists or its COUNT is not an integer.
      int itemCount = -1;

      XmlDecoderHelper reader = new XmlDecoderHelper();
      ChecksumEntry root = (ChecksumEntry) reader.parse(filelist).getChildren().nextElement();
      reader.checkTagName(root, "ROOT");

      Enumeration children = root.getChildren();
      while (children.hasMoreElements()) {
         ChecksumEntry e = (ChecksumEntry) children.nextElement();

         // ITEM_COUNT may appear anywhere among ROOT's children and is never added as a file; if
         // it occurs more than once, the last one wins.
         if ("ITEM_COUNT".equals(e.getTagName())) {
            try {
               itemCount = Integer.parseInt(e.getAttribute("COUNT"));
            } catch (Exception ex) {
               itemCount = -1;
            }

            continue;
         }

         if (targetList.indexOf(e)!=0) {
            addBackupFile(targetList, e);
         }
      }
      return itemCount;
   }

   private static final void addBackupFile(Collection c, ChecksumEntry branch) throws XmlTagException, UnsupportedEncodingException
   {
      String tag = branch.getTagName();
      if (!"F".equals(tag))
      {
         throw new XmlTagException("[RestoreListCmd.add] Tag='" + tag + "' encountered.");
      }

      // Each flag is true only for the exact value Y; a missing attribute or any other value means
      // the field is used as received.
      boolean isFileNameEncrypt = "Y".equals(branch.getAttribute("ENCRYPT"));
      boolean isEmailSubjectEncrypt = "Y".equals(branch.getAttribute("EMSUB"));
      boolean isEmailToEncrypt = "Y".equals(branch.getAttribute("EMTO"));
      boolean isEmailFromEncrypt = "Y".equals(branch.getAttribute("EMFROM"));

      branch.getAttribute("E");
      String beginBoundary = branch.getAttribute("J");
      String name = branch.getAttribute("N");
      String size = branch.getAttribute("S");
      String permission = branch.getAttribute("T");
      String binHash = branch.getAttribute("C");
      String flag = branch.getAttribute("Y");

      String flagExt = branch.getAttribute("O");
      String type = branch.getAttribute("D");
      String flagExt2 = branch.getAttribute("B");
      String displayPath = branch.getAttribute("R");

      String rawSizeStr = branch.getAttribute("Z");
      // A missing Z gives raw size 0, but an empty or non-numeric value throws
      // NumberFormatException, unlike AOSIZE below, which also maps an empty string to 0.
      long rawSize = rawSizeStr==null?0:Long.parseLong(rawSizeStr);

      String srcType = branch.getAttribute("FT");

      // Without DJOB the pattern yyyy-MM-dd-HH-mm-ss is passed on instead.
      String jobDateFormat = branch.getAttribute("DJOB")==null?"yyyy-MM-dd-HH-mm-ss":branch.getAttribute("DJOB");
      String emailId = branch.getAttribute("MID");
      String emailFrom = branch.getAttribute("MFROM");
      String emailTo = branch.getAttribute("MTO");
      String emailSubject = branch.getAttribute("MSUB");
      String mrDate = branch.getAttribute("MRDATE");
      String msDate = branch.getAttribute("MSDATE");

      String dbpattern = branch.getAttribute("FPMIT");
      String mailType = branch.getAttribute("ETYPE");
      String aoSizeStr = branch.getAttribute("AOSIZE");

      long aoSize = (aoSizeStr==null||"".equals(aoSizeStr))?0:Long.parseLong(aoSizeStr);

      // Flagged fields are Base64-decoded and read as UTF-8; only the name, sender, recipient and
      // subject are treated this way.
      if (isFileNameEncrypt)
      {
         name = new String(Base64Codec.decode(name), "UTF8");
      }

      if (isEmailFromEncrypt)
      {
         emailFrom = new String(Base64Codec.decode(emailFrom), "UTF8");
      }

      if (isEmailToEncrypt)
      {
         emailTo = new String(Base64Codec.decode(emailTo), "UTF8");
      }

      if (isEmailSubjectEncrypt)
      {
         emailSubject = new String(Base64Codec.decode(emailSubject), "UTF8");
      }

      // S and O are required: Long.parseLong throws if either is missing or non-numeric, which
      // aborts the whole listing.
      BackupFile bf = new BackupFile(flag, jobDateFormat, name,
              permission, 0, binHash, true, "", Long.parseLong(size),
              Long.parseLong(flagExt), beginBoundary, 0, 0, flagExt2,
              emailId, emailFrom, emailTo, emailSubject, mrDate, msDate,dbpattern,mailType,Long.toString(aoSize), "");

      // D equal to Y marks a non-file entry; any other value, including absence, marks a file.
      bf.setFile(!("Y".equals(type)));
      bf.setRawSize(rawSize);
      bf.setDisplayPath(displayPath);
      bf.setSourceType(srcType);

      c.add(bf);

   }

   public final RestoreNode startRestore(String restoreJobId, JobListener jobListener, RestoreOptions matchFilter ) throws
   ObcException, IOException, InterruptedException, ParserConfigurationException,
   SAXException
   {


      String servlet = "/obs/restore/"+ context.getPlatform().getPathPrefix() + "5.5" +"/startRestore.do";

      // Reads from the restore options given at construction, so this method needs the
      // two-argument constructor.
      String dbJobInstance = restoreOptions.getBackupJobId();
      ArrayList sources = restoreOptions.getSources();
      ArrayList targets = restoreOptions.getTargets();

      InputStream ins = null;
      HashMap params = new HashMap();
      params.put("LOGIN", username);
      params.put("PWD", password);
      params.put("BSET", restoreOptions.getBackupSetId());
      params.put("BJOB", dbJobInstance);
      params.put("RJOB",restoreJobId);
      params.put("ver", "3.3");

      // Sources and targets are numbered from 1, so two sources become S1 and S2 and two targets
      // D1 and D2.
      for (int i=0; i<sources.size(); i++) {
         params.put("S" + (i+1), sources.get(i));
      }

      for (int i=0; i<targets.size(); i++) {
         params.put("D" + (i+1), targets.get(i));
      }

      if (matchFilter != null)
      {
         params.put("useMatching", "F");
         params.put("matchPattern", matchFilter.getMatchPattern());
         params.put("matchType", matchFilter.getMatchType());
         params.put("matchTarget", matchFilter.getMatchTarget());
      }

      // Checked before anything is sent; being outside the try below, this reaches the caller as a
      // SAXException rather than an ObcException.
      if (RestoreCommand2.isInterrupted()) {
         throw new SAXException(interruptedMessage);
      }

      ins = sendRequest(servlet, params);
      buildQueryString(params);

      InputStream in = new TolerantGzipInputStream(ins);

      RestoreNode restore  = null;
      try {
         RestoreResponseHandlerBase c = new RestoreResponseHandlerBase();
         BackupJob restoreJob = RestoreNode.createBackupJob(restoreOptions.getJobSetting(), c);

         String zip = restoreOptions.getZipOption();
         restore = new RestoreNode (restoreJob, "ROOT", jobListener, zip);
         // prepare and the static resetState run before any data is read, and the second
         // interruption check lets a stop issued during the request end the restore before
         // processing starts.
         restore.prepare();
         RestoreNode.resetState();
         if (RestoreCommand2.isInterrupted()) {
            throw new SAXException(interruptedMessage);
         }
         restore.process(in);
      } catch (SAXException e) {
         // Only the exception carrying the interruption text becomes an ObcException; other parse
         // errors propagate unchanged.
         if (interruptedMessage.equals(e.getMessage())) {
            throw new ObcException(e.getMessage());
         } else {
            throw e;
         }
      }
      finally {
         // Closes the stream on every path out of the try, including interruption and parse
         // failure.
         in.close();
      }

      return restore;
   }

   public final String getDescription()
   {
      return null;

   }

   /**
    * Joins entries as URL-encoded key=value pairs separated by &, so LOGIN=a and BSET=b give
    * LOGIN=a&BSET=b in whatever order the HashMap iterates; a null or empty map gives an empty
    * string, and a null value throws NullPointerException.
    */
   private static final String buildQueryString(HashMap params)
   {
      StringBuffer query = new StringBuffer(256);
      if (params == null) {
         return "";
      } else if (params.isEmpty()) {
         return "";
      }

      Iterator it = params.keySet().iterator();
      int pos=0;
      while (it.hasNext())  {
         if (pos != 0) {
            query.append("&");
         }
         Object key = it.next();
         Object value = params.get(key);
         query.append(UrlCodec.encode(key.toString()));
         query.append("=");
         query.append(UrlCodec.encode(value.toString()));
         pos++;
      }

      return query.toString();
   }
}
