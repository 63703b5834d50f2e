/*
 * Returns an enum's constant names in declaration order, since EnumSet iterates in ordinal order;
 * for DayOfWeek that is Monday through Sunday.
 */
package com.fenvaza.mallcomm.time;

import java.util.EnumSet;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class EnumNames {
    public static <T extends Enum<T>> String[] namesOf(Class<T> enumType) {
        EnumSet<T> values = EnumSet.allOf(enumType);
        String[] result = new String[values.size()];

        Iterator<T> iter = values.iterator();
        for (int i = 0; iter.hasNext(); i++) {
            result[i] = iter.next().name();
        }

        return result;
    }
 }
