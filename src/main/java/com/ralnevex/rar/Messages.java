package com.ralnevex.rar;

/**
 * Each constant's ordinal is its numeric message code, because getItem looks constants up by
 * position. Inserting, removing or reordering constants therefore changes the code of every later
 * constant.
 */
public enum Messages
{
  UIERROR_SYSERRMSG,
  UIERROR_GENERALERRMSG,
  UIERROR_INCERRCOUNT,
  UIERROR_CHECKSUM,
  UIERROR_CHECKSUMENC,
  UIERROR_CHECKSUMPACKED,
  UIERROR_BADPSW,
  UIERROR_MEMORY,
  UIERROR_FILEOPEN,
  UIERROR_FILECREATE,
  UIERROR_FILECLOSE,
  UIERROR_FILESEEK,
  UIERROR_FILEREAD,
  UIERROR_FILEWRITE,
  UIERROR_FILEDELETE,
  UIERROR_FILERENAME,
  UIERROR_FILEATTR,
  UIERROR_FILECOPY,
  UIERROR_FILECOPYHINT,
  UIERROR_DIRCREATE,
  UIERROR_SLINKCREATE,
  UIERROR_HLINKCREATE,
  UIERROR_NEEDADMIN,
  UIERROR_ARCBROKEN,
  UIERROR_HEADERBROKEN,
  UIERROR_MHEADERBROKEN,
  UIERROR_FHEADERBROKEN,
  UIERROR_SUBHEADERBROKEN,
  UIERROR_SUBHEADERUNKNOWN,
  UIERROR_SUBHEADERDATABROKEN,
  UIERROR_RRDAMAGED,
  UIERROR_UNKNOWNMETHOD,
  UIERROR_UNKNOWNENCMETHOD,
  UIERROR_RENAMING,
  UIERROR_NEWERRAR,
  UIERROR_NOTSFX,
  UIERROR_OLDTOSFX,
  UIERROR_WRONGSFXVER,
  UIERROR_ALREADYENC,
  UIERROR_SYNCSCAN,
  UIERROR_DICTOUTMEM,
  UIERROR_USESMALLERDICT,
  UIERROR_MODIFYUNKNOWN,
  UIERROR_MODIFYOLD,
  UIERROR_MODIFYLOCKED,
  UIERROR_MODIFYVOLUME,
  UIERROR_NOTVOLUME,
  UIERROR_NOTFIRSTVOLUME,
  UIERROR_RECVOLLIMIT,
  UIERROR_RECVOLDIFFSETS,
  UIERROR_RECVOLALLEXIST,
  UIERROR_RECVOLFOUND,
  UIERROR_RECONSTRUCTING,
  UIERROR_RECVOLCANNOTFIX,
  UIERROR_OPFAILED,
  UIERROR_UNEXPEOF,
  UIERROR_BADARCHIVE,
  UIERROR_CMTBROKEN,
  UIERROR_INVALIDNAME,
  UIERROR_NEWRARFORMAT,
  UIERROR_NOTSUPPORTED,
  UIERROR_ENCRNOTSUPPORTED,
  UIERROR_RARZIPONLY,
  UIERROR_REPAIROLDFORMAT,
  UIERROR_NOFILESREPAIRED,
  UIERROR_NOFILESTOADD,
  UIERROR_NOFILESTODELETE,
  UIERROR_NOFILESTOEXTRACT,
  UIERROR_MISSINGVOL,
  UIERROR_NEEDPREVVOL,
  UIERROR_UNKNOWNEXTRA,
  UIERROR_NTFSREQUIRED,
  UIERROR_ZIPVOLSFX,
  UIERROR_FILERO,
  UIERROR_TOOLARGESFX,
  UIERROR_EMAIL,
  UIERROR_ACLGET,
  UIERROR_ACLBROKEN,
  UIERROR_ACLUNKNOWN,
  UIERROR_ACLSET,
  UIERROR_STREAMBROKEN,
  UIERROR_STREAMUNKNOWN,
  UIERROR_INCOMPATSWITCH,
  UIERROR_PATHTOOLONG,
  UIERROR_DIRSCAN,
  UIERROR_UOWNERGET,
  UIERROR_UOWNERBROKEN,
  UIERROR_UOWNERGETOWNERID,
  UIERROR_UOWNERGETGROUPID,
  UIERROR_UOWNERSET,
  UIERROR_ULINKREAD,
  UIERROR_ULINKEXIST,
  UIMSG_FIRST,
  UIMSG_STRING,
  UIMSG_BUILD,
  UIMSG_RRSEARCH,
  UIMSG_RRFOUND,
  UIMSG_RRNOTFOUND,
  UIMSG_RRDAMAGED,
  UIMSG_BLOCKSRECOVERED,
  UIMSG_COPYINGDATA,
  UIMSG_AREADAMAGED,
  UIMSG_SECTORDAMAGED,
  UIMSG_SECTORRECOVERED,
  UIMSG_SECTORNOTRECOVERED,
  UIMSG_FOUND,
  UIMSG_CORRECTINGNAME,
  UIMSG_BADARCHIVE,
  UIMSG_CREATING,
  UIMSG_RENAMING,
  UIMSG_RECVOLCALCCHECKSUM,
  UIMSG_RECVOLFOUND,
  UIMSG_RECVOLMISSING,
  UIMSG_MISSINGVOL,
  UIMSG_RECONSTRUCTING,
  UIMSG_CHECKSUM,
  UIMSG_FAT32SIZE,
  UIWAIT_FIRST,
  UIWAIT_DISKFULLNEXT,
  UIWAIT_FCREATEERROR,
  UIEVENT_FIRST,
  UIEVENT_SEARCHDUPFILES,
  UIEVENT_CLEARATTRSTART,
  UIEVENT_CLEARATTRFILE,
  UIEVENT_DELADDEDSTART,
  UIEVENT_DELADDEDFILE,
  UIEVENT_FILESFOUND,
  UIEVENT_ERASEDISK,
  UIEVENT_FILESUMSTART,
  UIEVENT_FILESUMPROGRESS,
  UIEVENT_FILESUMEND,
  UIEVENT_PROTECTSTART,
  UIEVENT_PROTECTEND,
  UIEVENT_TESTADDEDSTART,
  UIEVENT_TESTADDEDEND,
  UIEVENT_RRTESTINGSTART,
  UIEVENT_RRTESTINGEND,
  UIEVENT_NEWARCHIVE,
  UIEVENT_NEWREVFILE,
  /**
   * INSTANCE sits after every message constant, so it takes the highest code. Passing that code
   * resolves to INSTANCE, which has no case below, so getMsgStr returns null for it.
   */
  INSTANCE;  
  
