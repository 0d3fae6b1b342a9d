/*
 * Wraps a native licensing library behind Java methods and lists the numeric return codes of its
 * operations. The class has no instance fields, so every query reads state held on the native
 * side. getLicenseDesc combines getAuthOpt, getLevel, getNumAllowed and getNumUsed into a
 * localized text. getOption(int) and getLevel() always pass bit group 12, and getVersion rebuilds
 * a number from four of those option bits. Return codes are grouped per operation and the same
 * values repeat across groups, so a code only has meaning together with the call that produced it;
 * this is why explainErr takes an EXP_ source as well as the code.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import eltabex.Intl;

/**
 *  The LicenseManager class is used to interface with the CrypKey
 *  software licensing library.
 */
public class LicenseManager
{
 /**
  * The constructor only calls Object's constructor; an instance carries no Java-side state, so
  * separate instances all reach the same native methods.
  */
 public LicenseManager()
 {
  super();
 }

 private native int initCrypkey(int authorization_mode, int access_mode);

 /**
  * Declared native, so the body lives in a native library; calling it, or any other native method
  * here, before that library is linked throws UnsatisfiedLinkError. The INIT_OK value of 0 in the
  * constants below marks success.
  */
 public native int initCrypkey(String product,
                               String key_file, 
                               String default_path,
                               int init_mode,
                               int minRTT);
 
 public native void endCrypkey();
 
 private native int getAuthorization2(int units_to_spend);

 /**
  *  Get authorization. If units_to_spend is nonzero, the license is
  *  "actually used". What "actually used" means depends on the type
  *  of license.
  */
 public int getAuthorization(int units_to_spend)
 {
  return getAuthorization2(units_to_spend);
 }

 /**
  * source is one of the EXP_ constants and chooses which return-code group error_code is read in.
  * This matters because the same number means different things: -1 is AUTH_INIT_FAIL among
  * authorize codes but SITE_KEY_ENTRY_CHECK_FAIL among site-key codes. RegisterDlg passes
  * EXP_SAVE_SITEKEY_ERR together with the result of saveSiteKey.
  */
 public native String explainErr(int source, int error_code);

 // When viewed as bits, major version numbers ascend from least sig
 // bit upwards. Note that getOption expects an absolute bit (which
 // it calls group).
 // 
 public int getOption(int opt_num)
 {
  return getOption(12,opt_num);
 }

 /**
  * Level read from the same fixed group 12; getLicenseDesc turns 0, 1 and 2 into restriction lines
  * and adds nothing for other values.
  */
 public int getLevel()
 {
  return getLevel(12);
 }

 public int getVersion()
 {
  int version=0;

  // Walks bit positions 12 down to 9 (FIRST_VER_BIT_POS 9 plus NUM_VER_BITS 4, minus 1), shifting
  // before adding, so position 12 ends up as the most significant bit. Example with positions 11
  // and 9 on and 12 and 10 off: 0, then 1, then binary 10 = 2, then binary 101 = 5. The result
  // therefore ranges from 0 to 15.
  for(int cc=(FIRST_VER_BIT_POS+NUM_VER_BITS)-1;cc>=FIRST_VER_BIT_POS;cc--)
  {
   int opt=getOption(cc);
   version<<=1;
   // Only an exact 1 sets the bit, so OPTION_OFF (0) and OPTION_UNAUTHORIZED (-1) both contribute
   // a 0 bit.
   if(opt==1) version+=1;
  }
  return version;
 }
 
 private native int getOption(int group, int opt_num);
 private native int getLevel(int group);
 
 public native int readyToTryDays(int ready_days, short year, short month, short day);

 private native String getSiteCode2();
 
 /**
  * Public wrapper for the native getSiteCode2; RegisterDlg shows this text in a read-only field.
  */
 public String getSiteCode()
 {
  return getSiteCode2();
 } 
 /**
  * Returns one of the SITE_KEY_ codes; RegisterDlg treats anything other than SITE_KEY_OK (0) as a
  * rejected key.
  */
 public native int saveSiteKey(String key);

