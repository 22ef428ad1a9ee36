/*
 * Turns numeric message codes into display text for archive errors, progress messages, waits and
 * events. A caller passes an integer code; getItem maps it by position to one of the enum
 * constants, and getMsgStr switches on that constant to build the text. Most cases fetch a
 * template through StrF.st with an R.string id and fill it with String.format from the caller's
 * args strings or flags integers. A few cases return args[0] unchanged, prepend a fixed marker, or
 * return an empty string. Only static state is read, so getMsgStr gives the same result whichever
 * constant it is called on, and getInstance is one way to get a receiver.
 */
package com.ralnevex.rar;

public enum Messages
{
  /**
   * Each constant's ordinal is its numeric code: code 0 is UIERROR_SYSERRMSG, 1 is
   * UIERROR_GENERALERRMSG, 2 is UIERROR_INCERRCOUNT, and so on. Inserting, removing or reordering
   * a constant therefore shifts every later code and changes which text an existing caller's
   * number selects.
   */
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
  /**
   * Numbering runs straight on across the groups without restarting. The 92 error constants above
   * come first, so UIMSG_FIRST has code 92, UIWAIT_FIRST 117 and UIEVENT_FIRST 120.
   */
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
   * INSTANCE is an ordinary constant with code 139, the last slot in msgArray. It has no case in
   * getMsgStr, so code 139 yields null like any other unhandled constant.
   */
  INSTANCE;  
  
  /**
   * Holds all 140 constants indexed by ordinal, so getItem can turn a code into a constant with
   * one array read.
   */
  private static Messages[] msgArray;
  /**
   * Public and not final, so any code may reassign it. A new value shows up in every later message
   * built from it, which covers UIERROR_SYSERRMSG, UIMSG_SECTORRECOVERED and
   * UIMSG_SECTORNOTRECOVERED.
   */
  public static String SYS_ERR_PREFIX;
  
  static {
      // values() returns a new array on every call, so caching it once avoids an allocation per
      // lookup. Enum constants are created before this static block runs, so the cached array is
      // already complete.
      Messages.msgArray = values();
      Messages.SYS_ERR_PREFIX = "\u2022 ";
  }
  
  /**
   * Returns the INSTANCE constant itself; calling getMsgStr on any other constant would produce
   * identical results.
   */
  public static Messages getInstance() {
      return Messages.INSTANCE;
  }
  
  /**
   * Uses the code as an ordinal. Any code up to 139 gives the matching constant, for example 92
   * gives UIMSG_FIRST and 139 gives INSTANCE, while 140 or more gives null. The bounds check
   * covers only the upper end.
   */
  Messages getItem(final int i) {
      return (i >= Messages.msgArray.length) ? null : Messages.msgArray[i];
  }
  
