/*
 * Holds one FDS record: its field values by name in insertion order, a comment, and any properties
 * its spec does not know, which are kept as raw string lists. The spec fixes the record type, the
 * allowed fields and their initial values. Setting a field to null removes it, so the map holds
 * only fields that have a value. Records can be cloned with their own property map, and diff
 * compares two records key by key.
 */
package eltabex.legacy_2012_1.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public abstract class FDSRecord implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private String d_comment;
	private final FDSRecordSpec d_spec;
	private Map<String,Object> d_properties;
	private List<UnknownProp> d_unknownProps;

	public FDSRecord(FDSRecordSpec spec, boolean init) {
		d_spec = spec;
		d_properties = new LinkedHashMap<>();
		if( init ) {
			init();
		}
	}

	/**
	 * Fields are set in the spec's field order; a field whose initial value is null is left
	 * absent.
	 */
	public void init() {
		//Init to default values
		for(FDSRecordSpec.Field field : d_spec.fields.values()) {
			setValue(field.name, field.initialValue);
		}
	}

	public FDSRecordSpec getSpec() {
		return d_spec;
	}
	
	public String getType() {
		return d_spec.rectype;
	}

	public Map<String,Object> getProperties() {
		return Collections.unmodifiableMap(d_properties);
	}

	public boolean empty() {
		return d_properties.isEmpty() && (d_unknownProps==null||d_unknownProps.isEmpty());
	}
	
	public boolean contains(String field) {
		return d_properties.containsKey(field);
	}
	
	public <T> T get(String key) {
		return get(key, false);
	}
	
	public String getString(String key) {
		return (String)d_properties.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, boolean getDefaultIfNull) {
		T val = (T)d_properties.get(key);
		if( val==null && getDefaultIfNull ) {
			val = (T)getSpec().fields.get(key).initialValue;
		}
		return val;
	}
	
	public void setValue(String name, Object value) {
		setValue(name, value, true);
	}
	
	/**
	 * When overrideIfDefault is false, a value equal to the field's initial value is not stored,
	 * and any value already stored under the key stays. For example, a default of 0 and a value of
	 * 0 leave the map unchanged.
	 */
	public void setValue(String key, Object value, boolean overrideIfDefault) {
		if( value==null ) {
			d_properties.remove(key);
			return;
		}
		
		// These checks run only with assertions enabled; otherwise any key and any value type are
		// stored.
		assert (getSpec().fields.get(key)!=null);
		assert (getSpec().fields.get(key).clazz.isAssignableFrom(value.getClass()));
		
		if( !overrideIfDefault ) {
			Object defValue = getSpec().fields.get(key).initialValue;
			if( !value.equals(defValue) ) {
				d_properties.put(key, value);
			}
		} else {
			d_properties.put(key, value);
		}
	}
	
	public String getComment() {
		return d_comment;
	}
	
	public void setComment(String comment) {
		d_comment = comment;
	}
	
	public void addUnknownProp(String key, List<String> vals) {
		if( d_unknownProps==null ) {
			//the list is only created when the first unknown property is added
			d_unknownProps = new ArrayList<UnknownProp>(1);
		}
		d_unknownProps.add(new UnknownProp(key, vals));
	}
	
	@Override
    public Object clone() {
    	try {
	        FDSRecord rec = (FDSRecord) super.clone();
	        rec.d_properties = new LinkedHashMap<String,Object>();
	        for (Map.Entry<String,Object> entry : d_properties.entrySet()) {
	        	rec.d_properties.put(entry.getKey(), entry.getValue());
            }
	        if( d_unknownProps!=null ) {
	        	rec.d_unknownProps = new ArrayList<>(d_unknownProps);
	        }
	        return rec;
    	} catch (CloneNotSupportedException e) {
    		return null;
    	}
    }

	public List<UnknownProp> getUnknownProps() {
		// When unknown properties exist, the live list is returned, so changes to it affect this
		// record.
		return (d_unknownProps==null) ? Collections.<UnknownProp>emptyList() : d_unknownProps;
	}

	/**
	 * Keys present only here go to missing, keys present only in rec go to additional, and keys in
	 * both with unequal values go to different. Each set stays the shared immutable empty set
	 * until its first key, which the identity checks below detect.
	 */
	public DiffResult diff(FDSRecord rec) {
		Set<String> missing = Collections.emptySet();
		Set<String> additional = Collections.emptySet();
		Set<String> different = Collections.emptySet();
		for (Map.Entry<String,Object> entry : d_properties.entrySet()) {
			String key = entry.getKey();
	        Object val = entry.getValue();
	        if( rec.d_properties.containsKey(key) ) {
				Object val2 = rec.d_properties.get(key);
				if( !theUtil.equal(val,val2) ) {
					if( different==Collections.EMPTY_SET ) {
						different = new HashSet<String>();
					}
					different.add(key);
				}
	        } else {
	        	if( missing==Collections.EMPTY_SET ) {
	        		missing = new HashSet<String>();
	        	}
	        	missing.add(key);
	        }
        }
		for (String key : rec.d_properties.keySet()) {
			if( !d_properties.containsKey(key) ) {
	        	if( additional==Collections.EMPTY_SET ) {
	        		additional = new HashSet<String>();
	        	}
	        	additional.add(key);
			}
		}
		return new DiffResult(missing, additional, different);
	}


	public static class DiffResult {
		public final Set<String> missing;
		public final Set<String> additional;
		public final Set<String> different;

		public DiffResult(Set<String> missing, Set<String> additional, Set<String> different) {
			this.missing = missing;
			this.additional = additional;
			this.different = different;
        }
	}

	public static class UnknownProp implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final String key;
		public final List<String> values;
		
		public UnknownProp(String key, List<String> values) {
			this.key = key;
			this.values = values;
		}

		/**
		 * Values are joined by commas after "key=". For example, key "ID" with values ["a", "b"]
		 * gives "ID=a,b", and with no values gives "ID=".
		 */
		public String render() {
			String result = key + '=';
			for( int i=0; i<values.size(); i++ ) {
				if( i>0 ) {
					result+=',';
				}
				result+=values.get(i);
			}
			return result;
		}

		/**
		 * Produces the same comma-joined values as render, but without the key prefix.
		 */
		public String renderVal() {
			String result = "";
			for( int i=0; i<values.size(); i++ ) {
				if( i>0 ) {
					result+=',';
				}
				result+=values.get(i);
			}
			return result;
		}
	}

}