 /**
  * getAuthOpt yields the RESTR_ mode, and getNumAllowed/getNumUsed are counts whose unit depends
  * on that mode: days for RESTR_TIME and runs for RESTR_RUNS, as getLicenseDesc labels them.
  */
 public native int getAuthOpt();
 public native int getNumAllowed();
 public native int getNumUsed();

 public String getLicenseDesc()
 // Return a string describing the current license.
 // Even if there is no license, return "None".
 {
  int mode = getAuthOpt();
  String str="";
  
  // The restriction line is worked out before the mode check so every branch, including "None",
  // can append it; a level outside 0 to 2 leaves it empty.
  int level=getLevel();
  switch(level)
  {
   case 2:  str="\nRestriction: RESEARCH USE ONLY";		break;
   case 1:  str="\nRestriction: EDUCATIONAL USE ONLY";	break;
   case 0:  str="\nRestriction: EVALUATION USE ONLY";		break;
  }
  
  // Branches on the RESTR_ value; any mode other than the three constants falls through to the
  // "None" text.
  if(mode==RESTR_NONE)
   return Intl.intl("Current License")+": "+Intl.intl("Unlimited")+str;
  else if(mode==RESTR_TIME)
  {
   int total=getNumAllowed();
   String s=Intl.intl("Time-Limited");
   // The generic "Time-Limited" label is replaced only at evaluation level 0: an allowance equal
   // to READY_TO_TRY_DAYS (5) gives the grace-period text, and 30 gives the trial text. Example:
   // level 0, 30 allowed, 4 used gives "30-Day Trial Period", the evaluation restriction, "Days
   // used: 4" and "Days licensed: 30".
   if((total==READY_TO_TRY_DAYS)&&(level==0))
   {
    s=Intl.intl("5-Day Grace Period\nPlease register to activate 30-Day Trial");
   }
   else if((total==30)&&(level==0))
   {
    s=Intl.intl("30-Day Trial Period");
   }
   
   return Intl.intl("Current License")+": "+s+
          str+"\n"+
          Intl.intl("Days used")+": "+getNumUsed()+"\n"+
          Intl.intl("Days licensed")+": "+total;
  }
  else if(mode==RESTR_RUNS)
   return Intl.intl("Current License")+": "+Intl.intl("Runs limited")+str+"\n"+
          Intl.intl("Runs used")+": "+getNumUsed()+"\n"+
          Intl.intl("Runs licensed")+": "+getNumAllowed();
  else
   return Intl.intl("Current License")+": "+Intl.intl("None")+str;
 }
 /**
  * Unlike the other native calls, this returns an LMReturn object rather than a bare int.
  */
 public native LMReturn killLicense();

 /**
  * The values that getLicenseDesc compares with the result of getAuthOpt.
  */
 public static final int RESTR_NONE  = 0;				// Unrestricted
 public static final int RESTR_TIME  = 1;				// Time-limited
 public static final int RESTR_RUNS  = 2;				// Runs-limited

 public static final int MAXCOMPUTERNAMELEN = 15;
 public static final int MAXUSERNAMELEN     = 15;

 /****************************************************************
  *                   I N I T R E T U R N                         *
  ****************************************************************/
 public static final int FILE_INFO_FAIL             = -100;
 public static final int NETWORK_DISCONNECTED       = -101;
 public static final int NETWORK_NO_CKSERVE         = -102;
 public static final int NETWORK_BAD_REPLY          = -103;
 public static final int INIT_NOT_SUCCEEDED         = -104;
 public static final int THUNK_FAILURE              = -105;
 public static final int BAD_THUNK                  = -106;
 public static final int NO_MEMORY                  = -107;
 public static final int OLD_THUNK			    = -108;
 public static final int THUNK_BLOCKED			    = -109;

