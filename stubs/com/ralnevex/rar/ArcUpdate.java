// Part of the stand-in for the native archive engine: the write side (add, delete, rename, repair,
// benchmark). ZIP through zip4j, ZIP repair through commons-compress; RAR cannot be written here,
// which is reported and the job ends.
package com.ralnevex.rar;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.SplitOutputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.InternalZipConstants;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ArcUpdate
{
  private static final CompressionLevel LEVELS[]={CompressionLevel.FASTEST,CompressionLevel.FAST,
      CompressionLevel.NORMAL,CompressionLevel.MAXIMUM,CompressionLevel.ULTRA};

  // Thrown out of the zip writing when the user cancels.
  private static class Abort extends ZipException
  {
    Abort()
    {
      super("cancelled");
    }
  }

  private final LibCmdData cmd;
  private long total,done;
  private int pct=-1;

  private ArcUpdate(LibCmdData cmd)
  {
    this.cmd=cmd;
  }


  private static void msg(LibCmdData cmd,Messages code,String... args)
  {
    cmd.addMessage(code.ordinal(),args,null);
  }


  // An error line (archive in args[0], file in args[1]) and the system's text after it.
  private static void fail(LibCmdData cmd,Messages code,String name,Exception e)
  {
    msg(cmd,code,cmd.arcName,name);
    if (e.getMessage()!=null)
      msg(cmd,Messages.UIERROR_SYSERRMSG,e.getMessage());
  }


  // True for an existing ZIP archive; anything else (RAR and the rest) this engine cannot change.
  private static boolean isZip(LibCmdData cmd)
  {
    if (new ZipFile(cmd.arcName).isValidZipFile())
      return true;
    msg(cmd,Messages.UIERROR_NOTSUPPORTED,cmd.arcName,cmd.arcName);
    return false;
  }


  // Name inside the archive without leading or trailing '/'.
  private static String trim(String name)
  {
    return name.replaceAll("^/+|/+$","");
  }


//##################################################################
//  Add
//##################################################################

  public static void add(LibCmdData cmd)
  {
    if (cmd.genArcName)
      cmd.arcName=genName(cmd,Calendar.getInstance());
    File arc=new File(cmd.arcName);
    if (cmd.arcFormat==0)
      msg(cmd,Messages.UIERROR_NOTSUPPORTED,cmd.arcName,cmd.arcName);
    else
      if (!arc.exists() || isZip(cmd))
        new ArcUpdate(cmd).addFiles(arc);
  }


  // Folder of arcName + the date formatted by generateMask + arcName's extension.
  static String genName(LibCmdData cmd,Calendar c)
  {
    String mask=cmd.generateMask==null || cmd.generateMask.isEmpty() ? "yyyymmddhhmmss":cmd.generateMask;
    File arc=new File(cmd.arcName);
    String name=arc.getName();
    int dot=name.lastIndexOf('.');
    StringBuilder sb=new StringBuilder();
    boolean time=false; // 'm' after 'h' means minutes.
    for (int i=0;i<mask.length();)
    {
      char ch=Character.toLowerCase(mask.charAt(i));
      int n=1;
      while (i+n<mask.length() && Character.toLowerCase(mask.charAt(i+n))==ch)
        n++;
      i+=n;
      if (ch=='y')
      {
        String y=String.valueOf(c.get(Calendar.YEAR));
        sb.append(n<y.length() ? y.substring(y.length()-n):y);
        continue;
      }
      int v;
      switch (ch)
      {
        case 'm':
          if (!time && n>2)
          {
            sb.append(cmd.getMonthName(c.get(Calendar.MONTH)));
            continue;
          }
          v=time ? c.get(Calendar.MINUTE):c.get(Calendar.MONTH)+1;
          break;
        case 'd': v=c.get(Calendar.DAY_OF_MONTH); break;
        case 'h': v=c.get(Calendar.HOUR_OF_DAY); time=true; break;
        case 's': v=c.get(Calendar.SECOND); break;
        default:
          for (int k=0;k<n;k++)
            sb.append(mask.charAt(i-n+k));
          continue;
      }
      sb.append(String.format("%02d",v));
    }
    File dir=arc.getParentFile();
    sb.append(dot>0 ? name.substring(dot):".zip");
    return dir==null ? sb.toString():new File(dir,sb.toString()).getPath();
  }


  // Lists f (folders first, then their contents) under its name inside the archive.
  private void collect(File f,String name,File arc,ArrayList<File> files,ArrayList<String> names)
  {
    if (f.getAbsolutePath().equals(arc.getAbsolutePath()))
      return;
    boolean dir=f.isDirectory();
    files.add(f);
    names.add(dir ? name+"/":name);
    if (!dir)
      total+=f.length();
    File list[]=dir ? f.listFiles():null;
    if (list!=null)
      for (File sub : list)
        collect(sub,name+"/"+sub.getName(),arc,files,names);
  }


  private void addFiles(File arc)
  {
    ArrayList<File> files=new ArrayList<>();
    ArrayList<String> names=new ArrayList<>();
    for (String s : cmd.fileNames)
    {
      File f=new File(s);
      if (f.exists())
        collect(f,f.getName(),arc,files,names);
      else
        msg(cmd,Messages.UIERROR_FILEOPEN,cmd.arcName,s);
    }
    if (files.isEmpty())
    {
      msg(cmd,Messages.UIERROR_NOFILESTOADD);
      return;
    }
    cmd.startArchiveTitle('A',cmd.arcName);
    msg(cmd,Messages.UIEVENT_NEWARCHIVE,cmd.arcName);

    boolean isNew=!arc.exists();
    char psw[]=cmd.password!=null && cmd.password.length>0 ? cmd.password:null;
    ZipParameters par=new ZipParameters();
    if (cmd.compMethod<=0)
      par.setCompressionMethod(CompressionMethod.STORE);
    else
      par.setCompressionLevel(LEVELS[Math.min(cmd.compMethod,5)-1]);
    if (psw!=null)
    {
      par.setEncryptFiles(true);
      par.setEncryptionMethod(EncryptionMethod.AES);
    }

    Vol vol=null;
    boolean ok=true;
    byte buf[]=new byte[0x10000]; // Not above the smallest volume, so zip4j splits each write once.
    try (ZipFile zf=isNew ? null:new ZipFile(arc,psw);
         ZipOutputStream zos=isNew ? new ZipOutputStream(vol=new Vol(arc,cmd),psw):null)
    {
      for (int i=0;i<files.size();i++)
      {
        if (cmd.isAborted())
          throw new Abort();
        File f=files.get(i);
        String name=names.get(i);
        InputStream in;
        try
        {
          in=f.isDirectory() ? new ByteArrayInputStream(buf,0,0):new Counting(new FileInputStream(f));
        }
        catch (IOException e)
        {
          fail(cmd,Messages.UIERROR_FILEOPEN,f.getPath(),e);
          ok=false;
          continue;
        }
        cmd.startFileAdd(name,false,false,psw!=null);
        par.setFileNameInZip(name);
        par.setLastModifiedFileTime(f.lastModified());
        par.setEntrySize(f.isDirectory() ? 0:f.length());
        try (InputStream src=in)
        {
          if (zf!=null)
            zf.addStream(src,par); // Updating: a cancel waits for the end of this file.
          else
          {
            zos.putNextEntry(par);
            for (int n;(n=src.read(buf))>0;)
            {
              if (cmd.isAborted())
                throw new Abort();
              zos.write(buf,0,n);
            }
            zos.closeEntry();
          }
        }
      }
    }
    catch (IOException e)
    {
      if (!cmd.isAborted())
        fail(cmd,Messages.UIERROR_FILEWRITE,cmd.arcName,e);
      if (vol!=null) // Leave no half-made archive.
        for (File part : parts(arc,vol.getCurrentSplitFileCounter()))
          part.delete();
      return;
    }
    cmd.totalProgress(total,total);
    for (File part : parts(arc,vol==null ? 0:vol.getCurrentSplitFileCounter()))
      cmd.fileNotify(part.getPath(),true);
    if (cmd.testArchived && !test(psw))
      return;
    // Sources go only when all went in.
    if (ok && cmd.deleteFiles && !cmd.isAborted())
    {
      msg(cmd,Messages.UIEVENT_DELADDEDSTART,cmd.arcName);
      for (int i=files.size()-1;i>=0;i--) // Contents before their folders.
      {
        String path=files.get(i).getPath();
        msg(cmd,Messages.UIEVENT_DELADDEDFILE,path);
        if (!files.get(i).delete())
          msg(cmd,Messages.UIERROR_FILEDELETE,cmd.arcName,path);
      }
    }
  }


  // Volumes as zip4j names them: name.z01, name.z02 ... and the last one, arc itself.
  private static ArrayList<File> parts(File arc,int count)
  {
    String p=arc.getPath();
    int dot=p.lastIndexOf('.');
    String base=dot>p.lastIndexOf('/') ? p.substring(0,dot):p;
    ArrayList<File> list=new ArrayList<>();
    for (int i=1;i<=count;i++)
      list.add(new File(base+String.format(".z%02d",i)));
    list.add(arc);
    return list;
  }


  // Reads every file of the new archive back; zip4j checks the CRC or AES MAC at each end.
  private boolean test(char psw[])
  {
    byte buf[]=new byte[0x10000];
    try (ZipFile zf=new ZipFile(cmd.arcName,psw))
    {
      for (FileHeader h : zf.getFileHeaders())
      {
        if (cmd.isAborted())
          return false;
        if (h.isDirectory())
          continue;
        cmd.startFileDelete(h.getFileName(),false,true);
        try (InputStream in=zf.getInputStream(h))
        {
          while (in.read(buf)>0);
        }
        catch (IOException e)
        {
          msg(cmd,Messages.UIERROR_CHECKSUM,cmd.arcName,h.getFileName());
          return false;
        }
      }
    }
    catch (IOException e)
    {
      fail(cmd,Messages.UIERROR_FILEOPEN,cmd.arcName,e);
      return false;
    }
    return true;
  }


  // Counts the bytes read from a source file and reports the total progress.
  private class Counting extends FilterInputStream
  {
    Counting(InputStream in)
    {
      super(in);
    }

    @Override
    public int read(byte b[],int off,int len) throws IOException
    {
      int n=super.read(b,off,len);
      if (n>0)
      {
        done+=n;
        int p=(int)(done*100/Math.max(total,1));
        if (p!=pct)
          cmd.totalProgress(done,total);
        pct=p;
      }
      return n;
    }
  }


  // Output of a new archive; with volSize it splits, asking before each new volume if volPause.
  private static class Vol extends SplitOutputStream
  {
    final LibCmdData cmd;
    boolean ask;

    Vol(File arc,LibCmdData cmd) throws IOException
    {
      super(arc,cmd.volSize>0 ? Math.max(cmd.volSize,InternalZipConstants.MIN_SPLIT_LENGTH):-1);
      this.cmd=cmd;
      ask=cmd.volPause;
    }

    @Override
    public void write(byte b[],int off,int len) throws IOException
    {
      int n=getCurrentSplitFileCounter();
      super.write(b,off,len);
      started(n);
    }

    @Override
    public boolean checkBufferSizeAndStartNextSplitFile(int size) throws ZipException
    {
      int n=getCurrentSplitFileCounter();
      boolean res=super.checkBufferSizeAndStartNextSplitFile(size);
      started(n);
      return res;
    }

    // Answers: "C" cancels, "A..." creates all the rest without asking, "Y..." this one.
    private void started(int prev) throws ZipException
    {
      int n=getCurrentSplitFileCounter();
      if (!ask || n==prev)
        return;
      String name=parts(new File(cmd.arcName),n+1).get(n).getPath();
      String res=cmd.askCreateVolume(name,cmd.volSize);
      if (res==null || res.startsWith("C"))
      {
        cmd.setAbort();
        throw new Abort();
      }
      ask=!res.startsWith("A");
    }
  }


//##################################################################
//  Delete, rename, repair
//##################################################################

  // fileNames: names inside the archive, "dir" for a folder with its contents, "dir/*" masks.
  public static void delete(LibCmdData cmd)
  {
    if (!isZip(cmd))
      return;
    try (ZipFile zf=new ZipFile(cmd.arcName))
    {
      ArrayList<String> del=new ArrayList<>();
      for (FileHeader h : zf.getFileHeaders())
      {
        String e=trim(h.getFileName());
        for (String mask : cmd.fileNames)
        {
          String m=trim(mask);
          if (m.endsWith("*") ? e.startsWith(m.substring(0,m.length()-1)):e.equals(m) || e.startsWith(m+"/"))
          {
            del.add(h.getFileName());
            break;
          }
        }
      }
      if (del.isEmpty())
      {
        msg(cmd,Messages.UIERROR_NOFILESTODELETE);
        return;
      }
      for (String name : del)
      {
        if (cmd.isAborted())
          return;
        cmd.startFileDelete(name,false,false);
      }
      zf.removeFiles(del);
    }
    catch (IOException e)
    {
      fail(cmd,Messages.UIERROR_FILEWRITE,cmd.arcName,e);
    }
  }


  // fileNames[0] is renamed to fileNames[1]; a folder takes its contents along.
  public static void rename(LibCmdData cmd)
  {
    if (!isZip(cmd))
      return;
    String from=trim(cmd.fileNames[0]),to=trim(cmd.fileNames[1]);
    try (ZipFile zf=new ZipFile(cmd.arcName))
    {
      // zip4j renames every name that merely starts with a key, so each such name gets its own
      // entry, longest first, and those not renamed keep their name.
      ArrayList<String> keys=new ArrayList<>();
      boolean found=false;
      for (FileHeader h : zf.getFileHeaders())
      {
        String n=h.getFileName(),e=trim(n);
        if (e.equals(to) || e.startsWith(to+"/"))
        {
          msg(cmd,Messages.UIERROR_FILERENAME,cmd.arcName,from,to);
          return;
        }
        found|=e.equals(from) || e.startsWith(from+"/");
        if (n.startsWith(from) || n.startsWith("/"+from))
          keys.add(n);
      }
      if (!found)
      {
        msg(cmd,Messages.UIERROR_FILERENAME,cmd.arcName,from,to);
        return;
      }
      keys.sort((a,b) -> b.length()-a.length());
      LinkedHashMap<String,String> map=new LinkedHashMap<>();
      for (String n : keys)
      {
        String e=trim(n);
        boolean ren=e.equals(from) || e.startsWith(from+"/");
        map.put(n,ren ? to+e.substring(from.length())+(n.endsWith("/") ? "/":""):n);
      }
      cmd.startFileAdd(to,true,false,false);
      zf.renameFiles(map);
    }
    catch (IOException e)
    {
      fail(cmd,Messages.UIERROR_FILEWRITE,cmd.arcName,e);
    }
  }


  // ZIP: the entries that read whole by their local headers, with no central directory needed,
  // go to a new archive "repaired.<name>" in destPath. RAR this engine cannot write.
  public static void repair(LibCmdData cmd)
  {
    byte sig[]=new byte[6];
    try (InputStream in=new FileInputStream(cmd.arcName))
    {
      in.readNBytes(sig,0,sig.length);
    }
    catch (IOException e)
    {
      fail(cmd,Messages.UIERROR_FILEOPEN,cmd.arcName,e);
      return;
    }
    if (RarJni.starts(sig,0x52,0x61,0x72,0x21,0x1a,0x07))
    {
      msg(cmd,Messages.UIERROR_NOTSUPPORTED,cmd.arcName,cmd.arcName);
      return;
    }
    if (!RarJni.starts(sig,0x50,0x4b,3,4))
    {
      msg(cmd,Messages.UIERROR_RARZIPONLY);
      return;
    }
    File out=new File(cmd.destPath,"repaired."+new File(cmd.arcName).getName());
    msg(cmd,Messages.UIMSG_CREATING,out.getPath());
    int found=0;
    try (ZipArchiveInputStream in=new ZipArchiveInputStream(new FileInputStream(cmd.arcName));
         ZipArchiveOutputStream zos=new ZipArchiveOutputStream(out))
    {
      ByteArrayOutputStream data=new ByteArrayOutputStream();
      while (!cmd.isAborted())
      {
        ZipArchiveEntry e;
        data.reset();
        try
        {
          if ((e=in.getNextEntry())==null)
            break;
          in.transferTo(data);
        }
        catch (IOException ex) // The rest of the archive is damaged.
        {
          break;
        }
        msg(cmd,Messages.UIMSG_FOUND,e.getName());
        ZipArchiveEntry copy=new ZipArchiveEntry(e.getName());
        copy.setTime(e.getTime());
        zos.putArchiveEntry(copy);
        data.writeTo(zos);
        zos.closeArchiveEntry();
        found++;
      }
    }
    catch (IOException e)
    {
      fail(cmd,Messages.UIERROR_FILEWRITE,out.getPath(),e);
      found=0;
    }
    if (found==0)
    {
      out.delete();
      msg(cmd,Messages.UIERROR_NOFILESREPAIRED);
      return;
    }
    msg(cmd,Messages.UIEVENT_NEWARCHIVE,out.getPath());
    cmd.fileNotify(out.getPath(),true);
  }


//##################################################################
//  Benchmark
//##################################################################

  // Each thread deflates and inflates generated data and checks its CRC, until cancelled.
  public static void benchmark(LibCmdData cmd)
  {
    final AtomicLong processed=new AtomicLong();
    final AtomicBoolean stop=new AtomicBoolean(),error=new AtomicBoolean();
    Thread threads[]=new Thread[Math.max(cmd.threads,1)];
    for (int t=0;t<threads.length;t++)
    {
      final long seed=t;
      threads[t]=new Thread(() -> {
        Random rnd=new Random(seed);
        byte data[]=new byte[0x100000],packed[]=new byte[0x110000],unp[]=new byte[data.length];
        Deflater def=new Deflater();
        Inflater inf=new Inflater();
        CRC32 crc=new CRC32();
        while (!stop.get())
        {
          for (int i=0;i<data.length;i++) // 16 letters in short runs: compressible, not trivial.
            data[i]=(i&3)==0 ? (byte)('a'+rnd.nextInt(16)):data[i-1];
          crc.reset();
          crc.update(data);
          long sum=crc.getValue();
          def.reset();
          def.setInput(data);
          def.finish();
          int size=def.deflate(packed);
          inf.reset();
          inf.setInput(packed,0,size);
          try
          {
            int n=inf.inflate(unp);
            crc.reset();
            crc.update(unp,0,n);
            if (n!=data.length || crc.getValue()!=sum)
              error.set(true);
          }
          catch (java.util.zip.DataFormatException e)
          {
            error.set(true);
          }
          processed.addAndGet(data.length);
        }
        def.end();
        inf.end();
      });
      threads[t].setDaemon(true);
      threads[t].start();
    }
    long start=System.currentTimeMillis(),prevTime=start,prevSize=0,maxSpeed=0;
    while (!cmd.isAborted())
    {
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
        break;
      }
      long now=System.currentTimeMillis(),size=processed.get();
      long speed=(size-prevSize)*1000/1024/Math.max(now-prevTime,1);
      maxSpeed=Math.max(maxSpeed,speed);
      prevTime=now;
      prevSize=size;
      if (!cmd.isAborted())
        cmd.benchmarkProgress(size,speed,maxSpeed,error.get());
    }
    stop.set(true);
    for (Thread t : threads)
      try
      {
        t.join();
      }
      catch (InterruptedException e)
      {
        break;
      }
  }
}
