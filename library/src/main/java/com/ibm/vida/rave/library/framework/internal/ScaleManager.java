/*
 * Builds domains and coordinate scales from a data list and a data-slot accessor. Numeric and date
 * slots get a [min, max] domain, taken from the slot's declared domain when it has one. String
 * slots get their distinct values in first-seen order, each paired with a datum holding the
 * records for that value. makeCoordinateScale picks a linear, ordinal or time scale by slot type,
 * makeLogCoordinateScale builds a log scale, and the clustered builders combine ordinal domains
 * with grouped records. Most builders return null on null input or an unusable domain, so callers
 * must check.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.time.IDate;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;

import java.util.List;

public class ScaleManager {

    public static ArrayEx<Object> numericDomainWithValueFunction(List<? extends Object> data, SingleValueFunction<Object, Object> valueFunction) {
        if (data == null || valueFunction == null) {
            return null;
        }

        // Adapts the single-argument accessor to the four-argument form that Rave.min and Rave.max
        // take; only the datum is passed through.
        ValueFunction<List<?>, Object> vf = new ValueFunction<List<?>, Object>() {
            @Override
            public Object getValue(List<?> c, Object d, int i, int g) {
                return valueFunction.getValue(d);
            }
        };

        // A null minimum makes the whole domain null. Otherwise the result is [min, max]: values
        // 3, 9, 5 give [3, 9].
        Object min = Rave.min(data, vf);
        if (min != null) {
            return new ArrayEx<Object>(new Object[]{min, Rave.max(data, vf)});
        }

        return null;
    }

    public static List<Object> numericDomain(List<? extends Object> data, DataSlotEntry accessor) {
        // Only numeric and date slots have a numeric domain; any other type returns null.
        if (data == null || accessor == null || !("numeric".equals(accessor.type()) || "date".equals(accessor.type()))) {
            return null;
        }

        // A domain declared on the slot takes precedence over scanning the data.
        if (accessor.domain() != null) {
            return accessor.domain();
        }

        return numericDomainWithValueFunction(data, accessor.accessor());
    }

    public static List<Object> ordinalDomainWithValueFunction(List<? extends Object> data, String dataType, SingleValueFunction<Object, Object> valueFunction, boolean sort) {
        if (data == null || valueFunction == null) {
            return null;
        }


        // The set tracks keys already seen while the list keeps first-seen order, so duplicates
        // and nulls are dropped: a, b, a, null, c gives [a, b, c].
        OSet<Object> set = new OSet<>();
        ArrayEx<Object> list = new ArrayEx<>();

        if ("date".equals(dataType)) {
            // dates are de-duplicated by their time value
            for (Object o : data) {
                Object v = valueFunction.getValue(o);
                if (v != null) {
                    // Values are cast to IDate here, so a date slot must yield IDate objects. The
                    // first object seen for each instant is the one kept.
                    long t = ((IDate) v).getTime();
                    if (!set.contains(t)) {
                        set.add(t);
                        list.add(v);
                    }
                }
            }
        } else {
            for (Object o : data) {
                Object v = valueFunction.getValue(o);
                if (v != null && !set.contains(v)) {
                    set.add(v);
                    list.add(v);
                }
            }
        }

        if (sort) {
            // Numeric keys sort by double value and dates by time, ascending; other types use the
            // list's default sort. For example, numeric 10, 9, 100 sort as 9, 10, 100 rather than
            // by text.
            if ("numeric".equals(dataType)) {
                list.sort(new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ObjectConverter.toDouble(o1) < ObjectConverter.toDouble(o2) ? -1 : 1;
                    }
                });
            } else if ("date".equals(dataType)) {
                list.sort(new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((IDate) o1).getTime() < ((IDate) o2).getTime() ? -1 : 1;
                    }
                });
            } else {
                list.sort();
            }
        }

        return list;
    }

    public static List<Object> ordinalDomain(List<? extends Object> data, DataSlotEntry accessor, boolean sort) {
        if (data == null || accessor == null) {
            return null;
        }

        String type = accessor.type();
        // Object and array slots have no ordinal domain.
        if ("object".equals(type) || "array".equals(type)) {
            return null;
        }

        if (accessor.domain() != null) {
            return accessor.domain();
        }

        return ordinalDomainWithValueFunction(data, type, accessor.accessor(), sort);
    }

    /**
     * Same as the three-argument form with sorting off, so keys stay in first-seen order.
     */
    public static List<Object> ordinalDomain(List<? extends Object> data, DataSlotEntry accessor) {
    	return ordinalDomain(data, accessor, false);
    }

    public static CoordinateScaleImpl makeCoordinateScale(List<? extends Object> data, DataSlotEntry accessor) {

        if (data == null || accessor == null) {
            return null;
        }

        // Numeric slots become linear scales, string slots become ordinal scales with grouped
        // records, and date slots become time scales. Any other type yields null.
        if ("numeric".equals(accessor.type())) {
            List<Object> domain = numericDomain(data, accessor);
            return domain != null ? LinearCoordinateScale.create(domain) : null;
        } else if ("string".equals(accessor.type())) {
            List<Object> domain = null;
            ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = null;
            if (data != null && accessor != null) {
                // With a declared domain, every declared key gets a datum even if no record
                // matches it. Records whose key is not declared are left out.
                if (accessor.domain() != null) {
                    domain = accessor.domain();
                    ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();

                    for (Object key : domain) {
                        originalDomainMap.set(key, new OrdinalCoordinateScaleDatum(key));
                    }

                    for (Object o : data) {
                        Object key = accessor.getValue(o);
                        OrdinalCoordinateScaleDatum datum = originalDomainMap.get(key);

                        if (datum != null) {
                            datum.push(o);
                        }
                    }

                    originalDomain = new ArrayEx<>();
                    for (Object d : domain) {
                        originalDomain.add(originalDomainMap.get(d));
                    }

                } else {
                    // Without a declared domain, the keys are the non-null values in first-seen
                    // order. Each record is pushed into its key's datum in the same pass, and
                    // records with a null key are skipped.
                    OSet<Object> set = new OSet<>();
                    ArrayEx<Object> list = new ArrayEx<>();

                    ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();

                    for (Object o : data) {
                        Object v = accessor.getValue(o);

                        if (v != null) {
                            if (!set.contains(v)) {
                                set.add(v);
                                list.add(v);
                                originalDomainMap.set(v, new OrdinalCoordinateScaleDatum(v));
                            }
                            originalDomainMap.get(v).push(o);
                        }
                    }

                    domain = list;
                    // originalDomain lines up with domain index by index, one datum per key.
                    originalDomain = new ArrayEx<>();
                    for (Object d : domain) {
                        originalDomain.add(originalDomainMap.get(d));
                    }
                }
            }

            final OrdinalCoordinateScale s = OrdinalCoordinateScale.create(domain, originalDomain);
            // Labels come from the datum's key, so this accessor expects datum objects from the
            // original domain, not raw keys.
            s.originalDomainLabelAccessor(new ValueFunction<Object, String>() {
                @Override
                @SwiftMethodOverload(skipParameters=1)
                public String getValue(Object context, Object data, int index, int groupIndex) {
                    Object key = ((OrdinalCoordinateScaleDatum)data).key();
                    return ObjectConverter.toString(key);
                }
            });

            // An empty domain, such as data where every value is null, gives null instead of a
            // scale.
            return domain.size() > 0 ? s : null;
        } else if ("date".equals(accessor.type())) {
            List<Object> domain = numericDomain(data, accessor);

            return domain != null ? TimeCoordinateScale.create(domain) : null;
        }

        return null;
    }

    public static CoordinateScaleImpl makeLogCoordinateScale(List<Object> data, DataSlotEntry accessor) {
        // Only numeric slots get a log scale.
        if (data == null || accessor == null || !"numeric".equals(accessor.type())) {
            return null;
        }

        List<Object> domain = numericDomain(data, accessor);
        return domain != null ? LogCoordinateScale.create(domain) : null;
    }

    public static CoordinateScaleImpl makeClusteredScale(List<? extends Object> data, List<DataSlotEntry> accessors) {
        if (data == null || accessors == null || accessors.size() == 0) {
            return null;
        }

        ArrayEx<List<Object>> domains = new ArrayEx<>();

        // Each accessor contributes its own unsorted domain. A single missing or empty domain
        // makes the whole result null.
        for (DataSlotEntry accessor : accessors) {
            List<Object> domain = ordinalDomain(data, accessor, false);
            if (domain == null || domain.size() == 0) {
                return null;
            }

            domains.add(domain);
        }

        // Only the first accessor's keys are used to group records into datums. All the domains
        // are passed to the clustered scale as built.
        List<Object> domain = domains.get(0);

        ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();

        for (Object key : domain) {
            originalDomainMap.set(key, new OrdinalCoordinateScaleDatum(key));
        }

        for (Object o : data) {
            Object key = accessors.get(0).getValue(o);
            OrdinalCoordinateScaleDatum datum = (OrdinalCoordinateScaleDatum) originalDomainMap.get(key);

            if (datum != null) {
                datum.push(o);
            }
        }

        ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = new ArrayEx<>();
        for (Object key : domain) {
            originalDomain.add(originalDomainMap.get(key));
        }

        final ClusteredCoordinateScale s = ClusteredCoordinateScale.create(domains, originalDomain);
        s.originalDomainLabelAccessor(new ValueFunction<Object, String>() {
            @Override
            @SwiftMethodOverload(skipParameters=1)
            public String getValue(Object context, Object data, int index, int groupIndex) {
                Object key = ((OrdinalCoordinateScaleDatum)data).key();
                return ObjectConverter.toString(key);
            }
        });

        return s;
    }

    public static CoordinateScaleImpl makeClusteredSkipMissingScale(List<? extends Object> data, DataSlotEntry xAccessor, DataSlotEntry colorAccessor) {
        if (data == null || xAccessor == null) {
            return null;
        }

        // Maps each x key to the non-null values colorAccessor yields for records with that key,
        // kept in record order with duplicates included.
        ES6Map<Object, List<Object>> domainMap = ES6Map.create();
        List<Object> domain = ordinalDomain(data, xAccessor, false);
        for (int i = 0; i < domain.size(); i++) {
            domainMap.set(domain.get(i), new ArrayEx<>());
        }

        for (Object o : data) {
            Object v = xAccessor.getValue(o);

            // Records whose x value is null or not in the x domain are skipped.
            if (v != null && domainMap.has(v)) {
                Object value = colorAccessor.getValue(o);

                if (value != null) {
                    ((List<Object>) domainMap.get(v)).add(value);
                }
            }
        }

        // Records are then grouped by x key in the same way as in makeClusteredScale.
        ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();

        for (Object key : domain) {
            originalDomainMap.set(key, new OrdinalCoordinateScaleDatum(key));
        }

        for (Object o : data) {
            Object key = xAccessor.getValue(o);
            OrdinalCoordinateScaleDatum datum = originalDomainMap.get(key);

            if (datum != null) {
                datum.push(o);
            }
        }

        ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = new ArrayEx<>();
        for (Object key : domain) {
            originalDomain.add(originalDomainMap.get(key));
        }

        // The scale receives the key-to-values map, the x domain and the grouped records together.
        final ClusteredSkipMissingCoordinateScale s = ClusteredSkipMissingCoordinateScale.create(domainMap, domain, originalDomain);
        s.originalDomainLabelAccessor(new ValueFunction<Object, String>() {
            @Override
            @SwiftMethodOverload(skipParameters=1)
            public String getValue(Object context, Object data, int index, int groupIndex) {
                Object key = ((OrdinalCoordinateScaleDatum)data).key();
                return ObjectConverter.toString(key);
            }
        });

        return s;
    }
}