 public static final int INIT_OK                    = 0;
 /****************************************************************
  *                   M A S T E R R E T U R N                     *
  ****************************************************************/
 public static final int INIT_FILE_NOT_FOUND        = -1;
 public static final int INIT_MASTERKEY_CRC_FAILURE = -2;
 public static final int INIT_BAD_PRODUCT_NAME      = -3;
 public static final int INIT_KEYFILE_CREATION_FAIL = -4;
 public static final int INIT_NETWORK_NOT_PURCHASED = -5;
 public static final int INIT_NT_NOT_PURCHASED      = -6;
 public static final int INIT_NT32BIT_NOT_PURCHASED = -7;
 public static final int INIT_WIN95_NOT_PURCHASED   = -8;
 public static final int INIT_WIN32S_NOT_PURCHASED  = -9;
 public static final int INIT_MULTIPLE_CALL_TO_INIT = -10;

 public static final int INIT_THUNK_LIB_NOT_FOUND    = -11;
 public static final int INIT_THUNK32_DDL_CORRUPT    = -12;
 public static final int INIT_THUNK16_DDL_CORRUPT    = -13;
 public static final int INIT_32_DDL_CORRUPT         = -14;
 public static final int INIT_THUNK32_DDL_VERSION    = -15;
 public static final int INIT_THUNK16_DDL_VERSION    = -16;
 public static final int INIT_THUNK32_DDL_TAMPERED   = -17;
 public static final int INIT_THUNK16_DDL_TAMPERED   = -18;
 public static final int INIT_THUNK32_DDL_UNKNOWN_ERR = -19;
 public static final int INIT_THUNK16_DDL_UNKNOWN_ERR = -20;

 /****************************************************************
  *                   A U T H O R I Z E R E T U R N               *
  ****************************************************************/
 public static final int AUTH_OK                    =   0;
 public static final int AUTH_INIT_FAIL             =  -1;
 public static final int AUTH_DISALLOW_FLOPPY       =  -2;
 public static final int AUTH_BAD_PATH              =  -3;
 public static final int AUTH_NOT_PRESENT           =  -4;
 public static final int AUTH_DIFFERENT             =  -5;
 public static final int AUTH_BAD_MASTERKEY         =  -6;
 public static final int AUTH_SITEKEY_CRC           =  -7;
 public static final int AUTH_TIME_TOO_EARLY        =  -8;
 public static final int AUTH_TIME_SETBACK          =  -9;
 public static final int AUTH_TIME_RUNOUT           = -10;
 public static final int AUTH_RUNS_RESTR            = -11;
 public static final int AUTH_NOT_ENOUGH_RUNS       = -12;

 /**
  * Each pair of names holds one value, so either name in a pair compares equal to the same
  * returned code.
  */
 public static final int MISSING_RST_FILE         =  -13;
 public static final int AUTH_MISSING_RST_FILE    =  -13;
 public static final int RST_BAD_CRC              =  -14;
 public static final int AUTH_RST_BAD_CRC         =  -14;
 public static final int RST_BAD_LOCATION         =  -15;
 public static final int AUTH_RST_BAD_LOCATION    =  -15;
 public static final int ENTRY_CHECK_FAIL         =  -16;
 public static final int AUTH_ENTRY_CHECK_FAIL    =  -16;

 public static final int AUTH_NETTABLEFILE_FAIL   =  -17;
 public static final int AUTH_NETMAX_EXCEEDED     =  -18;
 public static final int AUTH_NETWORK_NOT_ALLOWED =  -19;
 public static final int AUTH_RSTFILE_WRITE_PROTECT = -20;

