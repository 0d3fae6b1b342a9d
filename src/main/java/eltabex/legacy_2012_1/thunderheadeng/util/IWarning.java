package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Interface for a class that wants to communicate warning condition(s). An
 * object that wants to warn ought to contain a warning flag, maybe an array of
 * flags, plus other info. This interface gives a common way for any client to
 * retrieve warning info without knowledge of warning flag internals.
 */
public interface IWarning {
   /**
    * Returns warning information corresponding to the specified warning type.
    * 
    * @param warnType
    *           of warning, should be defined as static finals in the IWarning
    *           implementor
    * 
    * @return Warning information corresponding to warnType (or null if there is
    *         no warning of type warnType).
    */
   public Comparable getWarningInfo(int warnType);
}