  /**
   * Holds the result of values() once, so each lookup avoids the copy that values() returns on
   * every call.
   */
  private static Messages[] msgArray;
  /**
   * Public and not final, so a change made anywhere alters the prefix of every system-error and
   * sector-recovery line built after it.
   */
  public static String SYS_ERR_PREFIX;
  
  static {
      Messages.msgArray = values();
      Messages.SYS_ERR_PREFIX = "\u2022 ";
  }
  
  public static Messages getInstance() {
      return Messages.INSTANCE;
  }
  
  /**
   * Only a code at or beyond the array length yields null. Callers must pass a non-negative code,
   * because the array index is not checked from below.
   */
  Messages getItem(final int i) {
      return (i >= Messages.msgArray.length) ? null : Messages.msgArray[i];
  }
  
  /**
   * Builds the display text for a message code. Cases with a placeholder read fixed slots of args
   * or flags, so callers must supply arrays long enough for the largest index used. FILERENAME,
   * for example, reads args[2] and needs at least three entries. Cases without placeholders never
   * touch args or flags, so for those codes both may be null.
   */
  public String getMsgStr(final int code, final String[] args, final int[] flags) {
      String msgStr = null;
      final Messages item = this.getItem(code);
      // Unknown message codes produce no text
      if (item == null) {
          return null;
      }
      // Codes with no case return null, the same as out-of-range codes. This includes the FIRST
      // markers, INSTANCE and several constants such as UIERROR_INCERRCOUNT and UIERROR_FILEATTR.
      switch (item) {
          case UIERROR_SYSERRMSG: {
              // This is plain concatenation rather than String.format, so a '%' in the system text
              // is shown as is. A text of "Access denied" becomes "• Access denied".
              msgStr = Messages.SYS_ERR_PREFIX + args[0];
              break;
          }
          case UIERROR_GENERALERRMSG: {
              // args[0] is concatenated rather than formatted, so its '%' characters need no
              // escaping.
              msgStr = "! " + args[0];
              break;
          }
          case UIERROR_CHECKSUM: {
              // This reads args[1], while UIMSG_CHECKSUM below reads args[0] for the same string
              // id. Keep each index matched to what its caller puts in that slot.
              msgStr = String.format(StrF.st(2131099784), args[1]);
              break;
          }
          case UIERROR_CHECKSUMENC: {
              msgStr = String.format(StrF.st(2131099785), args[1]);
              break;
          }
          case UIERROR_CHECKSUMPACKED: {
              msgStr = String.format(StrF.st(2131099786), args[0]);
              break;
          }
          case UIERROR_BADPSW: {
              msgStr = String.format(StrF.st(2131099783), args[0]);
              break;
          }
          case UIERROR_MEMORY: {
              msgStr = StrF.st(2131099829);
              break;
          }
          case UIERROR_FILEOPEN: {
              msgStr = String.format(StrF.st(2131099799), args[1]);
              break;
          }
          case UIERROR_FILECREATE: {
              msgStr = String.format(StrF.st(2131099795), args[1]);
              break;
          }
          case UIERROR_FILECLOSE: {
              msgStr = String.format(StrF.st(2131099792), args[0]);
              break;
          }
          case UIERROR_FILESEEK: {
              msgStr = String.format(StrF.st(2131099802), args[0]);
              break;
          }
          case UIERROR_FILEREAD: {
              msgStr = String.format(StrF.st(2131099800), args[1]);
              break;
          }
          case UIERROR_FILEWRITE: {
              msgStr = String.format(StrF.st(2131099803), args[1]);
              break;
          }
          case UIERROR_FILEDELETE: {
              msgStr = String.format(StrF.st(2131099796), args[1]);
              break;
          }
          case UIERROR_FILERENAME: {
              msgStr = String.format(StrF.st(2131099801), args[1], args[2]);
              break;
          }
          case UIERROR_FILECOPY: {
              msgStr = String.format(StrF.st(2131099793), args[1], args[2]);
              break;
          }
          case UIERROR_FILECOPYHINT: {
              msgStr = StrF.st(2131099794);
              break;
          }
          case UIERROR_DIRCREATE: {
              msgStr = String.format(StrF.st(2131099804), args[1]);
              break;
          }
          case UIERROR_SLINKCREATE: {
              msgStr = String.format(StrF.st(2131099841), args[1]);
              break;
          }
          case UIERROR_HLINKCREATE: {
              msgStr = String.format(StrF.st(2131099806), args[0]);
              break;
          }
          case UIERROR_ARCBROKEN: {
              msgStr = String.format(StrF.st(2131099781), args[0]);
              break;
          }
          case UIERROR_HEADERBROKEN: {
              msgStr = StrF.st(2131099807);
              break;
          }
          case UIERROR_MHEADERBROKEN: {
              msgStr = StrF.st(2131099810);
              break;
          }
          case UIERROR_FHEADERBROKEN: {
              msgStr = StrF.st(2131099798);
              break;
          }
          case UIERROR_SUBHEADERBROKEN: {
              msgStr = StrF.st(2131099838);
              break;
          }
          case UIERROR_SUBHEADERUNKNOWN: {
              msgStr = StrF.st(2131099840);
              break;
          }
          case UIERROR_SUBHEADERDATABROKEN: {
              msgStr = String.format(StrF.st(2131099839), args[1]);
              break;
          }
          case UIERROR_RRDAMAGED: {
              msgStr = StrF.st(2131099837);
              break;
          }
          case UIERROR_UNKNOWNMETHOD: {
              msgStr = String.format(StrF.st(2131099849), args[1]);
              break;
          }
          case UIERROR_UNKNOWNENCMETHOD: {
              msgStr = String.format(StrF.st(2131099847), args[1]);
              break;
          }
          case UIERROR_RENAMING: {
              // This uses the same string id as UIMSG_RENAMING, but its arguments are shifted by
              // one slot: args[1] and args[2] here, against args[0] and args[1] there.
              msgStr = String.format(StrF.st(2131099974), args[1], args[2]);
              break;
          }
          case UIERROR_NEWERRAR: {
              msgStr = StrF.st(2131099818);
              break;
          }
          case UIERROR_ALREADYENC: {
              msgStr = StrF.st(2131099780);
              break;
          }
          case UIERROR_SYNCSCAN: {
              msgStr = StrF.st(2131099842);
              break;
          }
          case UIERROR_DICTOUTMEM: {
              // The int values are boxed into Integer for String.format. The string for this id
              // must therefore take numeric or general conversions for both arguments.
              msgStr = String.format(StrF.st(2131099789), flags[0], flags[1]);
              break;
          }
          case UIERROR_USESMALLERDICT: {
              msgStr = StrF.st(2131099850);
              break;
          }
          case UIERROR_MODIFYUNKNOWN: {
              msgStr = String.format(StrF.st(2131099814), args[1]);
              break;
          }
          case UIERROR_MODIFYOLD: {
              msgStr = String.format(StrF.st(2131099813), args[0]);
              break;
          }
          case UIERROR_MODIFYLOCKED: {
              msgStr = String.format(StrF.st(2131099812), args[0]);
              break;
          }
          case UIERROR_MODIFYVOLUME: {
              msgStr = String.format(StrF.st(2131099815), args[0]);
              break;
          }
          case UIERROR_NOTVOLUME: {
              msgStr = String.format(StrF.st(2131099826), args[0]);
              break;
          }
          case UIERROR_NOTFIRSTVOLUME: {
              msgStr = String.format(StrF.st(2131099824), args[0]);
              break;
          }
          case UIERROR_RECVOLLIMIT: {
              msgStr = String.format(StrF.st(2131099835), flags[0]);
              break;
          }
          case UIERROR_RECVOLDIFFSETS: {
              msgStr = String.format(StrF.st(2131099834), args[0], args[1]);
              break;
          }
          case UIERROR_RECVOLALLEXIST: {
              msgStr = StrF.st(2131099827);
              break;
          }
          case UIERROR_RECVOLFOUND: {
              msgStr = String.format(StrF.st(2131099972), flags[0]);
              break;
          }
          case UIERROR_RECONSTRUCTING: {
              msgStr = StrF.st(2131099970);
              break;
          }
          case UIERROR_RECVOLCANNOTFIX: {
              msgStr = StrF.st(2131099833);
              break;
          }
          case UIERROR_OPFAILED: {
              msgStr = StrF.st(2131099828);
              break;
          }
          case UIERROR_UNEXPEOF: {
              msgStr = StrF.st(2131099846);
              break;
          }
          case UIERROR_BADARCHIVE: {
              msgStr = String.format(StrF.st(2131099782), args[0]);
              break;
          }
          case UIERROR_CMTBROKEN: {
              msgStr = StrF.st(2131099787);
              break;
          }
          case UIERROR_INVALIDNAME: {
              msgStr = String.format(StrF.st(2131099808), args[1]);
              break;
          }
          case UIERROR_NEWRARFORMAT: {
              msgStr = StrF.st(2131099817);
              break;
          }
          case UIERROR_NOTSUPPORTED: {
              msgStr = String.format(StrF.st(2131099825), args[1]);
              break;
          }
          case UIERROR_ENCRNOTSUPPORTED: {
              msgStr = String.format(StrF.st(2131099791), args[1]);
              break;
          }
          case UIERROR_RARZIPONLY: {
              msgStr = StrF.st(2131099831);
              break;
          }
          case UIERROR_REPAIROLDFORMAT: {
              msgStr = StrF.st(2131099836);
              break;
          }
          case UIERROR_NOFILESREPAIRED: {
              msgStr = StrF.st(2131099819);
              break;
          }
          case UIERROR_NOFILESTOADD: {
              msgStr = StrF.st(2131099820);
              break;
          }
          case UIERROR_NOFILESTODELETE: {
              msgStr = StrF.st(2131099821);
              break;
          }
          case UIERROR_NOFILESTOEXTRACT: {
              msgStr = StrF.st(2131099822);
              break;
          }
          case UIERROR_MISSINGVOL: {
              msgStr = String.format(StrF.st(2131099811), args[0]);
              break;
          }
          case UIERROR_NEEDPREVVOL: {
              msgStr = String.format(StrF.st(2131099816), args[1]);
              break;
          }
          case UIERROR_UNKNOWNEXTRA: {
              msgStr = String.format(StrF.st(2131099848), args[1]);
              break;
          }
          case UIERROR_PATHTOOLONG: {
              // The three parts are joined into a single format argument. For example, args of
              // "dir/", "sub/" and "name.txt" pass "dir/sub/name.txt". A null part is joined as
              // the text "null".
              msgStr = String.format(StrF.st(2131099830), args[0] + args[1] + args[2]);
              break;
          }
          case UIERROR_DIRSCAN: {
              msgStr = String.format(StrF.st(2131099790), args[0]);
              break;
          }
          case UIMSG_STRING: {
              // The caller's text is returned verbatim, without formatting, so '%' needs no
              // escaping. It may be null if args[0] is null.
              msgStr = args[0];
              break;
          }
          case UIMSG_BUILD: {
              msgStr = String.format(StrF.st(2131099961), args[0]);
              break;
          }
          case UIMSG_RRSEARCH: {
              msgStr = StrF.st(2131099977);
              break;
          }
          case UIMSG_RRFOUND: {
              msgStr = StrF.st(2131099975);
              break;
          }
          case UIMSG_RRNOTFOUND: {
              msgStr = StrF.st(2131099976);
              break;
          }
          case UIMSG_RRDAMAGED: {
              // This shares its string id with UIERROR_RRDAMAGED, so the error and the
              // informational message show identical text.
              msgStr = StrF.st(2131099837);
              break;
          }
          case UIMSG_BLOCKSRECOVERED: {
              msgStr = String.format(StrF.st(2131099960), flags[0]);
              break;
          }
          case UIMSG_COPYINGDATA: {
              msgStr = StrF.st(2131099964);
              break;
          }
          case UIMSG_AREADAMAGED: {
              msgStr = String.format(StrF.st(2131099959), flags[0], flags[1], flags[2]);
              break;
          }
          case UIMSG_SECTORDAMAGED: {
              msgStr = String.format(StrF.st(2131099979), flags[0], flags[1], flags[2]);
              break;
          }
          case UIMSG_SECTORRECOVERED: {
              msgStr = Messages.SYS_ERR_PREFIX + StrF.st(2131099981);
              break;
          }
          case UIMSG_SECTORNOTRECOVERED: {
              msgStr = Messages.SYS_ERR_PREFIX + StrF.st(2131099980);
              break;
          }
          case UIMSG_FOUND: {
              msgStr = String.format(StrF.st(2131099968), args[0]);
              break;
          }
          case UIMSG_CORRECTINGNAME: {
              msgStr = StrF.st(2131099965);
              break;
          }
          case UIMSG_BADARCHIVE: {
              msgStr = String.format(StrF.st(2131099782), args[0]);
              break;
          }
          case UIMSG_CREATING: {
              msgStr = String.format(StrF.st(2131099966), args[0]);
              break;
          }
          case UIMSG_RENAMING: {
              msgStr = String.format(StrF.st(2131099974), args[0], args[1]);
              break;
          }
          case UIMSG_RECVOLCALCCHECKSUM: {
              msgStr = StrF.st(2131099971);
              break;
          }
          case UIMSG_RECVOLFOUND: {
              // This has the same string id and flags[0] as UIERROR_RECVOLFOUND.
              msgStr = String.format(StrF.st(2131099972), flags[0]);
              break;
          }
          case UIMSG_RECVOLMISSING: {
              msgStr = String.format(StrF.st(2131099973), flags[0]);
              break;
          }
          case UIMSG_MISSINGVOL: {
              msgStr = String.format(StrF.st(2131099963), args[0]);
              break;
          }
          case UIMSG_RECONSTRUCTING: {
              msgStr = StrF.st(2131099970);
              break;
          }
          case UIMSG_CHECKSUM: {
              msgStr = String.format(StrF.st(2131099784), args[0]);
              break;
          }
          case UIWAIT_DISKFULLNEXT: {
              msgStr = StrF.st(2131099969);
              break;
          }
          case UIWAIT_FCREATEERROR: {
              // This shares its string with UIERROR_FILECREATE, but reads args[0] instead of
              // args[1].
              msgStr = String.format(StrF.st(2131099795), args[0]);
              break;
          }
          
          case UIEVENT_SEARCHDUPFILES: {
              msgStr = StrF.st(2131099978);
              break;
          }
          case UIEVENT_DELADDEDSTART: {
              msgStr = StrF.st(2131099775);
              break;
          }
          case UIEVENT_DELADDEDFILE: {
              // The file name is passed through unformatted, like UIMSG_STRING.
              msgStr = args[0];
              break;
          }
          case UIEVENT_FILESFOUND: {
              msgStr = String.format(StrF.st(2131099967), flags[0]);
              break;
          }
          case UIEVENT_FILESUMSTART: {
              // These events return an empty string rather than null. This keeps them distinct
              // from codes that have no case at all.
              msgStr = "";
              break;
          }
          case UIEVENT_FILESUMPROGRESS: {
              msgStr = String.format(StrF.st(2131099962), flags[0]);
              break;
          }
          case UIEVENT_FILESUMEND: {
              msgStr = "";
              break;
          }
          case UIEVENT_PROTECTSTART: {
              msgStr = StrF.st(2131100067);
              break;
          }
          case UIEVENT_PROTECTEND: {
              msgStr = "";
              break;
          }
          case UIEVENT_TESTADDEDSTART: {
              msgStr = "";
              break;
          }
          case UIEVENT_TESTADDEDEND: {
              msgStr = "";
              break;
          }
          case UIEVENT_RRTESTINGSTART: {
              msgStr = StrF.st(2131100068);
              break;
          }
          case UIEVENT_RRTESTINGEND: {
              msgStr = "";
              break;
          }
          }
      // The result is null for unknown or unhandled codes, an empty string for silent events, and
      // otherwise the built text.
      return msgStr;
  }
}