 public static final int AUTH_TIME_CLOCK_TAMPERING =  -21;
 /****************************************************************
  *               G E T S I T E C O D E R E T U R N               *
  ****************************************************************/
 public static final int GSC_OK                     =  0;
 public static final int GSC_CRYPKEY_NOT_INITIALIZED= -1;
 public static final int GSC_ENTRY_FILEOPEN_FAIL    = -2;
 /****************************************************************
  *                   S I T E K E Y R E T U R N                   *
  ****************************************************************/
 public static final int SITE_KEY_OK                   = 0;
 public static final int SITE_KEY_ENTRY_CHECK_FAIL     =-1;
 public static final int SITE_KEY_ENTRY_CRC_FAIL       =-2;
 public static final int SITE_KEY_FILEWRITE_FAILURE    =-3;
 public static final int SITE_KEY_NO_LICENSE_TO_ADD_TO =-4;
 /****************************************************************
  *                   R E G I S T R E T U R N                     *
  ****************************************************************/
 public static final int REG_OK                         =  0;
 public static final int REG_THIS_ALREADY_AUTHORIZED    = -1;
 public static final int REG_COULDNOT_OPEN_TARGET_REGFILE = -2;
 public static final int REG_TARGET_ALREADY_REGISTERED  = -3;
 public static final int REG_SOURCE_ALREADY_REGISTERED  = -4;
 public static final int REG_CANNOT_OPEN_REGFILE        = -5;
 public static final int REG_CANNOT_WRITE_REGFILE       = -6;
 /****************************************************************
  *                 T R A N S F E R O U T R E T U R N             *
  ****************************************************************/
 public static final int TO_OK                            =  0;
 public static final int TO_THIS_NOT_AUTHORIZED           = -1;
 public static final int TO_REGFILE_NOT_FOUND             = -2;
 public static final int TO_REGFILE_CRC_FAILURE           = -3;
 public static final int TO_DIFFERENT_APPLICATION         = -4;
 public static final int TO_TARGET_ALREADY_HAS_LICENSE    = -5;

 public static final int TO_SITEKEYFILE_NOT_FOUND         = -6;
 public static final int TO_COULDNOT_WRITE_SITEKEYFILE    = -7;
 public static final int TO_RSTKEYFILE_NOT_FOUND = -8;
 public static final int TO_COULDNOT_WRITE_RSTKEYFILE  =  -9;
 public static final int TO_COULDNOT_WRITE_REGKEYFILE    =  -10;
 public static final int TO_SOURCE_WRITE_PROTECTED = -11;
 /****************************************************************
  *                 T R A N S F E R I N R E T U R N               *
  ****************************************************************/
 public static final int TI_OK                              =  0;
 public static final int TI_THIS_ALREADY_AUTHORIZED         = -1;
 public static final int TI_HARDDISK_REGFILE_NOT_FOUND      = -2;
 public static final int TI_HARDDISK_REGFILE_CRC_FAILURE    = -3;
 public static final int TI_REGFILE_NOT_FOUND               = -4;
 public static final int TI_REGFILE_CRC_FAILURE             = -5;
 public static final int TI_HARDDISK_REGFILE_MOVED          = -6;
 public static final int TI_REG_FILES_DONT_MATCH            = -7;
 public static final int TI_SOURCE_HAS_NO_LICENSE           = -8;
 public static final int TI_SITEKEYFILE_NOT_FOUND           = -9;
 public static final int TI_DIFFERENT_SITEKEY               = -10;
 public static final int TI_COULDNOT_WRITE_SITEKEYFILE      = -11;

