package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/** Class for obtaining the sizes of objects/structures in memory.
  */
public final class Sizeof
{
		public static final int BYTE 	 = 1;
		public static final int SHORT  = 2;
		public static final int LONG 	 = 8;
		public static final int BOOLEAN = 1;
		public static final int CHAR 	 = 2;
		public static final int INT 	 = 4;
		public static final int FLOAT  = 4;
		public static final int DOUBLE = 8;
		
		/**
		 * Pointer size is fixed at 4 bytes and is not taken from the running JVM.
		 */
		public static final int PNATIVE = 4; //size of a native pointer
	
	private static final Map<Class,Integer> s_objectSizeMap;
	static
	{	s_objectSizeMap = new HashMap<>();
			s_objectSizeMap.put(Byte		.class, new Integer(BYTE));
			s_objectSizeMap.put(Short		.class, new Integer(SHORT));
			s_objectSizeMap.put(Long		.class, new Integer(LONG));
			s_objectSizeMap.put(Boolean	.class, new Integer(BOOLEAN));
			s_objectSizeMap.put(Character.class, new Integer(CHAR));
			s_objectSizeMap.put(Integer	.class, new Integer(INT));
			s_objectSizeMap.put(Float		.class, new Integer(FLOAT));
			s_objectSizeMap.put(Double	.class, new Integer(DOUBLE));
	} //end of static{}
	
	/**
	 * Counts one pointer plus two bytes per UTF-16 unit; for example, "abc" gives 4 + 2*3 = 10.
	 * Object headers are not counted.
	 */
	public static final int String(String text)
	{	if (text == null) {return PNATIVE;}
		return PNATIVE + SHORT*text.length();
	} //end of String()
	
	public static final int Object(Object obj)
	{	//this is a pretty ugly way to do this, but such is life...
		if (obj == null) {return PNATIVE;} //pointer in the stack, that's all
		// The lookup is by exact class, so only the eight boxed primitive types hit this table.
		Integer size = s_objectSizeMap.get(obj.getClass());
		if (size != null) {return size.intValue();}
		else if (obj instanceof Keyable) {return PNATIVE;}
		else if (obj instanceof String) {return String((String) obj);}
		else if (obj instanceof byte   []) {return BYTE   *((byte   []) obj).length;}
		else if (obj instanceof short  []) {return SHORT  *((short  []) obj).length;}
		else if (obj instanceof long   []) {return LONG   *((long   []) obj).length;}
		else if (obj instanceof boolean[]) {return BOOLEAN*((boolean[]) obj).length;}
		else if (obj instanceof char   []) {return CHAR   *((char   []) obj).length;}
		else if (obj instanceof int    []) {return INT    *((int    []) obj).length;}
		else if (obj instanceof float  []) {return FLOAT  *((float  []) obj).length;}
		else if (obj instanceof double []) {return DOUBLE *((double []) obj).length;}
		else if (obj instanceof Object []) 
		{	int objsSize = 0; //recursive loop!
			Object[] objs = (Object[]) obj;
			for(int i=0; i<objs.length; ++i) objsSize += Object(objs[i]);
			return objsSize;
		} //end of if()
		else {return 0;} //unknown type, counted as not allocated
	} //end of Object()
} //end of class Sizeof
