/*
 * A warning raised by a model check. It carries the check's name, its description, a result string
 * and the model objects that caused it. getWarningInfo serves these as columns chosen by the
 * WARNINGINFO indexes and defers any other index to Warning.
 */
package eltabex.domain.auditing;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.Warning;

public class ModelWarning extends Warning {


    public static final int WARNINGINFO_VALUE = 0;
    public static final int WARNINGINFO_NAME = 1;
    public static final int WARNINGINFO_DESC = 2;
    public static final int WARNINGINFO_OBJS = 3;

    public final String value;
    public final String name;
    public final String description;
    public final Collection<? extends IPyroObject> causeObjs;

    /**
     * Wraps the varargs in Arrays.asList, so the cause collection is fixed-size and backed by the
     * array.
     */
    public ModelWarning(String name, String description, String value, IPyroObject ... causeObjs) {

        this(name, 
             description, 
             value,
             Arrays.asList(causeObjs));
    }

    public ModelWarning(String name, String description, String value, Collection<? extends IPyroObject> causeObjs) {

        super(value, description);

        this.value = value;
        this.name = name;
        this.description = description;
        this.causeObjs = causeObjs;

    }
    
    @Override
    public Comparable<?> getWarningInfo(int type) {

        if(type == WARNINGINFO_OBJS) {
            // Joins cause-object names with "; ". An object that is not INamed adds an empty
            // entry, so named A and B with an unnamed object between them give "A; ; B".
            List<String> names = causeObjs.stream().map(o -> (o instanceof INamed) ? ((INamed) o).getName() : "").collect(Collectors.toList());
            return String.join("; ", names);
        } else if(type == WARNINGINFO_VALUE) {
            return value;
        }else if(type == WARNINGINFO_NAME) {
            return name;
        }else if(type == WARNINGINFO_DESC) {
            return description;
        }
        
        return super.getWarningInfo(type);

    }



}