 public static final int TI_RSTKEYFILE_NOT_FOUND  = -12;
 public static final int TI_DIFFERENT_RSTFILE = -13;
 public static final int TI_COULDNOT_WRITE_RSTKEYFILE  =  -14;
 /****************************************************************
  *                 D E L E T E R E T U R N                       *
  ****************************************************************/
 public static final int DT_OK                         =   0;
 public static final int DT_THIS_NOT_AUTHORIZED        =  -1;
 public static final int DT_TARGET_APP_NOT_FOUND       =  -2;
 public static final int DT_FLOPPY_NOT_ALLOWED         =  -3;
 public static final int DT_SITEKEYFILE_NOT_FOUND            =  -4;
 public static final int DT_RSTKEYFILE_NOT_FOUND  =  -5;
 public static final int DT_COULDNOT_WRITE_SITEKEYFILE       =  -6;
 public static final int DT_SOURCE_WRITE_PROTECTED     =  -7;
 public static final int DT_SOURCE_SAME_AS_TARGET      = -8;
 /****************************************************************
  *                 A L L O W O U T R E T U R N                   *
  ****************************************************************/
 public static final int AL_OK                         =   0;
 public static final int AL_SOURCE_NOT_AUTHORIZED      =  -1;
 public static final int AL_TARGET_APP_NOT_FOUND       =  -2;
 public static final int AL_FLOPPY_NOT_ALLOWED          =  -3;
 public static final int AL_SITEKEYFILE_NOT_FOUND            =  -4;
 public static final int AL_RSTKEYFILE_NOT_FOUND  =  -5;
 public static final int AL_COULDNOT_WRITE_SITEKEYFILE      =  -6;
 public static final int AL_TARGET_WRITE_PROTECTED    =    -7;
 public static final int AL_SOURCE_SAME_AS_TARGET     =    -8;
 public static final int AL_THIS_IS_AUTHORIZED        =    -9;
 public static final int AL_LICENSE_SOURCE_NOT_FOUND  =    -10;
 public static final int AL_COULD_NOT_INITIALIZE_SOURCE =  -11;
 /****************************************************************
  *               I N I T R T T R E T U R N                       *
  ****************************************************************/

 public static final int MAXRTT = 120;
 public static final int RTT_OK           =  0;
 public static final int RTT_COULD_NOT_GET_SITE_CODE   =  -1;
 public static final int RTT_COULD_NOT_GET_SITE_KEY    =  -2;
 public static final int RTT_COULD_NOT_SAVE_SITE_KEY   =  -3;
 public static final int RTT_RESERVED_4               =   -4;
 public static final int RTT_BAD_DOS              =      -5;
 public static final int RTT_BAD_TRUENAME         =  -6;
 public static final int RTT_NO_REDIRECT          =  -7;
 public static final int RTT_NO_DPB               =  -8;
 public static final int RTT_NO_MEM               =  -9;
 public static final int RTT_CANT_GET_CLUSTER     = -10;
 public static final int RTT_BAD_STAT             = -11;
 public static final int RTT_NO_ROOM              = -12;
 public static final int RTT_BAD_SECTOR_READ      = -13;
 public static final int RTT_BAD_SECTOR_WRITE     = -14;
 public static final int RTT_FILE_SEARCH          = -15;
 public static final int RTT_FILE_ACCESS          = -16;
 public static final int RTT_FILE_NOT_FOUND       = -17;
 public static final int RTT_FILE_OPEN            = -18;
 public static final int RTT_DONE_THIS            = -19;
 public static final int RTT_NO_SIG               = -20;
 public static final int RTT_NO_LISTFILE          = -21;
 public static final int RTT_CANT_FIND_DRIVE      = -22;
 public static final int RTT_NO_GOOD_PUTS         = -23;

 public static final int RTT_NO_REAL_DRIVE        = -24;
 public static final int RTT_32BIT_FILE_ACCESS    = -25;
 public static final int RTT_CLOSE_ALL_FILES      = -26;
 public static final int RTT_MAX_RTTREQ_EXCEEDED  = -27;
 /****************************************************************
  *               K I L L L I C E N S E R E T U R N               *
  ****************************************************************/
 public static final int KL_OK                    =  0;
 public static final int KL_CRYPKEY_NOT_INITIALIZED = -1;
 public static final int KL_CRYPKEY_NOT_AUTHORIZED  = -2;
 public static final int KL_LICENSE_WRITE_PROTECTED = -3;
 /****************************************************************
  *                 G E T O P T I O N R E T U R N                 *
  ****************************************************************/
 public static final int G1_OUT_OF_RANGE        = -1;
 public static final int GNC_CRYPKEY_NOT_INITIALIZED = -1;
 public static final int OPTION_ON                  = 1;
 public static final int OPTION_OFF                 = 0;
 public static final int OPTION_UNAUTHORIZED        = -1;

 

