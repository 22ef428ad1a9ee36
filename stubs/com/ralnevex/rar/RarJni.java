// Stands in for the native archive engine: reads ZIP (zip4j), RAR 4 (junrar) and tar, gz, bz2,
// xz, 7z (commons-compress); writing goes to ArcUpdate. Reports through LibCmdData as the engine.
package com.ralnevex.rar;

import com.github.junrar.Archive;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.EndArcHeader;
import com.github.junrar.volume.FileVolume;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeHelper;
import com.github.junrar.volume.VolumeManager;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RarJni
{
  // Open results up to this value are errors; larger values are handles.
  public static final int LIBARCOPEN_MAXERROR=255;
  public static final int LIBARCOPEN_BADARC=2;
  private static final int LIBARCOPEN_ERROR=1;

  public enum FMTGETITEM_CODE
  {
    FMTGETITEM_SUCCESS,FMTGETITEM_END,FMTGETITEM_CANCEL,FMTGETITEM_BROKEN,FMTGETITEM_READERROR,
    FMTGETITEM_UNEXPEOF
  }

  public static class FmtArcInfo
  {
    String arcType="";
    String algoName="";
    boolean solid;
    boolean volume;
    int volumeNumber;
    long sfxSize;
    long recoverySize;
    boolean encHeaders;
    boolean comment;
    String hostOS="";
    int unpVer;
  }

  // The size value the list takes for unknown.
  static final long UNKNOWN=9223372034707292159L;

  private static final HashMap<Long,Listing> handles=new HashMap<>();
  private static long lastHandle=0x10000;


  public static int libGetBuildYear()
  {
    return 2025;
  }


  public long libArcOpen(LibCmdData cmd)
  {
    Job job=new Job(cmd);
    Reader r;
    try
    {
      r=open(job);
    }
    catch (Exception e)
    {
      return job.badArc && !job.cancelled && !job.reported ? LIBARCOPEN_BADARC:LIBARCOPEN_ERROR;
    }
    if (r==null)
      return LIBARCOPEN_BADARC;
    final Listing l=new Listing();
    try (Reader rr=r)
    {
      rr.each(e -> {
        if (cmd.isAborted())
        {
          l.end=FMTGETITEM_CODE.FMTGETITEM_CANCEL;
          return false;
        }
        l.items.add(e);
        return true;
      });
    }
    catch (Exception e)
    {
      l.end=job.cancelled ? FMTGETITEM_CODE.FMTGETITEM_CANCEL:e instanceof EOFException ?
        FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF:FMTGETITEM_CODE.FMTGETITEM_BROKEN;
    }
    l.info=r.info;
    synchronized (handles)
    {
      handles.put(++lastHandle,l);
      return lastHandle;
    }
  }


  public int libArcGetItem(LibCmdData cmd,long arcData,ListItem item)
  {
    Listing l;
    synchronized (handles)
    {
      l=handles.get(arcData);
    }
    if (cmd.isAborted())
      return FMTGETITEM_CODE.FMTGETITEM_CANCEL.ordinal();
    if (l.next>=l.items.size())
      return l.end.ordinal();
    Entry e=l.items.get(l.next++);
    item.name=e.name;
    item.dir=e.dir;
    item.size=e.dir ? 0:e.size;
    item.packedSize=e.dir ? 0:e.packed;
    item.mtime=e.mtime;
    item.encrypted=e.encrypted;
    item.dictSize=e.dictSize;
    return FMTGETITEM_CODE.FMTGETITEM_SUCCESS.ordinal();
  }


  public void libArcClose(LibCmdData cmd,long arcData,FmtArcInfo info)
  {
    Listing l;
    synchronized (handles)
    {
      l=handles.remove(arcData);
    }
    FmtArcInfo s=l.info;
    info.arcType=s.arcType;
    info.algoName=s.algoName;
    info.solid=s.solid;
    info.volume=s.volume;
    info.volumeNumber=s.volumeNumber;
    info.encHeaders=s.encHeaders;
    info.comment=s.comment;
    info.hostOS=s.hostOS;
    info.unpVer=s.unpVer;
  }


  public String libGetComment(LibCmdData cmd)
  {
    Job job=new Job(cmd);
    try (Reader r=open(job))
    {
      if (r instanceof ZipReader)
      {
        String c=((ZipReader)r).zf.getComment();
        return c==null || c.isEmpty() ? null:c;
      }
    }
    catch (Exception e)
    {
      job.openFailed();
    }
    return null;
  }


  // Extracts ("X") or tests ("T") the names of cmd.fileNames in cmd.arcName.
  public void libExtract(LibCmdData cmd)
  {
    Job job=new Job(cmd);
    Reader r;
    try
    {
      r=open(job);
    }
    catch (Exception e)
    {
      job.openFailed();
      return;
    }
    if (r==null)
      job.msg(Messages.UIERROR_BADARCHIVE,cmd.arcName);
    else
      try (Reader rr=r)
      {
        new Extractor(job,rr).run();
      }
      catch (Exception e)
      {
        if (!job.cancelled)
          job.msg(e instanceof EOFException ? Messages.UIERROR_UNEXPEOF:Messages.UIERROR_ARCBROKEN,cmd.arcName);
      }
  }


  public void libAdd(LibCmdData cmd)
  {
    ArcUpdate.add(cmd);
  }

  public void libDelete(LibCmdData cmd)
  {
    ArcUpdate.delete(cmd);
  }

  public void libRename(LibCmdData cmd)
  {
    ArcUpdate.rename(cmd);
  }

  public void libRepair(LibCmdData cmd)
  {
    ArcUpdate.repair(cmd);
  }

  public void libBenchmark(LibCmdData cmd)
  {
    ArcUpdate.benchmark(cmd);
  }


//##################################################################
//  Opening
//##################################################################

  // Picks a reader by the first bytes of the file; null if it holds no known format.
  private static Reader open(Job job) throws Exception
  {
    LibCmdData cmd=job.cmd;
    File f=new File(cmd.arcName);
    byte sig[]=new byte[300];
    try (InputStream in=new FileInputStream(f))
    {
      sig=Arrays.copyOf(sig,Math.max(in.readNBytes(sig,0,sig.length),0));
    }
    Reader r=null;
    if (starts(sig,0x52,0x61,0x72,0x21,0x1a,0x07))
    {
      cmd.arcFormat=0;
      cmd.rar4=sig.length>6 && sig[6]==0;
      if (!cmd.rar4)
      {
        job.msg(Messages.UIERROR_NEWRARFORMAT);
        job.reported=true;
        throw new IOException("RAR 5");
      }
      r=new RarReader();
    }
    else
      // The last part of a split ZIP starts with data, not a signature.
      if (starts(sig,0x50,0x4b) || PathF.getExt(f.getName()).equalsIgnoreCase("zip"))
      {
        cmd.arcFormat=1;
        r=new ZipReader();
      }
      else
        if (starts(sig,0x37,0x7a,0xbc,0xaf,0x27,0x1c))
        {
          cmd.arcFormat=2;
          r=new SevenZReader();
        }
        else
          if (isTar(sig) || starts(sig,0x1f,0x8b) || starts(sig,0x42,0x5a,0x68) ||
              starts(sig,0xfd,0x37,0x7a,0x58,0x5a,0))
            r=new StreamReader();
    if (r==null)
      return null;
    r.job=job;
    r.file=f;
    job.badArc=true;
    r.open(sig);
    job.badArc=false;
    return r;
  }

  static boolean starts(byte sig[],int... b)
  {
    if (sig.length<b.length)
      return false;
    for (int i=0;i<b.length;i++)
      if ((sig[i]&0xff)!=b[i])
        return false;
    return true;
  }

  private static boolean isTar(byte sig[])
  {
    return sig.length>262 && new String(sig,257,5).equals("ustar");
  }

  // Archive names use '/', with no leading "./" or '/' and no trailing '/'.
  private static String normName(String name)
  {
    name=name.replace('\\','/');
    while (name.startsWith("./"))
      name=name.substring(2);
    while (name.endsWith("/"))
      name=name.substring(0,name.length()-1);
    return name;
  }


//##################################################################
//  Readers
//##################################################################

  // An archived item.
  static class Entry
  {
    String name;
    boolean dir,encrypted;
    long size=UNKNOWN,packed=UNKNOWN,mtime;
    int dictSize;
    Data data;
  }

  // Writes the current item's data; valid only during the Visitor call.
  interface Data
  {
    void copyTo(OutputStream out) throws Exception;
  }

  interface Visitor
  {
    boolean item(Entry e) throws Exception; // false stops the walk.
  }

  private static class Listing
  {
    final ArrayList<Entry> items=new ArrayList<>();
    FMTGETITEM_CODE end=FMTGETITEM_CODE.FMTGETITEM_END;
    FmtArcInfo info;
    int next;
  }

  abstract static class Reader implements AutoCloseable
  {
    Job job;
    File file;
    FmtArcInfo info=new FmtArcInfo();

    // Reads the headers; throws for a damaged archive.
    abstract void open(byte sig[]) throws Exception;

    // Walks the items in archive order.
    abstract void each(Visitor v) throws Exception;

    // Bytes of the archive read so far, or -1 if the data size gives the progress.
    long position()
    {
      return -1;
    }

    public void close() throws IOException
    {
    }
  }


  static class ZipReader extends Reader
  {
    ZipFile zf;

    void open(byte sig[]) throws Exception
    {
      zf=new ZipFile(file);
      List<net.lingala.zip4j.model.FileHeader> h=zf.getFileHeaders();
      info.arcType="ZIP";
      info.volume=zf.isSplitArchive();
      info.comment=zf.getComment()!=null && !zf.getComment().isEmpty();
      if (!h.isEmpty())
      {
        info.algoName=h.get(0).getCompressionMethod().toString();
        info.hostOS=(h.get(0).getVersionMadeBy()>>8)==3 ? "Unix":"Windows";
        info.unpVer=h.get(0).getVersionNeededToExtract();
      }
    }

    void each(Visitor v) throws Exception
    {
      for (net.lingala.zip4j.model.FileHeader h : zf.getFileHeaders())
      {
        Entry e=new Entry();
        e.name=normName(h.getFileName());
        e.dir=h.isDirectory();
        e.size=h.getUncompressedSize();
        e.packed=h.getCompressedSize();
        e.mtime=h.getLastModifiedTimeEpoch();
        e.encrypted=h.isEncrypted();
        e.data=out -> {
          if (h.isEncrypted())
            zf.setPassword(job.password(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE,e.name));
          try (InputStream in=zf.getInputStream(h))
          {
            in.transferTo(out);
          }
        };
        if (!v.item(e))
          break;
      }
    }

    public void close() throws IOException
    {
      if (zf!=null)
        zf.close();
    }
  }


  static class RarReader extends Reader
  {
    Archive arc;
    boolean ask; // Ask for missing volumes; a listing stops at them.
    boolean oneVolume; // Stop after the current volume.

    void open(byte sig[]) throws Exception
    {
      // Main header flag 0x80: the headers are encrypted and need the password now.
      info.encHeaders=sig.length>10 && (sig[10]&0x80)!=0;
      char psw[]=info.encHeaders ? job.password(Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE,file.getPath()):
        job.psw;
      try
      {
        arc=new Archive(new Volumes(),null,psw==null ? null:new String(psw));
      }
      catch (Exception e)
      {
        if (info.encHeaders)
          job.wrongPassword(file.getPath());
        throw e;
      }
      info.arcType="RAR4";
      info.solid=arc.getMainHeader().isSolid();
      info.volume=arc.getMainHeader().isMultiVolume();
      info.comment=arc.getMainHeader().hasArchCmt();
      List<com.github.junrar.rarfile.FileHeader> h=arc.getFileHeaders();
      if (!h.isEmpty())
      {
        info.hostOS=String.valueOf(h.get(0).getHostOS());
        info.unpVer=h.get(0).getUnpVersion();
        info.algoName="RAR "+info.unpVer/10+"."+info.unpVer%10;
      }
    }

    void each(Visitor v) throws Exception
    {
      while (true)
      {
        Volume vol=arc.getVolume();
        for (com.github.junrar.rarfile.FileHeader h : arc.getFileHeaders())
        {
          if (h.isSplitBefore())
            continue;
          Entry e=new Entry();
          e.name=normName(h.getFileName());
          e.dir=h.isDirectory();
          e.size=h.getFullUnpackSize();
          e.packed=h.getFullPackSize();
          e.mtime=h.getMTime()==null ? 0:h.getMTime().getTime();
          e.encrypted=h.isEncrypted();
          e.dictSize=e.dir ? 0:64<<((h.getFlags()>>5)&7);
          e.data=out -> {
            if (h.isEncrypted() && arc.getPassword()==null)
              arc.setPassword(new String(job.password(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE,e.name)));
            arc.extractFile(h,out);
          };
          if (!v.item(e))
            return;
        }
        if (oneVolume)
          return;
        // Extracting a split file has moved the archive to the next volume already.
        if (arc.getVolume()==vol)
        {
          if (!nextVolumeFollows())
            return;
          Volume next;
          try
          {
            next=arc.getVolumeManager().nextVolume(arc,vol);
          }
          catch (Missing m)
          {
            return;
          }
          arc.setVolume(next);
        }
        info.volumeNumber++;
      }
    }

    private boolean nextVolumeFollows()
    {
      if (!arc.getMainHeader().isMultiVolume())
        return false;
      for (BaseBlock b : arc.getHeaders())
        if (b instanceof EndArcHeader)
          return (b.getFlags()&1)!=0;
      List<com.github.junrar.rarfile.FileHeader> h=arc.getFileHeaders();
      return !h.isEmpty() && h.get(h.size()-1).isSplitAfter();
    }

    public void close() throws IOException
    {
      if (arc!=null)
        arc.close();
    }

    private static class Missing extends IOException
    {
    }

    // Finds the volumes by name and asks for a missing one.
    private class Volumes implements VolumeManager
    {
      public Volume nextVolume(Archive a,Volume last) throws IOException
      {
        if (last==null)
          return new FileVolume(a,file);
        File f=new File(VolumeHelper.nextVolumeName(((FileVolume)last).getFile().getPath(),
          !a.getMainHeader().isNewNumbering()));
        while (!f.exists())
        {
          if (!ask)
            throw new Missing();
          String answer=job.cmd.askNextVolume(f.getPath());
          if (!answer.startsWith("Y"))
            throw job.cancel();
          if (answer.length()>1)
            f=new File(answer.substring(1));
        }
        return new FileVolume(a,f);
      }
    }
  }


  static class SevenZReader extends Reader
  {
    SevenZFile sz;
    char psw[];

    void open(byte sig[]) throws Exception
    {
      psw=job.psw;
      try
      {
        sz=new SevenZFile(file,psw);
      }
      catch (PasswordRequiredException e)
      {
        info.encHeaders=true;
        psw=job.password(Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE,file.getPath());
        try
        {
          sz=new SevenZFile(file,psw);
        }
        catch (IOException bad)
        {
          job.wrongPassword(file.getPath());
          throw bad;
        }
      }
      info.arcType="7Z";
      info.algoName="LZMA";
    }

    void each(Visitor v) throws Exception
    {
      int i=0;
      for (SevenZArchiveEntry en : sz.getEntries())
      {
        final int index=i++;
        Entry e=new Entry();
        e.name=normName(en.getName()==null ? PathF.setExt(file.getName(),null):en.getName());
        e.dir=en.isDirectory();
        e.size=en.getSize();
        e.mtime=en.getHasLastModifiedDate() ? en.getLastModifiedDate().getTime():0;
        for (SevenZMethodConfiguration m : en.getContentMethods())
          e.encrypted|=m.getMethod()==SevenZMethod.AES256SHA256;
        e.data=out -> {
          try
          {
            copy(index,out);
          }
          catch (PasswordRequiredException p)
          {
            // Encrypted data with plain headers: open again with the password.
            psw=job.password(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE,e.name);
            sz.close();
            sz=new SevenZFile(file,psw);
            copy(index,out);
          }
        };
        if (!v.item(e))
          break;
      }
    }

    private void copy(int index,OutputStream out) throws IOException
    {
      int i=0;
      for (SevenZArchiveEntry en : sz.getEntries())
        if (i++==index)
          try (InputStream in=sz.getInputStream(en))
          {
            in.transferTo(out);
          }
    }

    public void close() throws IOException
    {
      if (sz!=null)
        sz.close();
    }
  }


  // tar, optionally compressed, or a single gz, bz2 or xz compressed file.
  static class StreamReader extends Reader
  {
    long pos;
    InputStream in;

    void open(byte sig[]) throws Exception
    {
      in=stream();
      byte head[]=new byte[300];
      int n=Math.max(in.readNBytes(head,0,head.length),0);
      boolean tar=isTar(Arrays.copyOf(head,n));
      String comp=starts(sig,0x1f,0x8b) ? "GZip":starts(sig,0x42,0x5a) ? "BZip2":isTar(sig) ? "":"XZ";
      if (!tar)
        job.cmd.arcFormat=comp.equals("GZip") ? 4:comp.equals("BZip2") ? 5:6;
      else
        job.cmd.arcFormat=3;
      info.arcType=tar ? (comp.isEmpty() ? "TAR":"TAR."+comp.toUpperCase()):comp.toUpperCase();
      info.algoName=comp;
      in.close();
      in=null;
    }

    private InputStream stream() throws IOException
    {
      pos=0;
      InputStream raw=new BufferedInputStream(new FilterInputStream(new FileInputStream(file))
      {
        public int read(byte b[],int off,int len) throws IOException
        {
          int n=super.read(b,off,len);
          if (n>0)
            pos+=n;
          return n;
        }
      });
      raw.mark(8);
      byte s[]=raw.readNBytes(6);
      raw.reset();
      if (starts(s,0x1f,0x8b))
        return new GzipCompressorInputStream(raw,true);
      if (starts(s,0x42,0x5a,0x68))
        return new BZip2CompressorInputStream(raw,true);
      if (starts(s,0xfd,0x37,0x7a))
        return new XZCompressorInputStream(raw,true);
      return raw;
    }

    void each(Visitor v) throws Exception
    {
      in=stream();
      if (info.arcType.startsWith("TAR"))
      {
        TarArchiveInputStream tar=new TarArchiveInputStream(in);
        TarArchiveEntry te;
        while ((te=tar.getNextEntry())!=null)
        {
          Entry e=new Entry();
          e.name=normName(te.getName());
          if (e.name.isEmpty())
            continue;
          e.dir=te.isDirectory();
          e.size=te.getSize();
          e.mtime=te.getModTime().getTime();
          e.data=tar::transferTo;
          if (!v.item(e))
            break;
        }
      }
      else
      {
        Entry e=new Entry();
        e.name=PathF.setExt(file.getName(),null);
        e.packed=file.length();
        e.data=in::transferTo;
        v.item(e);
      }
    }

    long position()
    {
      return pos;
    }

    public void close() throws IOException
    {
      if (in!=null)
        in.close();
    }
  }


//##################################################################
//  Per call state and extraction
//##################################################################

  private static class Cancel extends IOException
  {
  }

  static class Job
  {
    final LibCmdData cmd;
    char psw[];
    boolean cancelled,badArc,reported;

    Job(LibCmdData cmd)
    {
      this.cmd=cmd;
      if (cmd.password!=null && cmd.password.length>0)
        psw=cmd.password;
    }

    IOException cancel()
    {
      cancelled=true;
      return new Cancel();
    }

    // The password given or asked once for this call.
    char[] password(Def.UIPASSWORD_TYPE type,String name) throws IOException
    {
      if (psw==null)
      {
        char buf[]=new char[128];
        if (!cmd.getPassword(type.ordinal(),name,buf))
          throw cancel();
        int n=0;
        while (n<buf.length && buf[n]!=0)
          n++;
        psw=Arrays.copyOf(buf,n);
      }
      return psw;
    }

    void wrongPassword(String name)
    {
      msg(Messages.UIERROR_BADPSW,cmd.arcName,name);
      psw=null;
      reported=true;
    }

    // Messages.getMsgStr reads the archive name in slot 0 and the file name in slot 1.
    void msg(Messages code,String... args)
    {
      cmd.addMessage(code.ordinal(),Arrays.copyOf(args,3),new int[3]);
    }

    void openFailed()
    {
      if (!cancelled && !reported)
        if (badArc)
          msg(Messages.UIERROR_BADARCHIVE,cmd.arcName);
        else
          msg(Messages.UIERROR_FILEOPEN,cmd.arcName,cmd.arcName);
    }

    // Split ZIP parts are found by name; a missing one is asked for.
    boolean volumesPresent(List<File> parts) throws IOException
    {
      for (File f : parts)
        if (!f.exists())
        {
          String answer=cmd.askNextVolume(f.getPath());
          if (!answer.startsWith("Y"))
            throw cancel();
          if (!f.exists())
          {
            msg(Messages.UIERROR_MISSINGVOL,f.getPath());
            return false;
          }
        }
      return true;
    }
  }


  private static class Extractor implements Visitor
  {
    final Job job;
    final LibCmdData cmd;
    final Reader r;
    final boolean test;
    final String masks[];
    final String arcPath;
    long total,done,lastShown;
    int found;

    Extractor(Job job,Reader r)
    {
      this.job=job;
      this.r=r;
      cmd=job.cmd;
      test="T".equals(cmd.command);
      masks=cmd.fileNames==null ? new String[]{"*"}:cmd.fileNames;
      arcPath=cmd.arcPath==null ? "":normName(cmd.arcPath);
      if (r instanceof RarReader)
        ((RarReader)r).ask=true;
    }

    void run() throws Exception
    {
      if (r instanceof ZipReader && ((ZipReader)r).zf.isSplitArchive() &&
          !job.volumesPresent(((ZipReader)r).zf.getSplitZipFiles()))
        return;
      if (r.position()<0)
      {
        if (r instanceof RarReader)
          ((RarReader)r).oneVolume=true;
        r.each(e -> {
          if (!e.dir && matches(e.name) && e.size!=UNKNOWN)
            total+=e.size;
          return true;
        });
        if (r instanceof RarReader)
          ((RarReader)r).oneVolume=false;
      }
      else
        total=r.file.length();
      r.each(this);
      if (found==0)
        job.msg(Messages.UIERROR_NOFILESTOEXTRACT,cmd.arcName);
    }

    boolean matches(String name)
    {
      for (String m : masks)
      {
        m=normName(m);
        if (m.startsWith("/"))
          m=m.substring(1);
        // A folder matches what it holds.
        for (String n=name;;n=n.substring(0,n.lastIndexOf('/')))
        {
          if (wild(m,0,n,0))
            return true;
          if (n.indexOf('/')<0)
            break;
        }
      }
      return false;
    }

    private static boolean wild(String m,int mi,String n,int ni)
    {
      for (;mi<m.length();mi++,ni++)
      {
        char c=m.charAt(mi);
        if (c=='*')
        {
          for (int k=ni;k<=n.length();k++)
            if (wild(m,mi+1,n,k))
              return true;
          return false;
        }
        if (ni>=n.length() || c!='?' && c!=n.charAt(ni))
          return false;
      }
      return ni==n.length();
    }

    public boolean item(Entry e) throws Exception
    {
      if (cmd.isAborted())
        throw job.cancel();
      if (!matches(e.name))
        return true;
      found++;
      String rel=e.name;
      if (!arcPath.isEmpty() && rel.startsWith(arcPath+"/"))
        rel=rel.substring(arcPath.length()+1);
      if (cmd.noPath)
        rel=PathF.pointToName(rel);
      File dest=test ? new File(rel):new File(cmd.destPath,rel);
      if (e.dir)
      {
        if (!test && !cmd.noPath && !dest.isDirectory() && !dest.mkdirs())
          job.msg(Messages.UIERROR_DIRCREATE,cmd.arcName,dest.getPath());
        return true;
      }
      if (!test && (dest=replace(dest,e))==null)
        return true;
      boolean solid=r.info.solid;
      if (!cmd.startFileExtract(test ? e.name:dest.getPath(),test,solid,e.encrypted))
        throw job.cancel();
      OutputStream os=null;
      if (!test)
        try
        {
          dest.getParentFile().mkdirs();
          os=new FileOutputStream(dest);
        }
        catch (IOException x)
        {
          job.msg(Messages.UIERROR_FILECREATE,cmd.arcName,dest.getPath());
          return true;
        }
      boolean ok=false;
      try
      {
        e.data.copyTo(new Out(os));
        ok=true;
      }
      catch (Exception x)
      {
        if (job.cancelled)
        {
          close(os);
          dest.delete();
          throw x;
        }
        report(x,e,dest);
      }
      close(os);
      if (!test)
        if (ok)
        {
          if (e.mtime>0)
            dest.setLastModified(e.mtime);
          cmd.fileNotify(dest.getPath(),false);
        }
        else
          if (!cmd.keepBroken)
            dest.delete();
      return true;
    }

    private static void close(OutputStream os)
    {
      try
      {
        if (os!=null)
          os.close();
      }
      catch (IOException ignored)
      {
      }
    }

    private void report(Exception x,Entry e,File dest)
    {
      if (zipError(x)==ZipException.Type.WRONG_PASSWORD)
        job.wrongPassword(e.name);
      else
        if (has(x,CrcErrorException.class) || zipError(x)==ZipException.Type.CHECKSUM_MISMATCH ||
            String.valueOf(x.getMessage()).contains("Checksum"))
          job.msg(e.encrypted ? Messages.UIERROR_CHECKSUMENC:Messages.UIERROR_CHECKSUM,cmd.arcName,e.name);
        else
          if (has(x,WriteError.class))
            job.msg(Messages.UIERROR_FILEWRITE,cmd.arcName,dest.getPath());
          else
            if (has(x,EOFException.class))
              job.msg(Messages.UIERROR_UNEXPEOF);
            else
              job.msg(Messages.UIERROR_ARCBROKEN,cmd.arcName);
    }

    private static boolean has(Throwable x,Class<?> k)
    {
      for (;x!=null;x=x.getCause())
        if (k.isInstance(x))
          return true;
      return false;
    }

    private static ZipException.Type zipError(Exception x)
    {
      return x instanceof ZipException ? ((ZipException)x).getType():null;
    }

    // The name to write to, or null to skip. overwriteMode 'Y' replaces, 'N' skips, else asks.
    private File replace(File dest,Entry e) throws IOException
    {
      for (int n=1;dest.exists();)
      {
        if (cmd.overwriteMode=='Y')
          return dest;
        if (cmd.overwriteMode=='N')
          return null;
        String a=cmd.askReplace(dest.getPath(),e.size,e.mtime/1000,false);
        if (a.equals("Y") || a.equals("AY"))
          return dest;
        if (a.equals("N") || a.equals("AN"))
          return null;
        if (a.equals("AR"))
        {
          String name=dest.getName(),ext=PathF.getExt(name);
          String base=ext.isEmpty() ? name:name.substring(0,name.length()-ext.length()-1);
          File f;
          while ((f=new File(dest.getParentFile(),base+"("+n+")"+(ext.isEmpty() ? "":"."+ext))).exists())
            n++;
          return f;
        }
        if (a.startsWith("R") && a.length()>1)
          dest=PathF.isFullPath(a.substring(1)) ? new File(a.substring(1)):
            new File(dest.getParentFile(),a.substring(1));
        else
          throw job.cancel();
      }
      return dest;
    }

    private static class WriteError extends IOException
    {
      WriteError(IOException e)
      {
        super(e);
      }
    }

    // Counts the data for the progress and stops once the user cancels.
    private class Out extends OutputStream
    {
      final OutputStream os;

      Out(OutputStream os)
      {
        this.os=os;
      }

      public void write(int b) throws IOException
      {
        write(new byte[]{(byte)b},0,1);
      }

      public void write(byte b[],int off,int len) throws IOException
      {
        if (cmd.isAborted())
          throw job.cancel();
        if (os!=null)
          try
          {
            os.write(b,off,len);
          }
          catch (IOException x)
          {
            throw new WriteError(x);
          }
        done+=len;
        long processed=r.position()<0 ? done:r.position();
        if (processed-lastShown>=0x10000 || processed>=total)
        {
          lastShown=processed;
          cmd.totalProgress(processed,total);
        }
      }
    }
  }
}
