package eltabex.legacy_2006_2.thunderheadeng.util;

import java.util.HashSet;
import java.util.Set;

/** Set tools.
  */
public class Sets
{
    /**
     * The capacity is sized for the default 0.75 load factor, so filling the set never triggers a
     * rehash.
     */
    @SafeVarargs
    public static final <T> HashSet<T> fromArrayHS(T... objs) {HashSet<T> set = new HashSet<>((int)(objs.length / 0.75) + 1); return fillSet(set, objs);}

    /**
     * Adds the objects in array order and returns the same set so calls can chain. Duplicates are
     * kept once.
     */
    @SafeVarargs
    public static final <SetType extends Set<ObjType>, ObjType> SetType fillSet(SetType set, ObjType... objs) {for(ObjType obj : objs) set.add(obj); return set;}
} //end of class Sets
