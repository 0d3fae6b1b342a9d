/*
 * An abstract, serializable record whose field values live in an insertion-ordered map and are
 * checked by assertions against the record's spec. Keys the spec does not define are kept as raw
 * string lists in a separate list. A record can also carry a deferred action that the caller runs
 * and clears later. Cloning copies both containers, and diff compares only the property maps.
 */
package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.theUtil;

public abstract class FDSRecord implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;		// Needed for serialization

	private String d_comment;
	private final FDSRecordSpec d_spec;
	private Map<String, Object> d_properties;						// Ordered by insertion
	/**
	 * Stays null until the first addUnknownProp call; getUnknownProps hides that by returning an
	 * empty list.
	 */
	private List<UnknownProp> d_unknownProps;
	private Runnable d_additionalRecord;										// Deferred action run after all records are processed


	public FDSRecord(FDSRecordSpec spec, boolean init)
	{
		super();

		// Constructs empty records
		d_spec = spec;
		d_properties = new LinkedHashMap<>();
		d_additionalRecord = null;
	
		// init sets each spec field to its initial value through setValue. A field whose initial
		// value is null is removed instead, so it stays absent.
		if (init)
			init();
	}

	
	
	//
	// Construction and Base
	//
	public void init()		// Initializes all variables to default values
	{
		for (FDSRecordSpec.Field field : d_spec.fields.values())
			setValue(field.name, field.initialValue);
	}

	
	public FDSRecordSpec getSpec()
	{
		return d_spec;
	}
	
	
	public String getType()
	{
		return d_spec.rectype;
	}
	
	
	public Runnable getAdditionalRec()
	{
		return d_additionalRecord;
	}

	
	public void setAdditionalRecord(Runnable obj)
	{
		d_additionalRecord = obj;
	}
	
	
	//
	// Properties
	//
	public Map<String, Object> getProperties()
	{
		// The view is read-only, so all changes must go through setValue.
		return Collections.<String, Object> unmodifiableMap(d_properties);
	}

	
	public boolean empty()
	{
		// True only when there are no properties and no unknown props, whether that list was never
		// created or is empty.
		return d_properties.isEmpty() && (d_unknownProps == null || d_unknownProps.isEmpty());
	}
	
	
	public boolean contains(String field)
	{
		return d_properties.containsKey(field);
	}

	
	public <T> T get(String key)
	{
		return get(key, false);
	}


	public <T> Optional<T> getOptional(String key)
	{
		return Optional.ofNullable(this.<T>get(key, false));
	}
	
	
	public String getString(String key)
	{
		return (String) d_properties.get(key);
	}

	
	@SuppressWarnings("unchecked")
	public<T> T get(String key, boolean getDefaultIfNull)
	{
		 // The cast is unchecked, so asking for the wrong T fails with a ClassCastException where
		 // the caller assigns the result.
		 T val = (T) d_properties.get(key);
		 if (val == null && getDefaultIfNull)
		 			val = (T) getSpec().fields.get(key).initialValue;
		 return val;
	}
	
	
	public void setValue(String name, Object value)
	{
		setValue(name, value, true);
	}

	
	public void setValue(String key, Object value, boolean overrideIfDefault)
	{
		// A null value removes the key, so the map never holds null values.
		if (value == null)
		{
			d_properties.remove(key);
			return;
		}

		assert getSpec().fields.get(key) != null;		// Field must be valid
		assert getSpec().fields.get(key).clazz.isAssignableFrom(value.getClass());		// Field type must be a supertype of the value's type

		// A value equal to the field's initial value is skipped, but any different value already
		// stored is left in place. For example, with initial 0, setting 0 changes nothing and
		// setting 5 stores 5.
		if (!overrideIfDefault)
		{
			Object defValue = getSpec().fields.get(key).initialValue;
			if (!value.equals(defValue))
				d_properties.put(key, value);
		}
		else
			d_properties.put(key, value);
	}

	
	public String getComment()
	{
		return d_comment;
	}
	
	
	public void setComment(String comment)
	{
		d_comment = comment;
	}

	
	public void addUnknownProp(String key, List<String> vals)
	{
		if (d_unknownProps == null)
			d_unknownProps = new ArrayList<>(1);
		d_unknownProps.add(new UnknownProp(key, vals));
	}
	
	
	//
	// Miscellaneous
	//
	@Override
	public Object clone()
	{
		try
		{
			// super.clone is shallow. The property map and unknown list are rebuilt so the copy
			// can change them independently, while the values, the UnknownProp objects and the
			// deferred action stay shared.
			FDSRecord rec = (FDSRecord) super.clone();

			rec.d_properties = new LinkedHashMap<>();
			for (Map.Entry<String, Object> entry : d_properties.entrySet())
				rec.d_properties.put(entry.getKey(), entry.getValue());
			if (d_unknownProps != null)
				rec.d_unknownProps = new ArrayList<>(d_unknownProps);

			return rec;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here.
			return null;
		}
	}


	public List<UnknownProp> getUnknownProps()
	{
		// When the list exists, it is returned directly, not as a copy.
		return (d_unknownProps == null) ? Collections.<UnknownProp> emptyList() : d_unknownProps;
	}
	
	
	public DiffResult diff(FDSRecord rec)
	{
		// Each set starts as the shared empty set, and the identity check allocates a HashSet only
		// on the first key added.
		Set<String> missing = Collections.emptySet();
		Set<String> additional = Collections.emptySet();
		Set<String> different = Collections.emptySet();
		
		// For this={A=1,B=2} and rec={B=3,C=4}, the result is missing {A}, different {B} and
		// additional {C}. Comments and unknown props are not compared.
		for (Map.Entry<String, Object> entry : d_properties.entrySet())
		{
			String key = entry.getKey();
			Object val = entry.getValue();
			if (rec.d_properties.containsKey(key))
			{
				Object val2 = rec.d_properties.get(key);
				if (!theUtil.equal(val, val2))
				{
					if (different == Collections.<String>emptySet())
						different = new HashSet<>();
					different.add(key);
				}
			}
			else
			{
				if (missing == Collections.<String>emptySet())
					missing = new HashSet<>();
				missing.add(key);
			}
		}
		
		for (String key : rec.d_properties.keySet())
		{
			if (!d_properties.containsKey(key))
			{
				if (additional == Collections.<String>emptySet())
					additional = new HashSet<>();
				additional.add(key);
			}
		}
		
		return new DiffResult(missing, additional, different);
	}
	

	
	
	public static class UnknownProp implements Serializable
	{
		static final long serialVersionUID = 1L;		// Needed for serialization

		public final String key;
		public final List<String> values;
		
		public UnknownProp(String key, List<String> values)
		{
			this.key = key;
			this.values = values;
		}
		
		
		public String render(SyntaxMap sMap)
		{
			// Token lengths are recorded in the same order as the text is appended. For key "ID"
			// with values ["a","bb"], the output is "ID=a,bb" with lengths 2,1,1,1,2.
			sMap.putSmart(key.length(), "SYMBOL_KEYWORD");
			sMap.putSmart(1, "SYMBOL_SPECIAL");
			String str = key + "=";
			for (int m = 0; m < values.size(); ++m)
			{
				if (m > 0)
				{
					sMap.putSmart(1, "SYMBOL_SPECIAL");
					str += ",";
				}
				sMap.putSmart(values.get(m).length(), "SYMBOL_REFERENCE");
				str += values.get(m);
			}
			return str;
		}
		
		
		/**
		 * Builds the same comma-joined values as render, without the key or any syntax marks.
		 */
		public String renderVal()
		{
			String str = "";
			for (int m = 0; m < values.size(); ++m)
			{
				if (m > 0)
					str += ",";
				str += values.get(m);
			}
			return str;
		}
	}
	
	
	public static class DiffResult
	{
		public final Set<String> missing;
		public final Set<String> additional;
		public final Set<String> different;
		
		public DiffResult(Set<String> missing, Set<String> additional, Set<String> different)
		{
			this.missing = missing;
			this.additional = additional;
			this.different = different;
		}
	}
}