  /**
   * Looks up the constant for code, then builds its text in the switch. args and flags may be null
   * only for codes whose case never reads them. A case that reads args[2] needs at least three
   * strings, otherwise indexing throws. A null return means the code is unknown or has no case,
   * while an empty string means the event is recognised but has no visible text.
   */
  public String getMsgStr(final int code, final String[] args, final int[] flags) {
      String msgStr = null;
      final Messages item = this.getItem(code);
      // Unknown message codes produce no text
      if (item == null) {
          return null;
      }
      // There is no default branch, so a constant without a case, such as UIERROR_INCERRCOUNT,
      // UIERROR_NEEDADMIN or UIEVENT_NEWARCHIVE, leaves msgStr null and the method returns null.
      switch (item) {
          case UIERROR_SYSERRMSG: {
              // The text is the caller's string as given, with no template lookup. If args[0] is
              // null, Java string concatenation makes this the prefix followed by the word null.
              msgStr = Messages.SYS_ERR_PREFIX + args[0];
              break;
          }
          case UIERROR_GENERALERRMSG: {
              // Same scheme as the system message but with a fixed "! " marker, so these two kinds
              // of error differ only in their leading characters.
              msgStr = "! " + args[0];
              break;
          }
          case UIERROR_CHECKSUM: {
              // Only args[1] is formatted and args[0] is ignored, so the array still needs two
              // entries. UIMSG_CHECKSUM uses the same template but fills it from args[0].
              msgStr = String.format(StrF.st(R.string.msg_checksum), args[1]);
              break;
          }
          case UIERROR_CHECKSUMENC: {
              msgStr = String.format(StrF.st(R.string.msg_checksumenc), args[1]);
              break;
          }
          case UIERROR_CHECKSUMPACKED: {
              msgStr = String.format(StrF.st(R.string.msg_checksumpacked), args[0]);
              break;
          }
          case UIERROR_BADPSW: {
              msgStr = String.format(StrF.st(R.string.msg_badpsw), args[0]);
              break;
          }
          case UIERROR_MEMORY: {
              msgStr = StrF.st(R.string.msg_memory);
              break;
          }
          case UIERROR_FILEOPEN: {
              msgStr = String.format(StrF.st(R.string.msg_fileopen), args[1]);
              break;
          }
          case UIERROR_FILECREATE: {
              msgStr = String.format(StrF.st(R.string.msg_filecreate), args[1]);
              break;
          }
          case UIERROR_FILECLOSE: {
              msgStr = String.format(StrF.st(R.string.msg_fileclose), args[0]);
              break;
          }
          case UIERROR_FILESEEK: {
              msgStr = String.format(StrF.st(R.string.msg_fileseek), args[0]);
              break;
          }
          case UIERROR_FILEREAD: {
              msgStr = String.format(StrF.st(R.string.msg_fileread), args[1]);
              break;
          }
          case UIERROR_FILEWRITE: {
              msgStr = String.format(StrF.st(R.string.msg_filewrite), args[1]);
              break;
          }
          case UIERROR_FILEDELETE: {
              msgStr = String.format(StrF.st(R.string.msg_filedelete), args[1]);
              break;
          }
          case UIERROR_FILERENAME: {
              // The two strings fill the template's first and second placeholders in order.
              // args[0] is unused, so the array must hold at least three entries.
              msgStr = String.format(StrF.st(R.string.msg_filerename), args[1], args[2]);
              break;
          }
          case UIERROR_FILECOPY: {
              msgStr = String.format(StrF.st(R.string.msg_filecopy), args[1], args[2]);
              break;
          }
          case UIERROR_FILECOPYHINT: {
              msgStr = StrF.st(R.string.msg_filecopyhint);
              break;
          }
          case UIERROR_DIRCREATE: {
              msgStr = String.format(StrF.st(R.string.msg_dircreate), args[1]);
              break;
          }
          case UIERROR_SLINKCREATE: {
              msgStr = String.format(StrF.st(R.string.msg_slinkcreate), args[1]);
              break;
          }
          case UIERROR_HLINKCREATE: {
              msgStr = String.format(StrF.st(R.string.msg_hlinkcreate), args[0]);
              break;
          }
          case UIERROR_ARCBROKEN: {
              msgStr = String.format(StrF.st(R.string.msg_arcbroken), args[0]);
              break;
          }
          case UIERROR_HEADERBROKEN: {
              msgStr = StrF.st(R.string.msg_headerbroken);
              break;
          }
          case UIERROR_MHEADERBROKEN: {
              msgStr = StrF.st(R.string.msg_mheaderbroken);
              break;
          }
          case UIERROR_FHEADERBROKEN: {
              msgStr = StrF.st(R.string.msg_fheaderbroken);
              break;
          }
          case UIERROR_SUBHEADERBROKEN: {
              msgStr = StrF.st(R.string.msg_subheaderbroken);
              break;
          }
          case UIERROR_SUBHEADERUNKNOWN: {
              msgStr = StrF.st(R.string.msg_subheaderunknown);
              break;
          }
          case UIERROR_SUBHEADERDATABROKEN: {
              msgStr = String.format(StrF.st(R.string.msg_subheaderdatabroken), args[1]);
              break;
          }
          case UIERROR_RRDAMAGED: {
              msgStr = StrF.st(R.string.msg_rrdamaged);
              break;
          }
          case UIERROR_UNKNOWNMETHOD: {
              msgStr = String.format(StrF.st(R.string.msg_unknownmethod), args[1]);
              break;
          }
          case UIERROR_UNKNOWNENCMETHOD: {
              msgStr = String.format(StrF.st(R.string.msg_unknownencmethod), args[1]);
              break;
          }
          case UIERROR_RENAMING: {
              msgStr = String.format(StrF.st(R.string.msg_renaming), args[1], args[2]);
              break;
          }
          case UIERROR_NEWERRAR: {
              msgStr = StrF.st(R.string.msg_newerrar);
              break;
          }
          case UIERROR_ALREADYENC: {
              msgStr = StrF.st(R.string.msg_alreadyenc);
              break;
          }
          case UIERROR_SYNCSCAN: {
              msgStr = StrF.st(R.string.msg_syncscan);
              break;
          }
          case UIERROR_DICTOUTMEM: {
              // Integers are boxed to Integer for String.format. The template's conversions must
              // accept an int, such as %d or %s; a floating conversion like %f would throw
              // IllegalFormatConversionException at this call.
              msgStr = String.format(StrF.st(R.string.msg_dictoutmem), flags[0], flags[1]);
              break;
          }
          case UIERROR_USESMALLERDICT: {
              msgStr = StrF.st(R.string.msg_usesmallerdict);
              break;
          }
          case UIERROR_MODIFYUNKNOWN: {
              msgStr = String.format(StrF.st(R.string.msg_modifyunknown), args[1]);
              break;
          }
          case UIERROR_MODIFYOLD: {
              msgStr = String.format(StrF.st(R.string.msg_modifyold), args[0]);
              break;
          }
          case UIERROR_MODIFYLOCKED: {
              msgStr = String.format(StrF.st(R.string.msg_modifylocked), args[0]);
              break;
          }
          case UIERROR_MODIFYVOLUME: {
              msgStr = String.format(StrF.st(R.string.msg_modifyvolume), args[0]);
              break;
          }
          case UIERROR_NOTVOLUME: {
              msgStr = String.format(StrF.st(R.string.msg_notvolume), args[0]);
              break;
          }
          case UIERROR_NOTFIRSTVOLUME: {
              msgStr = String.format(StrF.st(R.string.msg_notfirstvolume), args[0]);
              break;
          }
          case UIERROR_RECVOLLIMIT: {
              // The first flags entry is the only input here. UIERROR_RECVOLFOUND and
              // UIMSG_RECVOLFOUND do the same with their own templates.
              msgStr = String.format(StrF.st(R.string.msg_recvollimit), flags[0]);
              break;
          }
          case UIERROR_RECVOLDIFFSETS: {
              msgStr = String.format(StrF.st(R.string.msg_recvoldiffsets), args[0], args[1]);
              break;
          }
          case UIERROR_RECVOLALLEXIST: {
              msgStr = StrF.st(R.string.msg_recvolallexist);
              break;
          }
          case UIERROR_RECVOLFOUND: {
              msgStr = String.format(StrF.st(R.string.msg_recvolfound), flags[0]);
              break;
          }
          case UIERROR_RECONSTRUCTING: {
              msgStr = StrF.st(R.string.msg_reconstructing);
              break;
          }
          case UIERROR_RECVOLCANNOTFIX: {
              msgStr = StrF.st(R.string.msg_recvolcannotfix);
              break;
          }
          case UIERROR_OPFAILED: {
              msgStr = StrF.st(R.string.msg_opfailed);
              break;
          }
          case UIERROR_UNEXPEOF: {
              msgStr = StrF.st(R.string.msg_unexpeof);
              break;
          }
          case UIERROR_BADARCHIVE: {
              msgStr = String.format(StrF.st(R.string.msg_badarchive), args[0]);
              break;
          }
          case UIERROR_CMTBROKEN: {
              msgStr = StrF.st(R.string.msg_cmtbroken);
              break;
          }
          case UIERROR_INVALIDNAME: {
              msgStr = String.format(StrF.st(R.string.msg_invalidname), args[1]);
              break;
          }
          case UIERROR_NEWRARFORMAT: {
              msgStr = StrF.st(R.string.msg_newrarformat);
              break;
          }
          case UIERROR_NOTSUPPORTED: {
              msgStr = String.format(StrF.st(R.string.msg_notsupported), args[1]);
              break;
          }
          case UIERROR_ENCRNOTSUPPORTED: {
              msgStr = String.format(StrF.st(R.string.msg_encrnotsupported), args[1]);
              break;
          }
          case UIERROR_RARZIPONLY: {
              msgStr = StrF.st(R.string.msg_rarziponly);
              break;
          }
          case UIERROR_REPAIROLDFORMAT: {
              msgStr = StrF.st(R.string.msg_repairoldformat);
              break;
          }
          case UIERROR_NOFILESREPAIRED: {
              msgStr = StrF.st(R.string.msg_nofilesrepaired);
              break;
          }
          case UIERROR_NOFILESTOADD: {
              msgStr = StrF.st(R.string.msg_nofilestoadd);
              break;
          }
          case UIERROR_NOFILESTODELETE: {
              msgStr = StrF.st(R.string.msg_nofilestodelete);
              break;
          }
          case UIERROR_NOFILESTOEXTRACT: {
              msgStr = StrF.st(R.string.msg_nofilestoextract);
              break;
          }
          case UIERROR_MISSINGVOL: {
              msgStr = String.format(StrF.st(R.string.msg_missingvol), args[0]);
              break;
          }
          case UIERROR_NEEDPREVVOL: {
              msgStr = String.format(StrF.st(R.string.msg_needprevvol), args[1]);
              break;
          }
          case UIERROR_UNKNOWNEXTRA: {
              msgStr = String.format(StrF.st(R.string.msg_unknownextra), args[1]);
              break;
          }
          case UIERROR_PATHTOOLONG: {
              // The three strings are joined into one value before formatting, so the template
              // gets a single argument. For example "/sdcard/" + "docs/" + "a.txt" becomes
              // "/sdcard/docs/a.txt". A null part becomes the text null inside the path.
              msgStr = String.format(StrF.st(R.string.msg_pathtoolong), args[0] + args[1] + args[2]);
              break;
          }
          case UIERROR_DIRSCAN: {
              msgStr = String.format(StrF.st(R.string.msg_dirscan), args[0]);
              break;
          }
          case UIMSG_STRING: {
              // Passes the caller's string through unformatted, so a null args[0] makes the method
              // return null just as an unknown code does.
              msgStr = args[0];
              break;
          }
          case UIMSG_BUILD: {
              msgStr = String.format(StrF.st(R.string.msg_build), args[0]);
              break;
          }
          case UIMSG_RRSEARCH: {
              msgStr = StrF.st(R.string.msg_rrsearch);
              break;
          }
          case UIMSG_RRFOUND: {
              msgStr = StrF.st(R.string.msg_rrfound);
              break;
          }
          case UIMSG_RRNOTFOUND: {
              msgStr = StrF.st(R.string.msg_rrnotfound);
              break;
          }
          case UIMSG_RRDAMAGED: {
              msgStr = StrF.st(R.string.msg_rrdamaged);
              break;
          }
          case UIMSG_BLOCKSRECOVERED: {
              msgStr = String.format(StrF.st(R.string.msg_blocksrecovered), flags[0]);
              break;
          }
          case UIMSG_COPYINGDATA: {
              msgStr = StrF.st(R.string.msg_copyingdata);
              break;
          }
          case UIMSG_AREADAMAGED: {
              // Three integers fill the template in order. UIMSG_SECTORDAMAGED takes the same
              // three flags, each with its own template.
              msgStr = String.format(StrF.st(R.string.msg_areadamaged), flags[0], flags[1], flags[2]);
              break;
          }
          case UIMSG_SECTORDAMAGED: {
              msgStr = String.format(StrF.st(R.string.msg_sectordamaged), flags[0], flags[1], flags[2]);
              break;
          }
          case UIMSG_SECTORRECOVERED: {
              // Unlike UIERROR_SYSERRMSG, the prefix is followed by a fixed template rather than
              // caller text, so no args or flags are read.
              msgStr = Messages.SYS_ERR_PREFIX + StrF.st(R.string.msg_sectorrecovered);
              break;
          }
          case UIMSG_SECTORNOTRECOVERED: {
              msgStr = Messages.SYS_ERR_PREFIX + StrF.st(R.string.msg_sectornotrecovered);
              break;
          }
          case UIMSG_FOUND: {
              msgStr = String.format(StrF.st(R.string.msg_found), args[0]);
              break;
          }
          case UIMSG_CORRECTINGNAME: {
              msgStr = StrF.st(R.string.msg_correctingname);
              break;
          }
          case UIMSG_BADARCHIVE: {
              // Shares its template and argument position with UIERROR_BADARCHIVE, so both codes
              // produce identical text for the same args[0].
              msgStr = String.format(StrF.st(R.string.msg_badarchive), args[0]);
              break;
          }
          case UIMSG_CREATING: {
              msgStr = String.format(StrF.st(R.string.msg_creating), args[0]);
              break;
          }
          case UIMSG_RENAMING: {
              // The same renaming template as UIERROR_RENAMING, but read from args[0] and args[1]
              // rather than args[1] and args[2]. Callers must place the names according to which
              // code they send.
              msgStr = String.format(StrF.st(R.string.msg_renaming), args[0], args[1]);
              break;
          }
          case UIMSG_RECVOLCALCCHECKSUM: {
              msgStr = StrF.st(R.string.msg_recvolcalcchecksum);
              break;
          }
          case UIMSG_RECVOLFOUND: {
              msgStr = String.format(StrF.st(R.string.msg_recvolfound), flags[0]);
              break;
          }
          case UIMSG_RECVOLMISSING: {
              msgStr = String.format(StrF.st(R.string.msg_recvolmissing), flags[0]);
              break;
          }
          case UIMSG_MISSINGVOL: {
              // Uses a separate msg_missingvol_info template, so the informational and error
              // variants of a missing volume can read differently even with the same args[0].
              msgStr = String.format(StrF.st(R.string.msg_missingvol_info), args[0]);
              break;
          }
          case UIMSG_RECONSTRUCTING: {
              msgStr = StrF.st(R.string.msg_reconstructing);
              break;
          }
          case UIMSG_CHECKSUM: {
              msgStr = String.format(StrF.st(R.string.msg_checksum), args[0]);
              break;
          }
          case UIWAIT_DISKFULLNEXT: {
              msgStr = StrF.st(R.string.msg_diskfullnext);
              break;
          }
          case UIWAIT_FCREATEERROR: {
              // The same template as UIERROR_FILECREATE, filled from args[0] instead of args[1].
              msgStr = String.format(StrF.st(R.string.msg_filecreate), args[0]);
              break;
          }
          
          case UIEVENT_SEARCHDUPFILES: {
              msgStr = StrF.st(R.string.msg_searchdupfiles);
              break;
          }
          case UIEVENT_DELADDEDSTART: {
              // The start of deleting added files reuses a title string rather than a message
              // template. Each following UIEVENT_DELADDEDFILE returns just the file name from
              // args[0].
              msgStr = StrF.st(R.string.arc_title_delete_files);
              break;
          }
          case UIEVENT_DELADDEDFILE: {
              msgStr = args[0];
              break;
          }
          case UIEVENT_FILESFOUND: {
              // The count of files found arrives in flags[0]; args is not read, so it may be null
              // for this code.
              msgStr = String.format(StrF.st(R.string.msg_filesfound), flags[0]);
              break;
          }
          case UIEVENT_FILESUMSTART: {
              // An empty string marks a recognised event that has no text of its own. The
              // end-of-sum, protect-end, test-added and recovery-testing-end events do the same,
              // which keeps them apart from the null of unhandled codes.
              msgStr = "";
              break;
          }
          case UIEVENT_FILESUMPROGRESS: {
              // Progress is reported through flags[0] alone. The empty start and end events around
              // it carry no number.
              msgStr = String.format(StrF.st(R.string.msg_filesumprogress), flags[0]);
              break;
          }
          case UIEVENT_FILESUMEND: {
              msgStr = "";
              break;
          }
          case UIEVENT_PROTECTSTART: {
              msgStr = StrF.st(R.string.msg_protectstart);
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
              msgStr = StrF.st(R.string.msg_rrtestingstart);
              break;
          }
          case UIEVENT_RRTESTINGEND: {
              msgStr = "";
              break;
          }
          }
      // Returns whatever the matched case assigned: formatted text, raw caller text, an empty
      // string, or null when no case matched.
      return msgStr;
  }
}