 /****************************************************************
  *             G E T R E Q U E S T I N F O R E T U R N           *
  ****************************************************************/
 public static final int GRI_OK                 = 0;
 public static final int GRI_INVALID            = -1;
 /****************************************************************
  *                   F L O A T I N G R E T U R N                 *
  ****************************************************************/
 public static final int FLS_NO_NETWORK_LICENSE              = -1;
 public static final int FLS_NETWORK_TABLE_NOT_FOUND        = -2;
 public static final int FLS_COULDNOT_OPEN_USERTABLE_FILE   = -3;
 public static final int FLS_BUFFER_TOO_SMALL               = -4;
 /****************************************************************
  *                 E X P L A I N E R R O R R E T U R N           *
  ****************************************************************/
 public static final int EXP_AUTH_ERR             =  1;
 public static final int EXP_GET_SITECODE_ERR     =  2;
 public static final int EXP_SAVE_SITEKEY_ERR     =  3;
 public static final int EXP_REG_ERR              =  4;
 public static final int EXP_TO_ERR               =  5;
 public static final int EXP_TI_ERR               =  6;
 public static final int EXP_DT_ERR               =  7;
 public static final int EXP_INIT_ERR             =  8;
 public static final int EXP_RTT_ERR              =  9;
 public static final int EXP_KL_ERR               = 10;
 public static final int EXP_AL_ERR               = 11;
 public static final int EXP_FLS_ERR              = 12;

 /****************************************************************
  *               O T H E R    U S E F U L   V A L U E S          *
  ****************************************************************/
 public static final int NETWORK_MAX_CHECKTIME    =  3600;
 public static final int MINIMUM_DAYS_FOR_LICENSE_PROMPT = 5;

 // CrypKey option bit definitions
 public static final int OPT_TOUGH            = 1;
 public static final int OPT_TOUGH_EXE			= 2;
 public static final int OPT_TMVOC            = 3;
 public static final int OPT_TOUGH_REACT			 = 4;
 public static final int OPT_TETRAD  					= 5;
 public static final int OPT_TOUGHFX 					= 6;
 
 private static final int NUM_OPTIONS = 6;	
 
 /**
  * OPTS and OPT_NAMES are parallel arrays: SimulatorModePanel builds one button per name and uses
  * the option at the same index, so both arrays must keep the same length and order. OPT_TOUGH_EXE
  * is not listed, so no button is built for it.
  */
 public static final int[] OPTS = { 
                                 OPT_TOUGH,
                                 OPT_TMVOC,
                                 OPT_TOUGH_REACT,
                                 OPT_TETRAD,
                                 OPT_TOUGHFX
                                                               };
 public static final String[] OPT_NAMES = 
                                                              {
                                 "TOUGH",
                                 "TMVOC",
                                 "TOUGH REACT",
                                 "TETRAD",
                                 "TOUGH FX"
                                                              };

 /**
  * The version occupies option bits 9 through 12, decoded by getVersion.
  */
 private static final int FIRST_VER_BIT_POS          = 9;  // major 
 private static final int NUM_VER_BITS            = 4;


 public static final int OLDEST_VALID_VERSION = 0;
 public static final int NEWEST_VALID_VERSION = 1;

 /**
  * Compared with getNumAllowed in getLicenseDesc to detect the grace period.
  */
 public static final int READY_TO_TRY_DAYS = 5;
 public static final int READY_TO_TRY_AUTH = (0xf8800000);
 	

 public static final int READY_TO_TRY_VERSION = 2;
}
