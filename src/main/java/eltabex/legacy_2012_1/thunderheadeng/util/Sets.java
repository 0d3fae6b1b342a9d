/*
 * Static helpers that build a hash, linked or identity set from varargs, or copy a set with extra
 * elements added. The array builders size the set up front and then hand it to fillSet, which adds
 * each element and returns that same set.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** Set tools.
  */
public class Sets
{
    /**
     * Capacity is length / 0.75 + 1, so the default load factor never forces a rehash: for 6
     * elements, 6 / 0.75 + 1 = 9 buckets, and 9 * 0.75 = 6.75 holds all 6.
     */
    public static final <T> HashSet<T> fromArrayHS(T... objs) {HashSet<T> set = new HashSet<>((int)(objs.length / 0.75) + 1); return fillSet(set, objs);} 
    public static final <T> LinkedHashSet<T> fromArrayLHS(T... objs) {LinkedHashSet<T> set = new LinkedHashSet<>((int)(objs.length / 0.75) + 1); return fillSet(set, objs);} 
    public static final <T> IdentityHashSet<T> fromArrayIHS(T... objs) {IdentityHashSet<T> set = new IdentityHashSet<>((int)(objs.length / 0.75) + 1); return fillSet(set, objs);} 
    
    /**
     * Adds into the caller's set and returns that same instance; duplicates collapse by that set's
     * own equality rules.
     */
    public static final <SetType extends Set<ObjType>, ObjType> SetType fillSet(SetType set, ObjType... objs) {for(ObjType obj : objs) set.add(obj); return set;} 

    /**
     * Copies into a new HashSet, so the input is left unchanged and any insertion order it had is
     * lost.
     */
    public static final <T> Set<T> appendHS(Set<T> set, T... objs) {Set<T> newSet = new HashSet<>(set); for(T obj : objs) newSet.add(obj); return newSet;} 
} //end of class Sets
