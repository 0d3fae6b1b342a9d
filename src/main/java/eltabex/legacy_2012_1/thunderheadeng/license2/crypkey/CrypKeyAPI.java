/*
 * Java side of a native licensing library: integer constants for restriction kinds, name limits
 * and return codes, plus static native methods that start and end it, check authorization, read
 * options and levels, exchange site codes and keys, and kill a license. Most code groups use 0 for
 * success and small negatives for failures, and the groups reuse the same numbers, so a code means
 * something only together with the call that returned it. All methods are static, so no instance
 * is needed.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

////////////////////////////////////////////////////////////////////////////////
//
//  CrypKeyAPI
//
////////////////////////////////////////////////////////////////////////////////

public class CrypKeyAPI
{
	public static final int RESTR_NONE                        = 0                   ;
	/**
	 * RESTR_ values are non-negative kinds from 0 to 2, so unlike the code groups below they never
	 * signal failure by sign.
	 */
	public static final int RESTR_TIME                        = 1                   ;
	public static final int RESTR_RUNS                        = 2                   ;
	
	////////////////////////
	//  CrypKeyAPI mac
	public static final int MAXCOMPUTERNAMELEN          = 15
;
	public static final int MAXUSERNAMELEN              = 15    
;
	/**
	 * This unprefixed group runs from -100 to -109, below every value of the per-call groups (the
	 * lowest being RTT_MAX_RTTREQ_EXCEEDED at -27), so these codes can be recognised without
	 * knowing which call returned them.
	 */
	public static final int FILE_INFO_FAIL                    = -100                ;
	public static final int NETWORK_DISCONNECTED              = -101                ;
	public static final int NETWORK_NO_CKSERVE                = -102                ;
	public static final int NETWORK_BAD_REPLY                 = -103                ;
	public static final int INIT_NOT_SUCCEEDED                = -104                ;
	public static final int THUNK_FAILURE                     = -105                ;
	public static final int BAD_THUNK                         = -106                ;
	public static final int NO_MEMORY                         = -107                ;
	public static final int OLD_THUNK                         = -108                ;
	public static final int THUNK_BLOCKED                     = -109                ;
	                               
	////////////////////////
	//  initCrypkey errs
	public static final int INIT_OK                              = 0      ;
	/**
	 * INIT_ failures run without gaps from -1 to -20, so a caller that only needs pass or fail can
	 * compare the result with INIT_OK.
	 */
	public static final int INIT_FILE_NOT_FOUND                 = -1      ;
	public static final int INIT_MASTERKEY_CRC_FAILURE          = -2      ;
	public static final int INIT_BAD_PRODUCT_NAME               = -3      ;
	public static final int INIT_KEYFILE_CREATION_FAIL          = -4      ;
	public static final int INIT_NETWORK_NOT_PURCHASED          = -5      ;
	public static final int INIT_NT_NOT_PURCHASED               = -6      ;
	public static final int INIT_NT32BIT_NOT_PURCHASED          = -7      ;
	public static final int INIT_WIN95_NOT_PURCHASED            = -8      ;
	public static final int INIT_WIN32S_NOT_PURCHASED           = -9      ;
	public static final int INIT_MULTIPLE_CALL_TO_INIT          = -10     ;
	public static final int INIT_THUNK_LIB_NOT_FOUND            = -11     ;
	public static final int INIT_THUNK32_DDL_CORRUPT            = -12     ;
	public static final int INIT_THUNK16_DDL_CORRUPT            = -13     ;
	public static final int INIT_32_DDL_CORRUPT                 = -14     ;
	public static final int INIT_THUNK32_DDL_VERSION            = -15     ;
	public static final int INIT_THUNK16_DDL_VERSION            = -16     ;
	public static final int INIT_THUNK32_DDL_TAMPERED           = -17     ;
	public static final int INIT_THUNK16_DDL_TAMPERED           = -18     ;
	public static final int INIT_THUNK32_DDL_UNKNOWN_ERR        = -19     ;
	public static final int INIT_THUNK16_DDL_UNKNOWN_ERR        = -20     ;
	                               
	////////////////////////
	//  getAuthorization mac errs
	public static final int AUTH_OK                              = 0      ;
	/**
	 * AUTH_ failures run from -1 to -21; -1 here equals INIT_FILE_NOT_FOUND,
	 * GSC_CRYPKEY_NOT_INITIALIZED, REG_THIS_ALREADY_AUTHORIZED and many others, so an AUTH_ value
	 * must be compared only within this group.
	 */
	public static final int AUTH_INIT_FAIL                      = -1      ;
	public static final int AUTH_DISALLOW_FLOPPY                = -2      ;   
	public static final int AUTH_BAD_PATH                       = -3      ;    
	public static final int AUTH_NOT_PRESENT                    = -4      ;     
	public static final int AUTH_DIFFERENT                      = -5      ;       
	public static final int AUTH_BAD_MASTERKEY                  = -6      ;         
	public static final int AUTH_SITEKEY_CRC                    = -7      ;          
	public static final int AUTH_TIME_TOO_EARLY                 = -8      ;        
	public static final int AUTH_TIME_SETBACK                   = -9      ;         
	public static final int AUTH_TIME_RUNOUT                    = -10     ;         
	public static final int AUTH_RUNS_RESTR                     = -11     ;        
	public static final int AUTH_NOT_ENOUGH_RUNS                = -12     ;
	/**
	 * Each of -13, -14, -15 and -16 has two names, one without the AUTH_ prefix; they are equal
	 * ints, so a switch that lists both names of one pair fails to compile with a duplicate case
	 * label.
	 */
	public static final int MISSING_RST_FILE                    = -13     ;
	public static final int AUTH_MISSING_RST_FILE               = -13     ;
	public static final int RST_BAD_CRC                         = -14     ;
	public static final int AUTH_RST_BAD_CRC                    = -14     ;
	public static final int RST_BAD_LOCATION                    = -15     ;
	public static final int AUTH_RST_BAD_LOCATION               = -15     ;
	                               
	public static final int ENTRY_CHECK_FAIL                    = -16     ;
	public static final int AUTH_ENTRY_CHECK_FAIL               = -16     ;
	/**
	 * After the aliases the group continues from -17 to -21 without reusing a number.
	 */
	public static final int AUTH_NETTABLEFILE_FAIL              = -17     ;
	public static final int AUTH_NETMAX_EXCEEDED                = -18     ;
	public static final int AUTH_NETWORK_NOT_ALLOWED            = -19     ;
	public static final int AUTH_RSTFILE_WRITE_PROTECT          = -20     ;
	public static final int AUTH_TIME_CLOCK_TAMPERING           = -21     ;
	                               
	////////////////////////
	//  getSiteCode error codes
	public static final int GSC_OK                               = 0      ;
	/**
	 * GSC_ has two failure values, -1 and -2, which collide with SITE_KEY_ENTRY_CHECK_FAIL and
	 * SITE_KEY_ENTRY_CRC_FAIL below, so the two groups cannot be mixed in one comparison.
	 */
	public static final int GSC_CRYPKEY_NOT_INITIALIZED         = -1      ;
	public static final int GSC_ENTRY_FILEOPEN_FAIL             = -2      ;

	////////////////////////
	//  saveSiteKey error codes
	public static final int SITE_KEY_OK                          = 0      ;
	/**
	 * SITE_KEY_ failures are -1 to -4.
	 */
	public static final int SITE_KEY_ENTRY_CHECK_FAIL           = -1      ;
	public static final int SITE_KEY_ENTRY_CRC_FAIL             = -2      ;
	public static final int SITE_KEY_FILEWRITE_FAILURE          = -3      ;
	public static final int SITE_KEY_NO_LICENSE_TO_ADD_TO       = -4      ;
	                               
	                    
	////////////////////////
	//  registerLicense error codes
	public static final int REG_OK                               = 0      ;
	/**
	 * REG_ failures run from -1 to -6 with no gaps.
	 */
	public static final int REG_THIS_ALREADY_AUTHORIZED         = -1      ;
	public static final int REG_COULDNOT_OPEN_TARGET_REGFILE    = -2      ;
	public static final int REG_TARGET_ALREADY_REGISTERED       = -3      ;
	public static final int REG_SOURCE_ALREADY_REGISTERED       = -4      ;
	public static final int REG_CANNOT_OPEN_REGFILE             = -5      ;
	public static final int REG_CANNOT_WRITE_REGFILE            = -6      ;
	                               
	                    
	////////////////////////
	//  transferOff error codes                                            
	public static final int TO_OK                                = 0      ;
	/**
	 * TO_ failures run from -1 to -11; -11 here, TO_SOURCE_WRITE_PROTECTED, has the same value as
	 * AUTH_RUNS_RESTR, INIT_THUNK_LIB_NOT_FOUND and AL_COULD_NOT_INITIALIZE_SOURCE.
	 */
	public static final int TO_THIS_NOT_AUTHORIZED              = -1      ;
	public static final int TO_REGFILE_NOT_FOUND                = -2      ;
	public static final int TO_REGFILE_CRC_FAILURE              = -3      ;
	public static final int TO_DIFFERENT_APPLICATION            = -4      ;
	public static final int TO_TARGET_ALREADY_HAS_LICENSE       = -5      ;
	public static final int TO_SITEKEYFILE_NOT_FOUND            = -6      ;
	public static final int TO_COULDNOT_WRITE_SITEKEYFILE       = -7      ;
	public static final int TO_RSTKEYFILE_NOT_FOUND             = -8      ;
	public static final int TO_COULDNOT_WRITE_RSTKEYFILE        = -9      ;
	public static final int TO_COULDNOT_WRITE_REGKEYFILE        = -10     ;
	public static final int TO_SOURCE_WRITE_PROTECTED           = -11     ;
	                               
	
	////////////////////////
	// TI error codes                                         
	public static final int TI_OK                                = 0      ;
	/**
	 * TI_ is the larger sibling of TO_, with fourteen failures from -1 to -14, and its -1 names
	 * the opposite condition to TO_'s -1 (already authorized versus not authorized).
	 */
	public static final int TI_THIS_ALREADY_AUTHORIZED          = -1      ;
	public static final int TI_HARDDISK_REGFILE_NOT_FOUND       = -2      ;
	public static final int TI_HARDDISK_REGFILE_CRC_FAILURE     = -3      ;
	public static final int TI_REGFILE_NOT_FOUND                = -4      ;
	public static final int TI_REGFILE_CRC_FAILURE              = -5      ;
	public static final int TI_HARDDISK_REGFILE_MOVED           = -6      ;
	public static final int TI_REG_FILES_DONT_MATCH             = -7      ;
	public static final int TI_SOURCE_HAS_NO_LICENSE            = -8      ;
	public static final int TI_SITEKEYFILE_NOT_FOUND            = -9      ;
	public static final int TI_DIFFERENT_SITEKEY                = -10     ;
	public static final int TI_COULDNOT_WRITE_SITEKEYFILE       = -11     ;
	public static final int TI_RSTKEYFILE_NOT_FOUND             = -12     ;
	public static final int TI_DIFFERENT_RSTFILE                = -13     ;
	public static final int TI_COULDNOT_WRITE_RSTKEYFILE        = -14     ;
	                               
	                    
	////////////////////////
	// DT error codes
	public static final int DT_OK                                = 0      ;
	/**
	 * DT_ failures run from -1 to -8.
	 */
	public static final int DT_THIS_NOT_AUTHORIZED              = -1      ;
	public static final int DT_TARGET_APP_NOT_FOUND             = -2      ;
	public static final int DT_FLOPPY_NOT_ALLOWED               = -3      ;
	public static final int DT_SITEKEYFILE_NOT_FOUND            = -4      ;
	public static final int DT_RSTKEYFILE_NOT_FOUND             = -5      ;
	public static final int DT_COULDNOT_WRITE_SITEKEYFILE       = -6      ;
	public static final int DT_SOURCE_WRITE_PROTECTED           = -7      ;
	public static final int DT_SOURCE_SAME_AS_TARGET            = -8      ;
	                               
	                    
	////////////////////////
	// AL error codes                                          
	public static final int AL_OK                                = 0      ;
	/**
	 * AL_ shares names and values with DT_ at -2 through -6 and at -8, differs in wording at -1
	 * and -7 (source not authorized, target write protected), and adds -9 to -11.
	 */
	public static final int AL_SOURCE_NOT_AUTHORIZED            = -1      ;
	public static final int AL_TARGET_APP_NOT_FOUND             = -2      ;
	public static final int AL_FLOPPY_NOT_ALLOWED               = -3      ;
	public static final int AL_SITEKEYFILE_NOT_FOUND            = -4      ;
	public static final int AL_RSTKEYFILE_NOT_FOUND             = -5      ;
	public static final int AL_COULDNOT_WRITE_SITEKEYFILE       = -6      ;
	public static final int AL_TARGET_WRITE_PROTECTED           = -7      ;
	public static final int AL_SOURCE_SAME_AS_TARGET            = -8      ;
	public static final int AL_THIS_IS_AUTHORIZED               = -9      ;
	public static final int AL_LICENSE_SOURCE_NOT_FOUND         = -10     ;
	public static final int AL_COULD_NOT_INITIALIZE_SOURCE      = -11     ;
	                               
	                     
	////////////////////////
	// makeTempKey constants
	public static final int MAXRTT                               = 120    ;
	                               
	                      
	////////////////////////
	// makeTempKey error codes                                 
	public static final int RTT_OK                               = 0      ;
	/**
	 * RTT_ is the largest group, with failures running without gaps from -1 to -27; RTT_RESERVED_4
	 * fills -4 so the sequence has no hole.
	 */
	public static final int RTT_COULD_NOT_GET_SITE_CODE         = -1      ;
	public static final int RTT_COULD_NOT_GET_SITE_KEY          = -2      ;
	public static final int RTT_COULD_NOT_SAVE_SITE_KEY         = -3      ;
	public static final int RTT_RESERVED_4                      = -4      ;
	public static final int RTT_BAD_DOS                         = -5      ;
	public static final int RTT_BAD_TRUENAME                    = -6      ;
	public static final int RTT_NO_REDIRECT                     = -7      ;
	public static final int RTT_NO_DPB                          = -8      ;
	public static final int RTT_NO_MEM                          = -9      ;
	public static final int RTT_CANT_GET_CLUSTER                = -10     ;
	public static final int RTT_BAD_STAT                        = -11     ;
	public static final int RTT_NO_ROOM                         = -12     ;
	public static final int RTT_BAD_SECTOR_READ                 = -13     ;
	public static final int RTT_BAD_SECTOR_WRITE                = -14     ;
	public static final int RTT_FILE_SEARCH                     = -15     ;
	public static final int RTT_FILE_ACCESS                     = -16     ;
	public static final int RTT_FILE_NOT_FOUND                  = -17     ;
	public static final int RTT_FILE_OPEN                       = -18     ;
	public static final int RTT_DONE_THIS                       = -19     ;
	public static final int RTT_NO_SIG                          = -20     ;
	public static final int RTT_NO_LISTFILE                     = -21     ;
	public static final int RTT_CANT_FIND_DRIVE                 = -22     ;
	public static final int RTT_NO_GOOD_PUTS                    = -23     ;
	public static final int RTT_NO_REAL_DRIVE                   = -24     ;
	public static final int RTT_32BIT_FILE_ACCESS               = -25     ;
	public static final int RTT_CLOSE_ALL_FILES                 = -26     ;
	public static final int RTT_MAX_RTTREQ_EXCEEDED             = -27     ;
	                               
	                      
	////////////////////////
	// killLicense error codes                                 
	public static final int KL_OK                                = 0      ;
	/**
	 * KL_ failures are -1 to -3; killLicense below returns LMReturn rather than an int.
	 */
	public static final int KL_CRYPKEY_NOT_INITIALIZED          = -1      ;
	public static final int KL_CRYPKEY_NOT_AUTHORIZED           = -2      ;
	public static final int KL_LICENSE_WRITE_PROTECTED          = -3      ;

    ////////////////////////
    // getlevel2 errorcodes
    public static final int G1_OUT_OF_RANGE                       = -1     ;
	
	////////////////////////
	// getNumComputers error codes
	public static final int GNC_CRYPKEY_NOT_INITIALIZED         = -1      ;

	/**
	 * A three-way value: 1 and 0 for on and off, and -1, negative like the error codes, for the
	 * unauthorized case, so a test for greater than 0 counts only OPTION_ON.
	 */
	public static final int OPTION_ON                            = 1      ;
	public static final int OPTION_OFF                           = 0      ;
	public static final int OPTION_UNAUTHORIZED                  = -1     ;
	                               
	                       
	////////////////////////
	// getRtt error codes                                     
	public static final int GRI_OK                               = 0      ;
	/**
	 * GRI_ has a single failure value, -1.
	 */
	public static final int GRI_INVALID                         = -1      ;

	
	////////////////////////
	// FLS network buffer error
	public static final int FLS_NO_NETWORK_LICENSE          = -1;
	/**
	 * FLS_ has no zero or success value; all four of its values, -1 to -4, are failures.
	 */
	public static final int FLS_NETWORK_TABLE_NOT_FOUND     = -2;
	public static final int FLS_COULDNOT_OPEN_USERTABLE_FILE= -3;
	public static final int FLS_BUFFER_TOO_SMALL            = -4;
	
	
	////////////////////////
	// automatic error code conversions
	public static final int EXP_AUTH_ERR                         = 1      ;             
	/**
	 * Twelve positive values, 1 to 12, whose names echo the code groups above; being positive they
	 * never collide with any group's 0 or negative codes, and explainErr below takes such a type
	 * and a code as two separate ints.
	 */
	public static final int EXP_GET_SITECODE_ERR                 = 2      ;               
	public static final int EXP_SAVE_SITEKEY_ERR                 = 3      ;               
	public static final int EXP_REG_ERR                          = 4      ;        
	public static final int EXP_TO_ERR                           = 5      ;        
	public static final int EXP_TI_ERR                           = 6      ;        
	public static final int EXP_DT_ERR                           = 7      ;        
	public static final int EXP_INIT_ERR                         = 8      ;          
	public static final int EXP_RTT_ERR                          = 9      ;        
	public static final int EXP_KL_ERR                           =10      ;        
	public static final int EXP_AL_ERR                           =11      ;        
	public static final int EXP_FLS_ERR                          =12      ;        
	                                   
	////////////////////////////////////////////////////////////////////////////////
	//  native methods
	////////////////////////////////////////////////////////////////////////////////
	public static native int initCrypkey(String productName, String masterKeyPath, String siteKeyPath, int options, int level);
	/**
	 * Every method here is native, so calling one before its implementing library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void endCrypkey();
	public static native int getAuthorization2(int options);
	/**
	 * The error type comes before the code; since both are int, swapping them still compiles.
	 */
	public static native String explainErr(int errorType, int code);
	
	// grabs level1 info
	public static native int getOption(int optionNum, int readMasterKey);
	public static native int getLevel(int readMasterKey);
	
	/**
	 * days is an int but year, mon and day are shorts, so int date parts need explicit (short)
	 * casts.
	 */
	public static native int readyToTryDays(int days, short year, short mon, short day);
	
	/**
	 * The site code comes back as a String, and saveSiteKey takes its key as a String and returns
	 * an int.
	 */
	public static native String getSiteCode2();
	public static native int saveSiteKey(String siteKey);
	
	/**
	 * These three getters take no arguments and the class holds no fields besides constants, so
	 * any state they report lives on the native side.
	 */
	public static native int getAuthOpt();
	public static native int getNumAllowed();
	public static native int getNumUsed();
	
	/**
	 * killLicense is the only method returning an object other than String.
	 */
	public static native LMReturn killLicense();
	public static native int getNumMultiUsers();
}
