/*
 * Carries the options of one archive command and also serves as the callback object whose public
 * methods forward progress, prompts, messages, password requests and file operations to the host
 * fragment's api or to file helpers. The options travel between activities as a Parcel, written by
 * writeToParcel and read back by the Parcel constructor in the same order. The hostFragment and
 * arcNameCount fields are not parcelled, so a restored object starts with no host and a zero
 * counter. Several callbacks check for a missing host and return a default, while others call
 * through hostFragment directly.
 */
package com.ralnevex.rar;

import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class LibCmdData implements android.os.Parcelable
{
  String command;
  /**
   * Not parcelled. While null, isAborted reports true and the null-checking callbacks do nothing
   * or return false, null or "C".
   */
  BackgroundFragment hostFragment;
  /**
   * Counts UIEVENT_NEWARCHIVE messages so that only the first one stores its archive name.
   */
  private int arcNameCount=0;

// Command input fields.
  String fileNames[];
  int arcFormat;
  boolean rar4;
  String arcName;
  String arcPath;
  String destPath;
  int compMethod;
  int dictSize;
  int recoverySize;

  long volSize;
  boolean volPause;
  int recVolNumber;

  char password[];
  boolean encryptHeaders;
  boolean deleteFiles;
  boolean solid;

  boolean testArchived;
  boolean separateArc;
  boolean blake2;
  boolean showTime;

  boolean genArcName;
  String generateMask;
  int overwriteMode;
  boolean keepBroken;

  boolean noPath;
  boolean arcToSubfolders;
  boolean displayExtracted;

  long freeMem;
  int threads;


  /**
   * Only threads gets a non-default value here, the CPU count from SystemF. The Parcel constructor
   * does not call this and takes threads from the parcel instead.
   */
  public LibCmdData()
  {
    threads=SystemF.getCpuNumber();
  }



//###################################################################
//  Parcelable implementation for passing LibCmdData between activities.
//###################################################################

  public int describeContents()
  {
    return 0;
  }



  /**
   * The write order and value types must match the Parcel constructor exactly, since Parcel fields
   * carry no names. Booleans go out as a byte of 1 or 0, so a new field has to be added at the
   * same position in both methods.
   */
  public void writeToParcel(android.os.Parcel dest,int flags)
  {
    dest.writeString(command);

    dest.writeStringArray(fileNames);
    dest.writeInt(arcFormat);
    dest.writeByte((byte)(rar4 ? 1:0));
    dest.writeString(arcName);
    dest.writeString(arcPath);
    dest.writeString(destPath);
    dest.writeInt(compMethod);
    dest.writeInt(dictSize);
    dest.writeInt(recoverySize);

    dest.writeLong(volSize);
    dest.writeByte((byte)(volPause ? 1:0));
    dest.writeInt(recVolNumber);

    dest.writeCharArray(password);
    dest.writeByte((byte)(encryptHeaders ? 1:0));
    dest.writeByte((byte)(deleteFiles ? 1:0));
    dest.writeByte((byte)(solid ? 1:0));

    dest.writeByte((byte)(testArchived ? 1:0));
    dest.writeByte((byte)(separateArc ? 1:0));
    dest.writeByte((byte)(blake2 ? 1:0));
    dest.writeByte((byte)(showTime ? 1:0));

    dest.writeByte((byte)(genArcName ? 1:0));
    dest.writeString(generateMask);
    dest.writeInt(overwriteMode);
    dest.writeByte((byte)(keepBroken ? 1:0));

    dest.writeByte((byte)(noPath ? 1:0));
    dest.writeByte((byte)(arcToSubfolders ? 1:0));
    dest.writeByte((byte)(displayExtracted ? 1:0));

    dest.writeLong(freeMem);
    dest.writeInt(threads);
  }



  /**
   * Android looks up this static field by its name, CREATOR, to rebuild LibCmdData objects from a
   * Parcel.
   */
  public static final Parcelable.Creator CREATOR=new Parcelable.Creator()
  {
    @Override
    public LibCmdData createFromParcel(android.os.Parcel in)
    {
      return new LibCmdData(in);
    }

    @Override
    public LibCmdData[] newArray(int size)
    {
      return new LibCmdData[size];
    }
  };



  /**
   * Reads back in writeToParcel's order, and a boolean is true only when its byte equals 1.
   * hostFragment is left null here, so the object must get a host before the callbacks can reach a
   * UI.
   */
  LibCmdData(android.os.Parcel in)
  {
    command=in.readString();

    fileNames=in.createStringArray(); arcFormat=in.readInt();
    rar4=in.readByte()==1; arcName=in.readString();
    arcPath=in.readString(); destPath=in.readString();
    compMethod=in.readInt(); dictSize=in.readInt();
    recoverySize=in.readInt();

    volSize=in.readLong(); volPause=in.readByte()==1;
    recVolNumber=in.readInt();

    password=in.createCharArray(); encryptHeaders=in.readByte()==1;
    deleteFiles=in.readByte()==1; solid=in.readByte()==1;

    testArchived=in.readByte()==1; separateArc=in.readByte()==1;
    blake2=in.readByte()==1; showTime=in.readByte()==1;

    genArcName=in.readByte()==1; generateMask=in.readString();
    overwriteMode=in.readInt(); keepBroken=in.readByte()==1;

    noPath=in.readByte()==1; arcToSubfolders=in.readByte()==1;
    displayExtracted=in.readByte()==1;

    freeMem=in.readLong(); threads=in.readInt();
  }



//##################################################################
//  Message handling
//##################################################################

  public void alarm()
  {
    SystemF.alarm();
  }



  /**
   * Month is a zero-based index into the array: 0 gives the January string and 11 gives December.
   * Any other value throws ArrayIndexOutOfBoundsException.
   */
  public String getMonthName(int Month)
  {
    int MonthNames[]={R.string.month_January,R.string.month_February,R.string.month_March,
        R.string.month_April,R.string.month_May,R.string.month_June,
        R.string.month_July,R.string.month_August,R.string.month_September,
        R.string.month_October,R.string.month_November,R.string.month_December};
    return StrF.st(MonthNames[Month]);
  }



  /**
   * A missing host counts as aborted, so the work stops when no UI is attached.
   */
  public boolean isAborted()
  {
    return (hostFragment==null || hostFragment.isCancelled());
  }



  public void setAbort()
  {
    if (hostFragment!=null)
      hostFragment.cancel();
  }



  public void totalProgress(long Processed,long Total)
  {
    if (hostFragment!=null)
      hostFragment.api.totalProgress(Processed,Total);
  }



  public void benchmarkProgress(long ProcessedSize,long SpeedKB,long MaxSpeedKB,boolean Error)
  {
    hostFragment.api.benchmarkProgress(ProcessedSize,SpeedKB,MaxSpeedKB,Error);
  }



  public String askReplace(String Name,long Size,long Date,boolean NoRename)
  {
    return hostFragment.api.askReplace(Name,Size,Date,NoRename);
  }



  public String askCreateVolume(String Name,long PrevVolumeSize)
  {
    return hostFragment.api.askCreateVolume(Name,PrevVolumeSize);
  }



  // Returns "C" if there is no host fragment.
  public String askNextVolume(String VolName)
  {
    return hostFragment==null ? "C":hostFragment.api.askNextVolume(VolName);
  }



  /**
   * Encryption takes precedence over Recovery, which takes precedence over Repack. For example,
   * Encryption=false, Recovery=false and Repack=true give update_arc.
   */
  public void startFileAdd(String Name,boolean Repack,boolean Recovery,boolean Encryption)
  {
    int ResID;
    if (Encryption)
      ResID=R.string.encrypting;
    else
      if (Recovery)
        ResID=R.string.update_recovery;
      else
        ResID=Repack ? R.string.update_arc:R.string.add_arc;
    hostFragment.api.startFileProcess(Name,ResID);
  }



  public void startFileDelete(String Name,boolean Move,boolean Test)
  {
    int ResID;
    if (Move)
      ResID=R.string.extract_arc;
    else
      ResID=(Test ? R.string.test_arc:R.string.extract_arc);
    hostFragment.api.startFileProcess(Name,ResID);
  }



  /**
   * Returns false when there is no host, and otherwise returns the host's own result. Encryption
   * takes precedence over Solid when the label is chosen.
   */
  public boolean startFileExtract(String Name,boolean Test,boolean Solid,boolean Encryption)
  {
    if (hostFragment==null)
      return false;
    int ResID;
    if (Encryption)
      ResID=R.string.decryption;
    else
      ResID=Solid ? R.string.solid_extract:R.string.extr_process;
    return hostFragment.api.startFileProcess(Name,ResID);
  }



  public void startArchiveTitle(int Mode,String ArcName)
  {
    hostFragment.api.startArchiveTitle(Mode,ArcName);
  }



  /**
   * Checksum and bad-password errors clear the PasswordCache even when there is no host. Routing
   * compares ordinals, so the Messages constants must stay ordered with the UIMSG range below
   * UIWAIT_FIRST and the wait range below UIEVENT_FIRST. IDs at or above UIEVENT_FIRST become
   * events, the wait range becomes wait messages, and the rest go to addMessage.
   */
  public void addMessage(int MessageID,String Strings[],int SpaceToAsk[])
  {
    if (MessageID==Messages.UIERROR_CHECKSUM.ordinal() ||
        MessageID==Messages.UIERROR_CHECKSUMENC.ordinal() ||
        MessageID==Messages.UIERROR_BADPSW.ordinal())
      PasswordCache.getInstance().reset();

    if (hostFragment!=null)
    {
      // The post-increment is 0 only on the first event, and the counter keeps rising, so later
      // archives never overwrite the name. The name goes into the host's cmdData, not into this
      // object.
      if (MessageID==Messages.UIEVENT_NEWARCHIVE.ordinal() && arcNameCount++==0)
      {
        // Remember the name of the first archive.
        hostFragment.cmdData.arcName=Strings[0];
      }

      String Msg=Messages.getInstance().getMsgStr(MessageID,Strings,SpaceToAsk);
      // A null message text is dropped, except for UIERROR_INCERRCOUNT, which is passed on even
      // without text.
      if (Msg!=null || (MessageID==Messages.UIERROR_INCERRCOUNT.ordinal()))
      {
        if (MessageID>=Messages.UIEVENT_FIRST.ordinal())
          hostFragment.api.eventMessage(MessageID,Msg);
        else
          if (MessageID>=Messages.UIWAIT_FIRST.ordinal())
            hostFragment.api.waitMessage(Msg);
          else
          {
            // SavePrompt is true for IDs below UIMSG_FIRST, apart from UIERROR_SYSERRMSG.
            boolean SavePrompt=(MessageID!=Messages.UIERROR_SYSERRMSG.ordinal() &&
                MessageID<Messages.UIMSG_FIRST.ordinal());
            hostFragment.api.addMessage(MessageID,Msg,SavePrompt);
          }
      }
    }
  }



  public boolean getPassword(int PasswordTypeNum,String FileName,char Password[])
  {
    if (hostFragment==null)
      return false;
    // PasswordTypeNum indexes the enum's declaration order, and a value out of range throws.
    Def.UIPASSWORD_TYPE PasswordType=Def.UIPASSWORD_TYPE.values()[PasswordTypeNum];
    return hostFragment.api.getPassword(PasswordType,FileName,Password);
  }



//##################################################################
//  Debugging and developer functions
//##################################################################

  public void debugLog(String LogMsg)
  {
    Log.v("rardebug",LogMsg);
  }



//##################################################################
//  File functions
//##################################################################

  public int createExFile(String Name)
  {
    return ExFile.createExFile(Name);
  }



  public int openExFile(String Name)
  {
    return ExFile.openExFile(Name);
  }



  public boolean mkdir(String Name)
  {
    return new ExFile(Name).mkdir();
  }



  public boolean delete(String Name)
  {
    return new ExFile(Name).delete();
  }



  public boolean rename(String Src,String Dest)
  {
    return new ExFile(Src).renameTo(new File(Dest));
  }



  /**
   * Names are batched in the host's scanList. They are sent to ScanMedia once the list holds more
   * than 100, that is on the 101st name, and then a fresh list replaces the old one. Names below
   * that threshold stay queued in scanList.
   */
  public void fileNotify(String Name,boolean Add)
  {
    if (hostFragment==null)
      return;
    hostFragment.scanList.add(Name);

    // Normally we want to scan more than one file to reduce number of necessary calls.
    if (hostFragment.scanList.size()>100)
    {
      ScanMedia.scanMedia(hostFragment.scanList.toArray(
          new String[hostFragment.scanList.size()]));
      hostFragment.scanList=new ArrayList<String>();
    }
  }



  public String charToWide(byte[] text,boolean unicode)
  {
    // Returns null when there is no host.
    return (hostFragment!=null) ? hostFragment.charToWide.convert(text,unicode):null;
  }
}
